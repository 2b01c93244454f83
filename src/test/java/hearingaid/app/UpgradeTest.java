/*
 * Checks which taps show the upgrade panel and when the folder button opens the recordings screen,
 * with DeviceEqualizer and DeviceVisualizer as Robolectric shadows. The first test expects the
 * record button, the auto-record switch and the view with id 0 each to show the panel, and exit to
 * hide it. The second clicks folder before and after write permission is granted.
 */
package hearingaid.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.superhearing.soundamplifier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The upgrade panel that the paid features open, and the recordings folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceEqualizer.class, DeviceVisualizer.class})
public class UpgradeTest {
    @Test
    public void paidFeaturesOpenTheUpgradePanelAndExitClosesIt() {
        FreemiumActivity activity = Screen.listening();
        View panel = activity.findViewById(R.id.layout_upgrade);

        activity.findViewById(R.id.button_record).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView features = activity.findViewById(R.id.listview_features);
        assertEquals(7, features.getAdapter().getCount());
        // The fifth row is built straight from the adapter with no recycled view, so it does not
        // depend on the list having laid out its rows.
        View row = features.getAdapter().getView(4, null, features);
        assertEquals("Use Headset Microphone", ((TextView) row.findViewById(R.id.feature_title)).getText().toString());
        // The drawable's shadow records the resource it was loaded from, so the icon is checked
        // without comparing pixels.
        assertEquals(R.mipmap.ic_headset_mic,
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.feature_icon)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.button_exit).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        SwitchCompat autoRecord = activity.findViewById(R.id.switch_auto_record);
        Screen.touch(autoRecord, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The switch stays off while the panel asks for the upgrade.
        assertFalse(autoRecord.isChecked());
        // The panel is closed first, so the next visibility check passes only if touching the band
        // bar reopens it.
        activity.findViewById(R.id.button_exit).performClick();

        Screen.touch(activity.findViewById(0), 0.5f, 0.5f); // the first band bar
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.button_listen).performClick();
    }

    @Test
    public void folderOpensRecordingsOnceStorageMayBeWritten() {
        FreemiumActivity activity = Screen.open();
        activity.findViewById(R.id.button_folder).performClick();
        // assertArrayEquals is order-sensitive: write must be asked for first, then read.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(Screen.started(activity).contains(FreemiumRecordingsActivity.class.getName()));

        // Only write is granted and read stays ungranted, yet the next click must open the
        // recordings screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.button_folder).performClick();
        assertTrue(Screen.started(activity).contains(FreemiumRecordingsActivity.class.getName()));
    }
}
