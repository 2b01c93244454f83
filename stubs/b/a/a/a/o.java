// Stand-in for Play Billing (a store service, not rebuilt): one SKU of a SKU-details query.
package b.a.a.a;

public class o {
    public final String a;

    public o(String sku) {
        a = sku;
    }
}
