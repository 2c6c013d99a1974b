/*
 * Argument checks that return the value they accept, so a caller can check and assign in one
 * expression. A null value throws NullPointerException, and a null or empty string throws
 * IllegalArgumentException, each carrying the caller's message.
 */
package games.my.mrgs.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Preconditions {

    private Preconditions() {
    }

    @NonNull
    public static <T> T checkNotNull(@Nullable T value, @NonNull String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    @NonNull
    public static String checkStringNotEmpty(@Nullable String value, @NonNull String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
