package obdetro.cordova.obdetro;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background pool for the bitmap captures and file writes of the save threads. finish shuts it
 * down; a later post starts a new one.
 */
public class BitmapThreadPool {
    private static ExecutorService pool;

    public static synchronized void post(Runnable runnable) {
        // Created on first use with two workers; finish clears the field, so the next post builds
        // a fresh pool.
        if (pool == null)
            pool = Executors.newFixedThreadPool(2);
        pool.execute(runnable);
    }

    public static synchronized void finish() {
        if (pool != null) {
            // Queued captures still run; only new posts are refused.
            pool.shutdown();
            pool = null;
        }
    }
}
