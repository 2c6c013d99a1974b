/*
 * Public facade of the tracker: every method forwards to the Tracker singleton, and no tracker
 * state is kept here. The only work done here is in the ad-revenue overload with params, which
 * turns each value into a string first. Tracker.trackAdRevenue takes currencyCode before revenue,
 * the reverse of these methods' parameter order.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's calls to the event tracker. Events are queued per endpoint and sent to the server in
 * batches.
 */
public final class MRGSTracker {

    private MRGSTracker() {
    }

    /**
     * Sends the event to "event/custom/" with "eventName", the default parameters and params.
     * The name "mrgs_custom_endpoint" sends to the endpoint in params["mrgs_endpoint"] instead.
     */
    public static void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> params) {
        Tracker.getInstance().trackEvent(eventName, params);
    }

    /**
     * Sends the event to its own endpoint, without the default parameters.
     */
    public static void trackEvent(@NonNull MRGSTrackerEvent event) {
        Tracker.getInstance().trackEvent(event);
    }

    /**
     * Replaces the parameters added to every event of trackEvent(String, Map).
     */
    public static void setDefaultEventParameters(@NonNull Map<String, Object> params) {
        Tracker.getInstance().setDefaultEventParameters(params);
    }

    public static void trackProfile(@NonNull MRGSTrackerProfile profile) {
        Tracker.getInstance().trackProfile(profile);
    }

    /**
     * Needs a current user set with MRGSUsers; without one the profile is dropped.
     */
    public static void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        Tracker.getInstance().trackUserProfile(profile);
    }

    public static void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                                      double revenue, @NonNull String currencyCode) {
        // Forwards null params, the same as calling the other overload with null params.
        Tracker.getInstance().trackAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, null);
    }

    /**
     * Params values are sent as strings; "auction_id", "ad_unit", "ad_type" and "ad_unit_name"
     * get their own fields, the rest goes into "customParams".
     */
    public static void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                                      double revenue, @NonNull String currencyCode,
                                      @Nullable Map<String, Object> params) {
        // Stays null when params is null, so Tracker gets null rather than an empty map; an empty
        // params map gives an empty HashMap.
        Map<String, String> stringParams = null;
        if (params != null) {
            stringParams = new HashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // String.valueOf turns 7 into "7", and null values become null, which putIfNotNull
                // skips; e.g. {ad_unit=7, x=null} becomes {ad_unit="7"}.
                TrackerUtils.putIfNotNull(entry.getKey(), entry.getValue() != null ? String.valueOf(entry.getValue()) : null, stringParams);
            }
        }
        Tracker.getInstance().trackAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, stringParams);
    }
}
