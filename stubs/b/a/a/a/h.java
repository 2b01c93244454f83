// Stand-in for Play Billing (a store service, not rebuilt): the listener that is told of purchases and failed purchase flows.
package b.a.a.a;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface h {
    void w(g billingResult, List<Purchase> purchases);
}
