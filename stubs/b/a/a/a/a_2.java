// Stand-in for Play Billing (a store service, not rebuilt): the parameters of an acknowledgement.
package b.a.a.a;

public class a_2 {
    /** The purchase token. */
    public String a;
}
