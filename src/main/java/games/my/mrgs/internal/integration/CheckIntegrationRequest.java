/*
 * Builds the outgoing integration-check request. The action name goes into the GET parameters and
 * the platform name into the POST parameters. Callers can add more POST values before the request
 * is queued.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSRequest;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CheckIntegrationRequest extends MRGSRequest {

    public static final String ACTION_INTEGRATION = "checkIntegration";
    public static final String PLATFORM_KEY = "platform";
    public static final String ACTION_KEY = "action";

    @NonNull
    public static CheckIntegrationRequest createRequest(@NonNull String platformName) {
        return new CheckIntegrationRequest(platformName);
    }

    private CheckIntegrationRequest(@NonNull String platformName) {
        mGet.put(CheckIntegrationRequest.ACTION_KEY, CheckIntegrationRequest.ACTION_INTEGRATION);
        mPost.put(CheckIntegrationRequest.PLATFORM_KEY, platformName);
    }

    /**
     * Values share the POST map with the platform, so a key of "platform" here would overwrite the
     * platform name set in the constructor.
     */
    public void addPostParam(@NonNull String key, @NonNull Object value) {
        mPost.put(key, value);
    }
}
