/*
 * Adds a Bearer Authorization header from an AuthCenter to each request and authorizes first when
 * no valid token exists. Fetching a token is serialized by locking on the AuthCenter, so parallel
 * calls wait instead of each requesting its own token.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;

import java.io.IOException;
import java.net.HttpURLConnection;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AuthHeaderProvider implements Interceptor {
    private static final String AUTH_HEADER = "Authorization";

    private final AuthCenter authCenter;

    public AuthHeaderProvider(@NonNull AuthCenter authCenter) {
        this.authCenter = authCenter;
    }

    private HttpResponse continueWithAuth(Interceptor.Chain chain) throws IOException {
        HttpRequest originalRequest = chain.request();
        HttpRequest newRequest = originalRequest.newBuilder()
                .addHeader(AUTH_HEADER, "Bearer " + authCenter.getAccessToken())
                .build();
        return chain.proceed(newRequest);
    }

    @Override
    public HttpResponse intercept(Interceptor.Chain chain) throws IOException {
        if (!authCenter.isAuthorized() || authCenter.isSoonExpired()) {
            synchronized (authCenter) {
                // This is rechecked inside the lock so that only the first waiting thread
                // authorizes. A token that is soon expired but still valid is not refreshed here.
                if (!authCenter.isAuthorized()) {
                    authCenter.authorize();
                }
            }
            if (!authCenter.isAuthorized()) throw new IOException("token is null");

            HttpResponse response = continueWithAuth(chain);
            int code = response.code();
            // A 405 response clears the token, so the next call through here authorizes again.
            if (code == HttpURLConnection.HTTP_BAD_METHOD) {
                authCenter.reset();
            }
            return response;
        }

        return continueWithAuth(chain);
    }
}
