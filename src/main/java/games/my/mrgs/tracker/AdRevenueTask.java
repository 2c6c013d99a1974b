/*
 * Fans one ad revenue report out to three consumers in a fixed order: the optional listener, the
 * AppsFlyer dispatcher, then the tracker endpoint. The first two receive the raw values before any
 * check, so they hear about the event even when the tracker branch later rejects it. Only the
 * tracker branch validates fields, and it records the payload through the device's OpenUDID
 * lookup.
 */
package games.my.mrgs.tracker;

import adrevenue.AdRevenueListener;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports one ad revenue event: the background half of Tracker.trackAdRevenue. It notifies the
 * listener, hands the revenue to AppsFlyer, validates the fields, then builds the JSON payload.
 */
public final class AdRevenueTask implements Runnable {

    public final Tracker tracker;
    public final String monetizationNetwork;
    public final String mediationNetwork;
    public final String currencyCode;
    public final double revenue;
    public final Map params;

    public AdRevenueTask(Tracker tracker,
                         String monetizationNetwork,
                         String mediationNetwork,
                         String currencyCode,
                         double revenue,
                         Map params) {
        this.tracker = tracker;
        this.monetizationNetwork = monetizationNetwork;
        this.mediationNetwork = mediationNetwork;
        this.currencyCode = currencyCode;
        this.revenue = revenue;
        this.params = params;
    }

    @Override
    public final void run() {
        // The service singleton is cast to MRGServiceImpl to reach its trackers; a null listener
        // is simply skipped.
        AdRevenueListener listener = ((MRGServiceImpl) MRGService.getInstance()).trackers.adRevenueListener;
        if (listener != null) {
            listener.onAdRevenue(monetizationNetwork, mediationNetwork, revenue, currencyCode, params);
        }
        MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
        String endpoint = tracker.getEndpoint(Tracker.AD_REVENUE_EVENT_NAME, null);
        // Checks run in order and the first failure logs and ends the run, so a missing endpoint
        // hides any field errors behind it.
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause no endpoint. Skipping.");
        } else if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
        } else if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
        } else if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
        } else {
            try {
                JSONObject object = new JSONObject();
                object.put("monetizationNetwork", monetizationNetwork);
                object.put("mediationNetwork", mediationNetwork);
                object.put("eventRevenueCurrency", currencyCode);
                // org.json rejects NaN and infinite numbers with JSONException, which lands in the
                // catch below and drops the event.
                object.put("eventRevenue", revenue);
                // The copy keeps the caller's map untouched by the removals. Example: {ad_unit:
                // "b1", slot: 2} gives adUnit "b1" and customParams "{\"slot\":2}".
                if (params != null && !params.isEmpty()) {
                    // Known keys get their own fields, the rest goes into customParams.
                    HashMap customParams = new HashMap<>(params);
                    // putOpt adds nothing when remove returns null, so an absent known key adds no
                    // field.
                    object.putOpt("auctionId", customParams.remove("auction_id"));
                    object.putOpt("adUnit", customParams.remove("ad_unit"));
                    object.putOpt("adType", customParams.remove("ad_type"));
                    object.putOpt("adUnitName", customParams.remove("ad_unit_name"));
                    if (!customParams.isEmpty()) {
                        // customParams is sent as a JSON string, not as a nested object.
                        object.put("customParams", new JSONObject(customParams).toString());
                    }
                }
                // Recording waits on the OpenUDID callback, and the lambda captures the endpoint
                // resolved above.
                MRGSDevice.getInstance().getOpenUDID(new OpenUdidCallback(object, json -> tracker.recordAdEvent(endpoint, json)));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker trackAdRevenue failed failed, cause: " + e);
            }
        }
    }
}
