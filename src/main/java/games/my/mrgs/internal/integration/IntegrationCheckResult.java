/*
 * An immutable value that pairs a check status with the full report text and is handed to the
 * integration-check callback. toString prints both fields for logging.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSIntegrationCheckResult;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {

    /**
     * The factory is typed to return the interface, while the public constructor is marked for
     * test use.
     */
    @NonNull
    public static MRGSIntegrationCheckResult newInstance(@NonNull MRGSIntegrationCheckResult.Status status,
                                                         @NonNull String result) {
        return new IntegrationCheckResult(status, result);
    }

    @NonNull
    private final MRGSIntegrationCheckResult.Status status;
    @NonNull
    private final String checkResult;

    @VisibleForTesting
    public IntegrationCheckResult(@NonNull MRGSIntegrationCheckResult.Status status,
                                  @NonNull String checkResult) {
        this.status = status;
        this.checkResult = checkResult;
    }

    @NonNull
    @Override
    public String getCheckResult() {
        return checkResult;
    }

    @NonNull
    @Override
    public MRGSIntegrationCheckResult.Status getStatus() {
        return status;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSIntegrationCheckResult{" +
                "status=" + status +
                ", checkResult='" + checkResult + '\'' +
                '}';
    }
}
