/*
 * Untyped answer of a CoppaApi request: the parsed JSON on success, the thrown exception on
 * failure.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.RestrictTo;

/**
 * The answer of a CoppaApi request: the "response" of the server's body, or the failure.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Callback {
    void onSuccess(Object data);

    void onFailure(Exception e);
}
