// Stand-in for Play Billing (a store service, not rebuilt): answers a SKU-details query that timed out.
package b.a.a.a;

public class w implements Runnable {
    private final p listener;

    public w(p listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(n.m, null);
    }
}
