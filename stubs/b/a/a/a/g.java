// Stand-in for Play Billing (a store service, not rebuilt): the result of a billing call.
package b.a.a.a;

public class g {
    /** Response code: 0 is OK. */
    public int a;
}
