// Stand-in for Play Billing (a store service, not rebuilt): the listener of a SKU-details query.
package b.a.a.a;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface p {
    void a(g billingResult, List<SkuDetails> skuDetails);
}
