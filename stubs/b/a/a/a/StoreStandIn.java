// Stand-in for Play Billing (a store service, not rebuilt): the store behind the client. It holds one list of
// owned purchase JSONs, empty unless a test's own call fills it, and takes no payment: every buy request is answered
// BILLING_UNAVAILABLE (3), whatever is set.
package b.a.a.a;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class StoreStandIn {
    private static final List<String> owned = new ArrayList<>();

    private StoreStandIn() {}

    public static synchronized void addOwnedPurchase(String json) {
        owned.add(json);
    }

    public static synchronized List<String> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    public static synchronized void clear() {
        owned.clear();
    }

    static synchronized boolean acknowledge(String token) throws JSONException {
        for (int i = 0; i < owned.size(); i++) {
            JSONObject purchase = new JSONObject(owned.get(i));
            if (token.equals(purchase.optString("purchaseToken", purchase.optString("token")))) {
                owned.set(i, purchase.put("acknowledged", true).toString());
                return true;
            }
        }
        return false;
    }

    static Bundle buy() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 3);
        bundle.putString("DEBUG_MESSAGE", "The store takes no payment.");
        return bundle;
    }
}
