// Stand-in for Play Billing (a store service, not rebuilt): the billing client's base type.
package b.a.a.a;

public abstract class c_2 {
    /** Connects to the store and tells the listener how that went. */
    public abstract void a(e listener);
}
