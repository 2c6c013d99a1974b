/*
 * Holds the outcome of one HTTP exchange as RealCall builds it; the body string is read in full
 * before the connection closes.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Status code, status message and the body read as UTF-8 text (null when there was none).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpResponse {
    private final int code;
    @NonNull
    private final String message;
    @Nullable
    private final String body;

    public HttpResponse(int code, @Nullable String message, @Nullable String body) {
        this.code = code;
        // A null status message becomes "", so message() never returns null.
        this.message = message != null ? message : "";
        this.body = body;
    }

    public int code() {
        return code;
    }

    @NonNull
    public String message() {
        return message;
    }

    @Nullable
    public String body() {
        return body;
    }

    /**
     * True for any 2xx code.
     */
    public boolean isSuccessful() {
        // For example, 204 is successful, while 304 and 404 are not; RealCall returns such
        // responses without throwing.
        return code >= 200 && code < 300;
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpResponse{code=" + code + ", message='" + message + "'}";
    }
}
