/*
 * Keeps a bounded log of the app's activity lifecycle events. Registered as
 * Application.ActivityLifecycleCallbacks, each callback records a verb and the activity's simple
 * class name in a deque capped at MAX_EVENTS, and dump joins them for the report. record and dump
 * both synchronize on the single instance, so a dump taken on another thread never sees a
 * half-updated deque.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayDeque;

/**
 * Remembers the last activity lifecycle events of the app, for the self-diagnostic report.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class LifecycleWatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Cap on kept events: the eleventh event drops the first, so a dump shows at most the ten
     * latest.
     */
    private static final int MAX_EVENTS = 10;
    private static final LifecycleWatcher instance = new LifecycleWatcher();

    @NonNull
    private final ArrayDeque<String> events = new ArrayDeque<>();

    private LifecycleWatcher() {
    }

    @NonNull
    public static LifecycleWatcher getInstance() {
        return instance;
    }

    /**
     * The kept events, oldest first, such as "started:MainActivity,resumed:MainActivity".
     */
    @NonNull
    public synchronized String dump() {
        return String.join(",", events);
    }

    private synchronized void record(@NonNull String event, @NonNull Activity activity) {
        // Each add is preceded by this check, so the size never goes above MAX_EVENTS; with ten
        // kept, the oldest is removed before the new one is added.
        if (events.size() == MAX_EVENTS) {
            events.removeFirst();
        }
        // Only the simple name is kept, so two activities with the same name in different packages
        // look alike in the dump.
        events.addLast(event + ":" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        record("created", activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        record("started", activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        record("resumed", activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        record("paused", activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        record("stopped", activity);
    }

    /**
     * Left empty, so state saves never appear in the dump.
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        record("destroyed", activity);
    }
}
