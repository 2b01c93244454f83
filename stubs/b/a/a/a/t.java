// Stand-in for Play Billing (a store service, not rebuilt): the buy-intent call: the store takes no payment, so it answers unpaid.
package b.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class t implements Callable<Bundle> {
    public t(d client, SkuDetails skuDetails, String skuType) {
    }

    @Override
    public Bundle call() {
        return StoreStandIn.buy();
    }
}
