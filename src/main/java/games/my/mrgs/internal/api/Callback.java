/*
 * Receives the outcome of Call.enqueue: onFailure when the exchange throws an IOException,
 * otherwise onResponse with whatever HTTP status came back.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * Result of an enqueued call, delivered on a dispatcher thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Callback {
    void onFailure(@NonNull Call call, @NonNull IOException e);

    void onResponse(@NonNull Call call, @NonNull HttpResponse response) throws IOException;
}
