/*
 * Parses a token reply body into an immutable access token. A null body, malformed JSON or an
 * empty or missing access_token all raise JSONException. The moment of parsing is stamped as
 * issuedAt, so expiry is measured from when the reply was read.
 */
package oauth;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth access token read from the token reply {"access_token": "...", "expires_in": seconds}.
 * issuedAt is in seconds of SystemClock.elapsedRealtime(), the clock AuthCenterImpl compares with.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AuthToken {
    private static final String J_ACCESS_TOKEN = "access_token";
    private static final String J_EXPIRES_IN = "expires_in";

    @NonNull
    public final String accessToken;
    public final int issuedAt;
    public final int expiresIn;

    /**
     * @throws JSONException if the body is null, not JSON, or has no access_token
     */
    public AuthToken(@Nullable String body) throws JSONException {
        if (body == null) throw new JSONException("Token body is null");
        JSONObject json = new JSONObject(body);
        // optString with an empty default turns a missing key into "", which the next check
        // rejects.
        String token = json.optString(J_ACCESS_TOKEN, "");
        if (token.isEmpty()) throw new JSONException("No " + J_ACCESS_TOKEN + " in: " + body);
        this.accessToken = token;
        // A missing or non-numeric expires_in gives 0.
        this.expiresIn = json.optInt(J_EXPIRES_IN, 0);
        // Milliseconds since boot become whole seconds, truncated to an int. For example 125400 ms
        // gives 125.
        this.issuedAt = (int) (SystemClock.elapsedRealtime() / 1000);
    }
}
