// Stand-in for Play Billing (a store service, not rebuilt): the billing results that the client hands out.
package b.a.a.a;

public final class n {
    public static final g a = of(0);   // OK
    public static final g b = of(-2);  // acknowledging is not supported
    public static final g f = of(5);   // no SKU type
    public static final g g = of(-2);  // extra buy-intent parameters are not supported
    public static final g h = of(-2);  // offer tokens are not supported
    public static final g i = of(5);   // no purchase token
    public static final g j = of(6);   // the call failed
    public static final g k = of(8);   // the purchase is not owned
    public static final g l = of(-1);  // not connected
    public static final g m = of(-3);  // timed out
    public static final g n = of(-2);  // subscriptions are not supported
    public static final g o = of(-2);  // multi-item purchases are not supported

    private n() {}

    private static g of(int responseCode) {
        g result = new g();
        result.a = responseCode;
        return result;
    }
}
