/*
 * Declares one callback that receives each ad revenue record with its two network names, amount,
 * currency code and optional extra string params.
 */
package adrevenue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Hears each ad revenue that the game reports through MRGSTracker.trackAdRevenue, before it is
 * checked and sent. MRGServiceImpl.trackers.adRevenueListener holds it.
 */
public interface AdRevenueListener {
    /**
     * Gets the values exactly as the game passed them; params may be null.
     */
    void onAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork, double revenue,
                     @NonNull String currencyCode, @Nullable Map<String, String> params);
}
