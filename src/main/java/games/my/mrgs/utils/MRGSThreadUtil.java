/*
 * Routes SDK work between one shared cached thread pool and the main looper. Background tasks go
 * to the pool, and their results come back through runOnUiThread. runOnUiThread runs a task inline
 * on the main thread, or posts it to a Handler bound to the main looper. invokeInUiThread is the
 * same path under another name.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Supplier;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work on the SDK's background executor, and posts to the main looper.
 */
public final class MRGSThreadUtil {
    /**
     * A cached pool creates threads on demand and reuses idle ones, with no upper bound on
     * concurrent tasks.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MRGSThreadUtil() {
    }

    @NonNull
    public static ExecutorService getExecutor() {
        return executor;
    }

    public static void invokeInBackground(@NonNull Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task in the background and hands its result to the consumer on the main thread.
     */
    public static <T> void invokeInBackground(@NonNull Supplier<T> task, @NonNull Consumer<T> consumer) {
        executor.execute(() -> {
            // If task.get throws, the pool task ends and the consumer is never called.
            final T result = task.get();
            runOnUiThread(() -> consumer.accept(result));
        });
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnUiThread(@NonNull Runnable task) {
        // The check compares loopers. An inline run finishes before this call returns; a posted
        // task runs later, in queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void invokeInUiThread(@NonNull Runnable task) {
        runOnUiThread(task);
    }
}
