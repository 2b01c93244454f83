// Stand-in for Play Billing (a store service, not rebuilt): answers an acknowledgement that timed out.
package b.a.a.a;

public class r implements Runnable {
    private final b_2 listener;

    public r(b_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(n.m);
    }
}
