/*
 * Content types a request body can declare. ApiUtils stores a body's type by constant name, so
 * renaming a constant breaks restoring saved requests, while changing the string only changes the
 * header sent.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Content types of request bodies. toString gives the Content-Type header value.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MediaType {
    APPLICATION_FORM("application/x-www-form-urlencoded"),
    APPLICATION_JSON("application/json; charset=utf-8");

    @NonNull
    private final String value;

    MediaType(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
