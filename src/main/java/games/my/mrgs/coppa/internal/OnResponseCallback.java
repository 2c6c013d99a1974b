/*
 * A typed answer of a COPPA request, split into a non-null result or a non-null error.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

/**
 * The answer of a COPPA request, on the UI thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface OnResponseCallback<T> {
    void onSuccess(@NonNull T result);

    void onError(@NonNull MRGSError error);
}
