/*
 * Carries only the Context. Callers use the instance both to reach the event preferences and as
 * their lock, so every caller must share the same instance.
 */
package storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The store of the metric events that wait to be sent. MetricsCenter keeps them in the
 * "mrgs_metric_event_storage" preferences of this context and locks on this object around each
 * read and write.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class EventStorage {

    @NonNull
    public final Context context;

    public EventStorage(@NonNull Context context) {
        this.context = context;
    }
}
