// Stand-in for Play Billing (a store service, not rebuilt): the billing client. It connects to StoreStandIn,
// runs each call on a background thread and hands the results to the main thread.
package b.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class d extends c_2 {
    public final Handler c = new Handler(Looper.getMainLooper());
    public final Context e;
    public final String b_4;
    // What the store supports: subscriptions, extra buy-intent parameters, acknowledgement and pending purchases,
    // offer tokens, the newest buy-intent API, multi-item purchases; and whether pending purchases are enabled.
    public boolean h;
    public boolean j;
    public boolean k;
    public boolean m;
    public boolean n_2;
    public boolean o;
    public boolean p;
    private final h purchasesListener;
    private ExecutorService executor;

    public d(String libraryVersion, boolean enablePendingPurchases, Context context, h purchasesListener) {
        this.b_4 = libraryVersion == null ? "stand-in" : libraryVersion;
        this.p = enablePendingPurchases;
        this.e = context.getApplicationContext();
        this.purchasesListener = purchasesListener;
    }

    /**
     * Always answers OK and marks every feature supported; the library's client binds to the store
     * service and can report failure.
     */
    @Override
    public void a(e listener) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        h = j = k = m = n_2 = o = true;
        c.post(() -> listener.a(n.a));
    }

    /** Whether the client is connected. */
    public boolean b() {
        return executor != null;
    }

    public Handler c() {
        return c;
    }

    /** Hands a purchase-flow result to the purchases listener. */
    public void d(g billingResult) {
        purchasesListener.w(billingResult, null);
    }

    /** The result of a call that could not be made: the connection is lost. */
    public g e() {
        return n.l;
    }

    /** Runs the call in the background; runs onTimeout on the handler if it is not done in time. */
    public Future<?> f(Callable<?> call, long timeoutMs, Runnable onTimeout, Handler handler) {
        if (executor == null) {
            return null;
        }
        Future<?> future = executor.submit(call);
        handler.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                if (onTimeout != null) {
                    onTimeout.run();
                }
            }
        }, timeoutMs);
        return future;
    }
}
