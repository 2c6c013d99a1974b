/*
 * Turns the server's integration-check reply map into typed fields once, at construction. The raw
 * map is kept for callers that need keys not parsed here.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CheckIntegrationResult {

    public static final String INVALID_PLATFORM_KEY = "ivalid_platform";
    public static final String EMPTY_PAYMENTS_SECRET_KEY = "empty_payments_secret";
    public static final String INVALID_PAYMENTS_SETTINGS_KEY = "invalid_payments_settings";
    public static final String BUNDLE_ID_KEY = "bundle_id";
    /**
     * Flags arrive as integers: any value other than 0 means true, and a missing key falls back to
     * 0. For example, a map with empty_payments_secret set to 1 gives isEmptyPaymentsSecret()
     * true, while an absent key gives false.
     */
    private static final int FALSE_DEFAULT = 0;

    private final boolean isInvalidPlatform;
    private final boolean isEmptyPaymentsSecret;
    @NonNull
    private final String invalidPaymentsSettings;
    private final String applicationId;
    private final MRGSMap originalResponse;

    @NonNull
    public static CheckIntegrationResult fromMap(@NonNull MRGSMap response) {
        return new CheckIntegrationResult(response);
    }

    public CheckIntegrationResult(@NonNull MRGSMap response) {
        isInvalidPlatform = (int) response.get(INVALID_PLATFORM_KEY, FALSE_DEFAULT) != FALSE_DEFAULT;
        isEmptyPaymentsSecret = (int) response.get(EMPTY_PAYMENTS_SECRET_KEY, FALSE_DEFAULT) != FALSE_DEFAULT;
        // Missing string keys default to "". The report code treats "" as no invalid payment
        // settings and as no server bundle id, so neither produces a message.
        invalidPaymentsSettings = (String) response.get(INVALID_PAYMENTS_SETTINGS_KEY, "");
        applicationId = (String) response.get(BUNDLE_ID_KEY, "");
        originalResponse = response;
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    @NonNull
    public String getInvalidPaymentsSettings() {
        return invalidPaymentsSettings;
    }

    @NonNull
    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }

    public boolean isEmptyPaymentsSecret() {
        return isEmptyPaymentsSecret;
    }

    public boolean isInvalidPlatform() {
        return isInvalidPlatform;
    }
}
