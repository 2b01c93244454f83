package hearingaid.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives FreemiumActivity as a user does. */
final class Screen {
    private Screen() {}

    static FreemiumActivity open() {
        // setup() runs the whole start sequence, so views are laid out and can be touched.
        return Robolectric.buildActivity(FreemiumActivity.class).setup().get();
    }

    static void allowMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Opens the screen with the microphone allowed and starts listening. */
    static FreemiumActivity listening() {
        allowMicrophone();
        FreemiumActivity activity = open();
        activity.findViewById(com.superhearing.soundamplifier.R.id.button_listen).performClick();
        return activity;
    }

    /** Runs the main looper until the condition holds (billing and audio work on background threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // This tries up to 500 rounds of 10 ms, about 5 s, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Running the main looper lets posted results from background threads be delivered.
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The classes of the activities that the activity started, consumed. */
    static List<String> started(Activity activity) {
        List<String> started = new ArrayList<>();
        // Each call drains the queue, so a later call sees only activities started after it.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents without a component are recorded by action, such as a settings screen.
            started.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return started;
    }

    /** A finger put down on the view at the given fraction of its width and height, then lifted. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        float px = view.getWidth() * x;
        float py = view.getHeight() * y;
        // Down and up land on the same point 50 ms apart, as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
    }
}
