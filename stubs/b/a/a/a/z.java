// Stand-in for Play Billing (a store service, not rebuilt): the owned-purchases call, answered from the store's list.
package b.a.a.a;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class z implements Callable<Purchase.a_2> {
    public z(d client, String skuType) {
    }

    @Override
    public Purchase.a_2 call() throws Exception {
        List<Purchase> owned = new ArrayList<>();
        for (String json : StoreStandIn.ownedPurchases()) {
            owned.add(new Purchase(json));
        }
        return new Purchase.a_2(n.a, owned);
    }
}
