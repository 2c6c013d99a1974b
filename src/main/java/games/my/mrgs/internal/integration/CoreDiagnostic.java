/*
 * Records whether purchases reach the SDK through billing or through the manual addPurchase path,
 * and turns the absence of both into a recommendation line for the integration report.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CoreDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGService (core)";
    private boolean isAddPurchaseCalled;
    private boolean isBillingEnabled;

    /**
     * Instances come from MRGSIntegrationCheck.getDiagnosticInfo, which builds them by reflection,
     * so the two flags live in one shared instance.
     */
    private CoreDiagnostic() {

    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // Empty text adds nothing to the check section, because empty results are skipped there.
        return "";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        String recommendation = "";
        if (!isBillingEnabled && !isAddPurchaseCalled) {
            recommendation = "If You are not using MRGS Billing API, please provide purchase info " +
                    "with method MRGSMetrics#addPurchase(MRGSPurchaseEvent)." + "\n";
        }
        return recommendation;
    }

    public void addPurchase() {
        isAddPurchaseCalled = true;
    }

    public void billingEnabled() {
        isBillingEnabled = true;
    }
}
