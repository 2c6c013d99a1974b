/*
 * The contract for getting and tracking an OAuth access token: authorize fetches one, the queries
 * report its state, and reset discards it.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import oauth.AuthToken;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface AuthCenter {
    AuthToken authorize() throws IOException;

    @Nullable
    String getAccessToken();

    boolean isAuthorized();

    boolean isSoonExpired();

    void reset();
}
