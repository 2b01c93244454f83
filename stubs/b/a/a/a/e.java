// Stand-in for Play Billing (a store service, not rebuilt): the listener of a connection to the store.
package b.a.a.a;

public interface e {
    void a(g billingResult);
}
