// Stand-in for Play Billing (a store service, not rebuilt): the SKU-details call: one SkuDetails per asked SKU, of the asked type, with no price.
package b.a.a.a;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class u implements Callable<Void> {
    private final d client;
    private final String skuType;
    private final List<o> skus;
    private final p listener;

    public u(d client, String skuType, List<o> skus, p listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        List<SkuDetails> details = new ArrayList<>();
        for (o sku : skus) {
            details.add(new SkuDetails(new JSONObject().put("productId", sku.a).put("type", skuType)
                    .put("packageName", client.e.getPackageName()).toString()));
        }
        client.c.post(() -> listener.a(n.a, details));
        return null;
    }
}
