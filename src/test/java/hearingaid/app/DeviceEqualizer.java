/*
 * A Robolectric shadow that answers Equalizer parameter reads and writes from fixed tables of five
 * bands and five presets. The current preset and the live band levels are kept in two fields.
 * Setting a preset copies that preset's row into the live levels, and a band write changes only
 * that copy, so the tables stay intact for later reads. Parameters not handled here fall through
 * to ShadowEqualizer.
 */
package hearingaid.app;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Answers the Equalizer's parameters as a device's five-band equalizer does (Robolectric's own shadow knows only
 * the band and preset counts): level range, centre frequencies, presets with their band levels.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    /**
     * One centre frequency per band, in millihertz: 60000 is 60 Hz, and the last band is 14 kHz.
     */
    static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk"};
    /**
     * Levels in millibels, indexed by preset and then by band; each row needs one entry per centre
     * frequency, and every value lies within the range reported below.
     */
    static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}};
    private short preset;
    /**
     * A clone, so that band writes never change the preset table.
     */
    private short[] levels = PRESET_LEVELS[0].clone();

    @Override
    @Implementation
    protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
        // The key holds the parameter id as its first int and, for per-band or per-preset ids, the
        // index as a second int at byte 4, both in native byte order like the value.
        ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        ByteBuffer data = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        switch (key.getInt(0)) {
            case Equalizer.PARAM_BAND_LEVEL:
                levels[key.getInt(4)] = data.getShort(0);
                return 0;
            case Equalizer.PARAM_CURRENT_PRESET:
                preset = data.getShort(0);
                // Choosing a preset resets every band to that preset's levels and drops any
                // earlier band writes.
                levels = PRESET_LEVELS[preset].clone();
                return 0;
            default:
                return super.native_setParameter(paramSize, param, valueSize, value);
        }
    }

    @Override
    @Implementation
    protected int native_getParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
        ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        ByteBuffer out = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        switch (key.getInt(0)) {
            case Equalizer.PARAM_NUM_BANDS:
                out.putShort((short) levels.length);
                break;
            case Equalizer.PARAM_LEVEL_RANGE:
                // Minimum, then maximum; ListenTest adds 1500 to a level to get its band bar's
                // progress.
                out.putShort((short) -1500).putShort((short) 1500);
                break;
            case Equalizer.PARAM_BAND_LEVEL:
                out.putShort(levels[key.getInt(4)]);
                break;
            case Equalizer.PARAM_CENTER_FREQ:
                out.putInt(CENTER_MILLIHERTZ[key.getInt(4)]);
                break;
            case Equalizer.PARAM_CURRENT_PRESET:
                out.putShort(preset);
                break;
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                out.putShort((short) PRESETS.length);
                break;
            case Equalizer.PARAM_GET_PRESET_NAME:
                // The name is written as ISO-8859-1 bytes followed by a zero terminator.
                out.put(PRESETS[key.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                break;
            default:
                return super.native_getParameter(paramSize, param, valueSize, value);
        }
        // The number of bytes written becomes the reported size: 2 for a short, 4 for a frequency,
        // and a name's length plus one, so Dance gives 6.
        return out.position();
    }
}
