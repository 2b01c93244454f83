/*
 * Runs the free screen's upgrade purchase through the billing client under Robolectric. Owned
 * purchases sit in a static store object that each test fills and that is cleared afterwards.
 * Tests wait on the activity's billingAvailable flag, then judge the outcome from BillingClient
 * log lines, the premiumPurchased flag, the activities the screen started and its toasts.
 */
package hearingaid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import b.a.a.a.StoreStandIn;
import b.a.a.a.n;

import com.android.billingclient.api.ProxyBillingActivity;
import com.superhearing.soundamplifier.R;

import common.ui.SkuDetailsListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The purchase of the full version through the billing client and the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The tests take this billing client log line as the sign that a purchase was attempted and
     * the store answered without a sale.
     */
    private static final String UNPAID = "Unable to buy item, Error response code: 3";

    @After
    public void emptyStore() {
        // Owned purchases are held statically, so they are cleared after each test; otherwise a
        // later test would open the screen with them already owned.
        StoreStandIn.clear();
    }

    private static boolean logged(String message) {
        // True if any message logged under the BillingClient tag equals the given one exactly.
        return ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void upgradeLaunchesThePurchaseAndTheStoreAnswersUnpaid() throws Exception {
        FreemiumActivity activity = Screen.open();
        Screen.await(() -> activity.billingAvailable);
        // The premium SKU must already be in the activity's map before the upgrade button is
        // clicked.
        assertEquals("inapp", activity.skuDetailsMap.get("premium_version").b());

        activity.findViewById(R.id.button_upgrade).performClick();
        // The refusal is logged by the time the click returns, and neither the premium screen nor
        // the billing proxy activity appears among the started ones.
        assertTrue(logged(UNPAID));
        assertFalse(activity.premiumPurchased);
        // started() drains the started intents, so this one list serves both checks.
        List<String> started = Screen.started(activity);
        assertFalse(started.contains(PremiumActivity.class.getName()));
        assertFalse(started.contains(ProxyBillingActivity.class.getName()));
    }

    @Test
    public void purchaseAskedBeforeBillingIsReadyGoesAheadOnceDetailsArrive() throws Exception {
        FreemiumActivity activity = Robolectric.buildActivity(FreemiumActivity.class).create().get();
        // Only create() has run, so the details query has not answered yet and the click cannot
        // launch a purchase at once.
        assertFalse(activity.billingAvailable);
        activity.findViewById(R.id.button_upgrade).performClick();
        assertFalse(logged(UNPAID));
        // When the details arrive, SkuDetailsListener sees purchaseInProgress set and launches the
        // purchase, which the store then refuses.
        Screen.await(() -> logged(UNPAID));
        assertTrue(activity.billingAvailable);
    }

    @Test
    public void failedDetailsLeaveBillingUnavailableAndLaunchNothing() {
        FreemiumActivity activity = Robolectric.buildActivity(FreemiumActivity.class).create().get();
        // The pending-purchase flag is set by hand so that a launch, if the listener made one,
        // would show up in the log.
        activity.purchaseInProgress = true;
        // The null list on its own makes the listener return before it touches the map, the flag
        // or the purchase.
        new SkuDetailsListener(activity).a(n.m, null); // the query timed out
        assertFalse(activity.billingAvailable);
        assertTrue(activity.skuDetailsMap.isEmpty());
        assertFalse(logged(UNPAID));
    }

    @Test
    public void ownedPurchaseIsAcknowledgedOnResumeAndOpensPremium() throws Exception {
        // setup() runs the whole start-up, including the first resume, before anything is owned.
        ActivityController<FreemiumActivity> controller = Robolectric.buildActivity(FreemiumActivity.class).setup();
        FreemiumActivity activity = controller.get();
        Screen.await(() -> activity.billingAvailable);
        // Nothing is owned yet, so the premium screen must not have opened; this call also drains
        // the intents, so the later check sees only new ones.
        assertFalse(Screen.started(activity).contains(PremiumActivity.class.getName()));

        StoreStandIn.addOwnedPurchase(
                "{\"productId\":\"premium_version\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}");
        // Pausing and resuming makes the screen read the owned purchases again, and the new one
        // unlocks premium by the time resume returns.
        controller.pause().resume();
        assertTrue(activity.premiumPurchased);
        assertTrue(Screen.started(activity).contains(PremiumActivity.class.getName()));
        // The acknowledgement answers on a background thread, so the test waits for its toast.
        Screen.await(() -> "Full version activated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The store now records the purchase as acknowledged.
        assertTrue(StoreStandIn.ownedPurchases().get(0).contains("\"acknowledged\":true"));
    }

    @Test
    public void onlyAnOwnedPremiumThatIsNotPendingUnlocks() {
        // This premium purchase has a state other than 0, and the next one names only another
        // product, so neither may unlock.
        StoreStandIn.addOwnedPurchase("{\"productId\":\"premium_version\",\"purchaseToken\":\"t1\",\"purchaseState\":4}");
        StoreStandIn.addOwnedPurchase("{\"productIds\":[\"other\"],\"purchaseToken\":\"t2\",\"purchaseState\":0}");
        FreemiumActivity activity = Screen.open();
        assertFalse(activity.premiumPurchased);
        assertFalse(Screen.started(activity).contains(PremiumActivity.class.getName()));

        // The productIds list form is matched as well as the single productId field, and the
        // freshly opened screen picks it up at start.
        StoreStandIn.addOwnedPurchase("{\"productIds\":[\"premium_version\"],\"purchaseToken\":\"t3\",\"purchaseState\":0}");
        FreemiumActivity again = Screen.open();
        assertTrue(again.premiumPurchased);
        assertTrue(Screen.started(again).contains(PremiumActivity.class.getName()));
        assertEquals(null, ShadowToast.getTextOfLatestToast()); // acknowledged already: nothing to acknowledge
    }
}
