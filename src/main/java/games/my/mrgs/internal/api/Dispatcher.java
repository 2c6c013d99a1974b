/*
 * Thread pool behind Call.enqueue; each submitted task starts right away on an idle or a new
 * thread.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs enqueued calls on background daemon threads, created on demand and dropped after 60 s idle.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Dispatcher {
    private final AtomicInteger threadCount = new AtomicInteger();
    /**
     * With a SynchronousQueue no task waits in a queue, and with no upper thread limit every
     * enqueue runs at once. Threads are numbered from 1 and are daemons, so they do not keep the
     * process alive.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "MRGSDispatcher-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    void enqueue(@NonNull Runnable call) {
        executor.execute(call);
    }
}
