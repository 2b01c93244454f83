package hearingaid.app;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/** Gives the Visualizer a device's capture limits, which Robolectric's own shadow leaves out. */
@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Smallest and largest capture size, in that order.
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        // This is in millihertz, that is 20 captures a second.
        return 20000;
    }
}
