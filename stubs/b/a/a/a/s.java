// Stand-in for Play Billing (a store service, not rebuilt): the acknowledgement call: the store marks the purchase acknowledged.
package b.a.a.a;

import java.util.concurrent.Callable;

public class s implements Callable<Void> {
    private final d client;
    private final a_2 params;
    private final b_2 listener;

    public s(d client, a_2 params, b_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        g result = StoreStandIn.acknowledge(params.a) ? n.a : n.k;
        client.c.post(() -> listener.a(result));
        return null;
    }
}
