/*
 * Read-only report of an integration check: one of three statuses plus the full report text.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Result of {@link MRGService#checkIntegration}: the overall status and the full report text.
 */
public interface MRGSIntegrationCheckResult {

    enum Status {
        PASSED,
        FAILED,
        /**
         * The check runs only in debuggable builds.
         */
        DISABLED
    }

    @NonNull
    String getCheckResult();

    @NonNull
    Status getStatus();
}
