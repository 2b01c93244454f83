/*
 * Pumps microphone audio into the playback track through the activity's shared buffer until its
 * recording flag turns false.
 */
package common.ui;

import hearingaid.app.FreemiumActivity;

/** While the activity is recording, plays what the microphone gives. */
public class AudioLoopRunnable implements Runnable {
    private final FreemiumActivity activity;

    public AudioLoopRunnable(FreemiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (activity.recording) {
            int read = activity.audioRecord.read(activity.audioBuffer, 0, activity.bufferSize);
            // Zero or a negative error code writes nothing, and the loop simply reads again.
            if (read > 0) {
                activity.audioTrack.write(activity.audioBuffer, 0, read);
            }
        }
    }
}
