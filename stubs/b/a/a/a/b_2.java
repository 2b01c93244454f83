// Stand-in for Play Billing (a store service, not rebuilt): the listener of an acknowledgement.
package b.a.a.a;

public interface b_2 {
    void a(g billingResult);
}
