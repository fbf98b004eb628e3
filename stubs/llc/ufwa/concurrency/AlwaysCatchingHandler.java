/*
 * Stand-in for the outside utility library llc.ufwa.concurrency, which no registry serves:
 * only the members this project calls.
 */
package llc.ufwa.concurrency;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Posts tasks to a looper's thread and catches what they throw, so a failing task is logged and
 * never kills that thread.
 */
public class AlwaysCatchingHandler {
    private static final String TAG = "AlwaysCatchingHandler";

    private final Handler handler;

    public AlwaysCatchingHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public boolean postDelayed(final Runnable task, long delayMillis) {
        return handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e(TAG, "Task failed", t);
                }
            }
        }, delayMillis);
    }
}
