/*
 * Runs the app under Robolectric on a fixed 400dp by 720dp mdpi screen with native graphics. The
 * first test builds whatever activity the package's launch intent names, prints its shown texts,
 * saves a picture of its window to target/start-screen.png and checks the starting state of its
 * widgets. The second stores the pro key as 1 before building FreemiumActivity, then checks that
 * PremiumActivity is started and no billing client is made.
 */
package hearingaid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.superhearing.soundamplifier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start: the launcher activity under Robolectric, what its screen shows, and a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class StartTest {
    @Test
    public void launcherOpensFreemiumScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by the name in the launch intent, so the test builds exactly what
        // the manifest's launcher entry points at; this assertion also makes the unchecked cast
        // below hold.
        assertEquals(FreemiumActivity.class.getName(), launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the decor view is measured and laid
        // out; without it the width and height would be 0 and creating the bitmap would throw.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw write real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target does not exist, the
        // stream cannot open and the test fails.
        try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layout_upgrade).getVisibility());
        assertNotEquals(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.textview_microphone)).getTypeface());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_microphone)).getCount());
        assertEquals("Normal", ((Spinner) activity.findViewById(R.id.spinner_preset)).getSelectedItem());
        SeekBar volume = activity.findViewById(R.id.seekbar_volume);
        // The expected value uses integer division: a max of 15 expects progress 7.
        assertEquals(volume.getMax() / 2, volume.getProgress());
        SeekBar boost = activity.findViewById(R.id.seekbar_boost);
        assertEquals(2900, boost.getMax());
        assertEquals(9, boost.getProgress());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_boost)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_equalizer)).isChecked());
        assertEquals(7, ((ListView) activity.findViewById(R.id.listview_features)).getCount());
    }

    @Test
    public void fullVersionKeyOpensPremium() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the value is already stored when the activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.pro_key), 1).commit();
        FreemiumActivity activity = Robolectric.buildActivity(FreemiumActivity.class).setup().get();
        // getNextStartedActivity returns null if nothing was started, and the chained call then
        // throws, failing the test.
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.billingClient);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)); // back on this screen
        assertEquals(activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                ((SeekBar) activity.findViewById(R.id.seekbar_volume)).getProgress());
    }

    /**
     * A hidden view is skipped with its whole subtree, since isShown is false when the view or any
     * ancestor is not visible. A Spinner is a ViewGroup but is caught first, so only its selected
     * item prints. A TextView with empty text prints nothing.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof Spinner) {
            System.out.println("Spinner: " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
