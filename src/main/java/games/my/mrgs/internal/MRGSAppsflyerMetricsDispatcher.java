/*
 * Turns one ad revenue report into a single af_ad_revenue analytics event. The report is dropped
 * when the latest remote config is missing or has the flag off. All fields go into one map that
 * MRGSAnalytics sends.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the ad revenue that the game tracks on to AppsFlyer, through the analytics module, when
 * the remote config turns on afAdRevenueReportingEnabled.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSAppsflyerMetricsDispatcher {

    /**
     * The names of the outgoing event and its keys. The revenue goes in as a number, and the other
     * fields as strings.
     */
    static final String AF_AD_REVENUE_EVENT = "af_ad_revenue";
    static final String AF_REVENUE = "af_revenue";
    static final String AF_CURRENCY = "af_currency";
    static final String AF_MONETIZATION_NETWORK = "monetization_network";
    static final String AF_MEDIATION_NETWORK = "mediation_network";

    /**
     * Only the static method is used, so no instance is ever made.
     */
    private MRGSAppsflyerMetricsDispatcher() {
    }

    public static void dispatchAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                                         @NonNull String currencyCode, double revenue,
                                         @Nullable Map<String, String> params) {
        // Without a config, from the server or saved by an earlier run, nothing is forwarded.
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (config == null || !config.isAfAdRevenueReportingEnabled()) {
            MRGSLog.vp("MRGSAppsflyerMetricsDispatcher ad revenue is not sent to AppsFlyer: reporting is off");
            return;
        }
        // The game's params go first, so the revenue fields cannot be overridden by them.
        Map<String, Object> values = new HashMap<>();
        if (params != null) {
            values.putAll(params);
        }
        values.put(AF_MONETIZATION_NETWORK, monetizationNetwork);
        values.put(AF_MEDIATION_NETWORK, mediationNetwork);
        values.put(AF_CURRENCY, currencyCode);
        // The revenue is boxed as a Double, which is why the map holds Object values; 0.0125, for
        // example, stays a number rather than text.
        values.put(AF_REVENUE, revenue);
        MRGSAnalytics.getInstance().sendEvent(AF_AD_REVENUE_EVENT, values);
    }
}
