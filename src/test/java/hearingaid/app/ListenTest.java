/*
 * Robolectric tests of the free screen's listening path, with the DeviceEqualizer and
 * DeviceVisualizer shadows installed for every test so the effects report device-like bands,
 * presets and capture limits. Each test opens the screen through Screen, usually with the
 * microphone granted, and drives it by clicks, spinner selections, seekbar changes and touches. It
 * then checks the activity's public fields, the audio effects and the views. Fed audio comes in
 * through a ShadowAudioRecord source, and played audio is seen through a ShadowAudioTrack
 * listener, which is removed in finally so that it does not outlive its test.
 */
package hearingaid.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Parcel;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.skyfishjy.library.RippleBackground;
import com.superhearing.soundamplifier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listening: the microphone to the speaker, the waveform, volume, boost, presets and the microphone choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceEqualizer.class, DeviceVisualizer.class})
public class ListenTest {
    @Test
    public void listenAsksForTheMicrophoneFirst() {
        // Without RECORD_AUDIO granted, the click only requests the permission, and listening does
        // not start.
        FreemiumActivity activity = Screen.open();
        activity.findViewById(R.id.button_listen).performClick();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.recording);
    }

    @Test
    public void listenPlaysTheMicrophoneUntilPressedAgain() throws Exception {
        // Every read hands back these 8 bytes, so the test can pick them out among everything the
        // track plays.
        byte[] sound = {1, 2, 3, 4, 5, 6, 7, 8};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // All 8 bytes are copied whatever size was asked for, so the activity's buffer
                // must hold at least 8 bytes.
                System.arraycopy(sound, 0, audioData, offsetInBytes, sound.length);
                return sound.length;
            }
        });
        // Written from the audio thread and read on the test thread, hence a copy-on-write list.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(track);
        try {
            FreemiumActivity activity = Screen.listening();
            assertTrue(activity.recording);
            assertTrue(((RippleBackground) activity.findViewById(R.id.content)).isRippleAnimationRunning());
            LinearLayout bands = activity.findViewById(R.id.layout_equalizer);
            String[] labels = new String[bands.getChildCount()];
            // The second child of each band row is its frequency label; DeviceEqualizer's 60000 to
            // 14000000 millihertz show as 60 up to 14k, and 3600000 shows as 3.6k.
            for (int band = 0; band < labels.length; band++) {
                labels[band] = ((TextView) ((LinearLayout) bands.getChildAt(band)).getChildAt(1)).getText().toString();
            }
            assertArrayEquals(new String[] {"60", "230", "910", "3.6k", "14k"}, labels);
            // The copy loop runs on a background thread, so the test waits until some write
            // carries exactly the fed bytes.
            Screen.await(() -> played.stream().anyMatch(data -> Arrays.equals(data, sound)));

            activity.findViewById(R.id.button_listen).performClick();
            assertFalse(activity.recording);
            assertFalse(((RippleBackground) activity.findViewById(R.id.content)).isRippleAnimationRunning());
            ImageButton listen = activity.findViewById(R.id.button_listen);
            assertEquals(R.mipmap.ic_play, shadowOf(listen.getDrawable()).getCreatedFromResId());
            assertNotNull(activity.reviewManager);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(track);
        }
    }

    @Test
    @Config(shadows = NoVisualizer.class)
    public void listenGoesOnWithoutAVisualizer() {
        FreemiumActivity activity = Screen.listening();
        // The failed Visualizer constructor leaves the field null, yet listening starts and later
        // stops as usual.
        assertNull(activity.visualizer);
        assertTrue(activity.recording);
        activity.findViewById(R.id.button_listen).performClick();
        assertFalse(activity.recording);
    }

    /** A device without the visualizer effect: its constructor fails. */
    @Implements(Visualizer.class)
    public static class NoVisualizer extends DeviceVisualizer {
        @Implementation
        protected int native_setup(Object visualizer, int session, int[] id, Parcel attribution) {
            // Every Visualizer built during this test fails at native setup, whatever session it
            // is given.
            return Visualizer.ERROR_NO_INIT;
        }
    }

    @Test
    public void closingTheScreenReleasesTheAudio() {
        Screen.allowMicrophone();
        ActivityController<FreemiumActivity> screen = Robolectric.buildActivity(FreemiumActivity.class).setup();
        FreemiumActivity activity = screen.get();
        activity.findViewById(R.id.button_listen).performClick();
        // Destroying the screen while it listens must stop the loop and release every audio
        // object; a released effect throws IllegalStateException when queried, and the last three
        // checks rely on that.
        screen.destroy();
        assertFalse(activity.recording);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, activity.audioRecord.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, activity.audioTrack.getState());
        assertThrows(IllegalStateException.class, () -> activity.equalizer.getEnabled());
        assertThrows(IllegalStateException.class, () -> activity.loudnessEnhancer.getEnabled());
        assertThrows(IllegalStateException.class, () -> activity.visualizer.getEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveformIsDrawnOpaqueAtItsLevel() {
        FreemiumActivity activity = Screen.listening();
        ShadowVisualizer visualizer = Shadow.extract(activity.visualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, (byte) 192); // a quarter of the height above the middle
                return Visualizer.SUCCESS;
            }
        });
        // Delivers one waveform capture to the activity, then idles the main looper so that any
        // work it posted, such as the redraw, runs before drawing.
        visualizer.triggerDataCapture();
        Screen.idle();
        VisualizerView view = activity.visualizerView;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // With every sample at 192, VisualizerView puts the line at half - 64 * half / 128 = half
        // / 2, which is a quarter of the height from the top. The middle of the view, where no
        // line passes, must stay fully transparent.
        int line = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 4);
        // The line must be one of these colours at full alpha, which VisualizerView.setColor
        // forces whatever RGB value it is given.
        List<Integer> palette = Arrays.asList(0x1172C6, 0x2b4499, 0x491885, 0x3A48BE, 0x40c6a3, 0xe1f6ff, 0xfff3e1);
        assertEquals(0xFF, line >>> 24);
        assertTrue(Integer.toHexString(line), palette.contains(line & 0xFFFFFF));
        assertEquals(0, bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2));
        // Stops listening so that the copy loop ends along with the test.
        activity.findViewById(R.id.button_listen).performClick();
    }

    @Test
    public void volumeBarAndKeysFollowTheMusicStream() {
        FreemiumActivity activity = Screen.open();
        AudioManager audio = activity.audioManager;
        SeekBar volume = activity.findViewById(R.id.seekbar_volume);
        // The bar's range is the music stream's own, so progress and stream volume are the same
        // number.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        // A touch at 90% of the width must move the bar above half and set the stream to the same
        // value.
        Screen.touch(volume, 0.9f, 0.5f);
        assertTrue(volume.getProgress() > volume.getMax() / 2);
        assertEquals(volume.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The volume is changed outside the bar, so after the key event the bar must show the
        // stream's value of 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, volume.getProgress());
    }

    @Test
    public void boostSetsTheGainAndTheSwitchesGateIt() {
        Screen.allowMicrophone();
        FreemiumActivity activity = Screen.open();
        SeekBar boost = activity.findViewById(R.id.seekbar_boost);
        TextView label = activity.findViewById(R.id.boost_label);
        boost.setProgress(150); // before listening: the enhancer starts at the bar's gain
        // Moving the bar before listening already updates the label.
        assertEquals("1.5x", label.getText().toString());
        activity.findViewById(R.id.button_listen).performClick();
        // The gain handed to the enhancer is the bar's progress itself: 150 gives 150, and 200
        // gives 200.
        assertEquals(150f, activity.loudnessEnhancer.getTargetGain(), 0f);
        assertTrue(activity.loudnessEnhancer.getEnabled());
        boost.setProgress(200);
        assertEquals(200f, activity.loudnessEnhancer.getTargetGain(), 0f);

        // Turning the boost switch off disables the enhancer. After switching it back on, a
        // progress of 5 still leaves the enhancer off and shows 0.0x.
        activity.findViewById(R.id.switch_boost).performClick();
        assertFalse(activity.loudnessEnhancer.getEnabled());
        activity.findViewById(R.id.switch_boost).performClick();
        boost.setProgress(5);
        assertEquals("0.0x", label.getText().toString());
        assertFalse(activity.loudnessEnhancer.getEnabled());

        boost.setProgress(250);
        // Turning the equalizer off also zeroes the boost bar from 250 and hides the boost
        // headline and option; turning it back on shows the option again.
        activity.findViewById(R.id.switch_equalizer).performClick();
        assertFalse(activity.equalizer.getEnabled());
        assertEquals(0, boost.getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.headline_boost_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.option_boost).getVisibility());
        activity.findViewById(R.id.switch_equalizer).performClick();
        assertTrue(activity.equalizer.getEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.option_boost).getVisibility());
        // Stops listening so that the copy loop ends along with the test.
        activity.findViewById(R.id.button_listen).performClick();
    }

    @Test
    public void presetMovesTheBandBars() {
        Screen.allowMicrophone();
        FreemiumActivity activity = Screen.open();
        Spinner presets = activity.findViewById(R.id.spinner_preset);
        presets.setSelection(2); // chosen before listening: applied once the equalizer is there
        // Spinner selections are reported through the main looper, so it is idled before the next
        // step.
        Screen.idle();
        activity.findViewById(R.id.button_listen).performClick();
        Screen.idle();
        // Preset 2 from DeviceEqualizer's table is applied once listening creates the equalizer.
        assertBands(activity, 2);

        presets.setSelection(1);
        Screen.idle();
        assertBands(activity, 1);
        activity.findViewById(R.id.button_listen).performClick();
    }

    private static void assertBands(FreemiumActivity activity, int preset) {
        assertEquals(preset, activity.equalizer.getCurrentPreset());
        for (int band = 0; band < DeviceEqualizer.CENTER_MILLIHERTZ.length; band++) {
            // Band bars are found by a view id equal to their band index, 0 to 4.
            SeekBar bar = activity.findViewById(band);
            // Progress is the level offset by the range floor of 1500: the first band of preset 1,
            // at 500, shows as 2000.
            assertEquals(DeviceEqualizer.PRESET_LEVELS[preset][band] + 1500, bar.getProgress());
        }
    }

    @Test
    public void microphoneChoiceSetsSourceStreamAndMode() {
        FreemiumActivity activity = Screen.open();
        Spinner microphones = activity.findViewById(R.id.spinner_microphone);
        // Index 1 switches to voice communication: the voice-call stream and communication mode,
        // with a wired headset reported on.
        microphones.setSelection(1);
        Screen.idle();
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, activity.audioSource);
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.streamType);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, activity.audioManager.getMode());
        assertTrue(activity.audioManager.isWiredHeadsetOn());

        microphones.setSelection(2); // Bluetooth without SCO: its settings open, the device microphone stays
        Screen.idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(MediaRecorder.AudioSource.MIC, activity.audioSource);

        activity.audioManager.setBluetoothScoOn(true);
        // Earlier intents, including the Bluetooth settings one, are cleared so that the final
        // check sees only what the next selections start.
        shadowOf(activity).clearNextStartedActivities();
        // Index 0 comes in between so that choosing 2 again is a real change the spinner reports;
        // it also puts the music stream back.
        microphones.setSelection(0);
        Screen.idle();
        assertEquals(AudioManager.STREAM_MUSIC, activity.streamType);
        microphones.setSelection(2);
        Screen.idle();
        // With SCO on, the Bluetooth choice takes the voice-communication source, and no settings
        // screen is started.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, activity.audioSource);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
