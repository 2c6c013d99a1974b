/*
 * Static front for the metrics center: addMetric builds a counter event from four ints and queues
 * it, and addPurchase hands over a revenue and raises the purchase count in the core diagnostics.
 * Both require MRGService to be initialized first, but they react differently when it is not.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * The game's calls to the SDK's metrics: counters stored and sent in batches, and purchases sent
 * at once.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    /**
     * Stores one metric; stored metrics are sent once there are 5 of them or 5 minutes passed.
     * Ignored before MRGService.service().
     */
    public static void addMetric(int metricId, int value, int level, int objectId) {
        // When called too early it logs and drops the metric, instead of throwing as addPurchase
        // does.
        if (!MRGService.getInstance().isInitialized()) {
            MRGSLog.error("MRGSMetrics addMetric failed, cause: MRGService wasn't initialized");
            return;
        }
        MetricsCenter.getInstance().addEvent(MetricEvent.newEvent(metricId)
                .setValue(value)
                .setLevel(level)
                .setObjectId(objectId)
                .build());
    }

    /**
     * Sends the purchase at once, with the user, device and advertising ids.
     *
     * @throws IllegalStateException before MRGService.service()
     */
    public static void addPurchase(@NonNull MRGSRevenue revenue) throws IllegalStateException {
        // Checked here too, so MetricsCenter is never created without the app context.
        if (!MRGService.getInstance().isInitialized()) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }
        MetricsCenter.getInstance().addPurchaseEvent(revenue);
        // Runs only after addPurchaseEvent returns, so a purchase that throws there is not
        // counted.
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).addPurchase();
    }
}
