// Stand-in for Play Billing (a store service, not rebuilt): the buy-intent call with extra parameters: answered as the plain one.
package b.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

public class y extends t {
    public y(d client, int apiVersion, SkuDetails skuDetails, String skuType, f params, Bundle extraParams) {
        super(client, skuDetails, skuType);
    }
}
