// Stand-in for Play Billing (a store service, not rebuilt): a purchase, as the store's JSON.
package com.android.billingclient.api;

import b.a.a.a.g;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public final JSONObject c;

    /**
     * No signature argument, unlike the library's Purchase(json, signature).
     */
    public Purchase(String json) throws JSONException {
        c = new JSONObject(json);
    }

    /** The answer of an owned-purchases query. */
    public static class a_2 {
        public final List<Purchase> a;
        public final g b;

        public a_2(g billingResult, List<Purchase> purchases) {
            a = purchases;
            b = billingResult;
        }
    }
}
