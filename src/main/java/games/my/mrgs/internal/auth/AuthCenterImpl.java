/*
 * Gets an OAuth token with the client-credentials grant and reports on its lifetime. authorize
 * posts the app id and secret as a form to the host's OAuth URL and stores the parsed token. The
 * queries read that one field without locking, and reset clears it so later checks see no token.
 */
package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;

import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;

import oauth.AuthToken;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AuthCenterImpl implements AuthCenter {
    private static final String PARAM_CLIENT_ID = "client_id";
    private static final String PARAM_CLIENT_SECRET = "client_secret";
    private static final String PARAM_GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE_DEFAULT = "client_credentials";

    /**
     * A threshold in seconds, compared with the token's remaining lifetime.
     */
    private static final int LESS_THAN_5_MINUTES = 60 * 5; // seconds

    private final String appId;
    private final String appSecret;
    private AuthToken authToken;
    private final MRGSHost host;
    private final RestClient client;

    public AuthCenterImpl(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSHost host) {
        // This client has no interceptors, so the token request itself skips auth and retry
        // handling.
        this.client = new RestClient.Builder().build();
        this.authToken = null;
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    public AuthToken authorize() throws IOException {
        MRGSMap params = new MRGSMap();
        params.put(PARAM_CLIENT_ID, appId);
        params.put(PARAM_CLIENT_SECRET, appSecret);
        params.put(PARAM_GRANT_TYPE, GRANT_TYPE_DEFAULT);

        HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP(params, null));

        HttpRequest request = new HttpRequest.Builder().url(host.getOauth())
                .post(body).build();
        HttpResponse response = client.newCall(request).execute();
        try {
            // A parse failure of any type is rethrown as IOException, and the previously stored
            // token stays in place.
            authToken = new AuthToken(response.body());
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        return authToken;
    }

    @Nullable
    @Override
    public String getAccessToken() {
        AuthToken token = authToken;
        return token != null ? token.accessToken : null;
    }

    @Override
    public boolean isAuthorized() {
        // One read of the field, as in getAccessToken: a concurrent reset cannot null it midway.
        AuthToken authToken = this.authToken;
        if (authToken == null) return false;

        // Remaining lifetime is issuedAt plus expiresIn minus the device uptime in seconds.
        int now = (int) (SystemClock.elapsedRealtime() / 1000);
        return authToken.issuedAt + authToken.expiresIn - now >= 0;
    }

    @Override
    public boolean isSoonExpired() {
        AuthToken authToken = this.authToken;
        if (authToken == null) return true;

        int now = (int) (SystemClock.elapsedRealtime() / 1000);
        // For example, issuedAt 1000, expiresIn 3600 and now 4400 leave 200 seconds, which is at
        // most 300, so this returns true while isAuthorized is also true.
        return authToken.issuedAt + authToken.expiresIn - now <= LESS_THAN_5_MINUTES;
    }

    @Override
    public void reset() {
        authToken = null;
    }
}
