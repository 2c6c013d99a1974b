/*
 * Runs the COPPA email requests synchronously: each method builds a JSON body, post sends it
 * through a RestClient and parses the reply, and the wanted part of "response" or any exception
 * goes to the callback. The RestClient, with host-swap and auth-header interceptors, is cached
 * against the credentials it was built with and rebuilt when they change.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.utils.optional.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * POSTs JSON to the app's COPPA endpoints with a Bearer token from the app id and secret, which
 * are read at the first request because setUp gives them after construction. Answers are
 * {"response": {...}}; the check's list is its "emails".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaApiImpl implements CoppaApi {
    private static final String PATH_CHECK_EMAIL = "coppa/email/check/";
    private static final String PATH_CREATE_EMAIL = "coppa/email/add/";

    @NonNull
    private final Supplier<String> appId;
    @NonNull
    private final Supplier<String> appSecret;
    @NonNull
    private final MRGSHost host;
    /**
     * Lazily built by client and guarded by its lock, together with clientCredentials.
     */
    @Nullable
    private RestClient client;
    @Nullable
    private String clientCredentials;

    public CoppaApiImpl(@NonNull Supplier<String> appId, @NonNull Supplier<String> appSecret, @NonNull MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    public void checkEmail(@NonNull List<String> emails, @NonNull Callback callback) {
        JSONArray response;
        try {
            JSONObject body = new JSONObject().put("emails", new JSONArray(emails));
            response = post(PATH_CHECK_EMAIL, body).getJSONObject("response").getJSONArray("emails");
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        // onSuccess is called outside the try, so an exception thrown by the callback itself is
        // not reported as a request failure.
        callback.onSuccess(response);
    }

    @Override
    public void createEmail(@NonNull String email, @NonNull String birthday, @NonNull Callback callback) {
        JSONObject response;
        try {
            JSONObject body = new JSONObject().put("email", email).put("birthday", birthday);
            response = post(PATH_CREATE_EMAIL, body).getJSONObject("response");
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(response);
    }

    @NonNull
    private JSONObject post(@NonNull String path, @NonNull JSONObject body) throws Exception {
        // Read once per request so the URL and the client use the same app id.
        String id = appId.get();
        HttpRequest request = new HttpRequest.Builder()
                .url(host.makeEndpoint(id, path))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                .build();
        HttpResponse response = client(id, appSecret.get()).newCall(request).execute();
        String answer = response.body();
        // A failed status or a null body becomes an IOException naming the code and message, which
        // the callers pass to onFailure.
        if (!response.isSuccessful() || answer == null) {
            throw new IOException("COPPA request failed, code: " + response.code() + " message: " + response.message());
        }
        // Throws JSONException when the body is not a JSON object; the callers' catch handles it
        // too.
        return new JSONObject(answer);
    }

    /**
     * Built again when setUp has given other credentials.
     */
    @NonNull
    private synchronized RestClient client(@NonNull String id, @NonNull String secret) {
        // The key joins id and secret with a newline: for id 42 and secret s it is "42\ns", so
        // changing either value builds a new client.
        if (client == null || !(id + "\n" + secret).equals(clientCredentials)) {
            clientCredentials = id + "\n" + secret;
            AuthCenterImpl authCenter = new AuthCenterImpl(id, secret, host);
            client = new RestClient.Builder()
                    .addInterceptor(new HostSwapInterceptor())
                    .addInterceptor(new AuthHeaderProvider(authCenter))
                    .build();
        }
        return client;
    }
}
