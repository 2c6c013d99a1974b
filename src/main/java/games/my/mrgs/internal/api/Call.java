/*
 * Represents one prepared request that can run on the caller's thread with execute, or through
 * enqueue with the outcome reported to a Callback.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * One request ready to run, synchronously with execute or in the background with enqueue.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Call {
    @NonNull
    HttpResponse execute() throws IOException;

    void enqueue(@NonNull Callback callback);

    interface Factory {
        Call newCall(HttpRequest request);
    }
}
