package common.ui;

import b.a.a.a.g;
import b.a.a.a.p;

import com.android.billingclient.api.SkuDetails;

import hearingaid.app.FreemiumActivity;

import java.util.List;

/**
 * Takes the loaded SKU details: billing is then available, and a purchase asked for while it was not goes ahead.
 * On failure billing stays unavailable.
 */
public class SkuDetailsListener implements p {
    private final FreemiumActivity activity;

    public SkuDetailsListener(FreemiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(g billingResult, List<SkuDetails> skuDetails) {
        // Any nonzero a, or a null list, returns before billingAvailable is set. A pending
        // purchase therefore stays unlaunched.
        if (billingResult.a != 0 || skuDetails == null) {
            return;
        }
        for (SkuDetails details : skuDetails) {
            // Details with the same key overwrite earlier ones.
            activity.skuDetailsMap.put(details.a(), details);
        }
        // This is set only after every detail is stored, so launchPurchaseFlow finds them in
        // skuDetailsMap.
        activity.billingAvailable = true;
        if (activity.purchaseInProgress) {
            activity.launchPurchaseFlow();
        }
    }
}
