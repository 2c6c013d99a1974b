/*
 * Helpers for the tracker package: tolerant typed reads from maps, null-filtering puts, and
 * parsing JSON text into parameter maps. The private static entry points take parameters as JSON
 * strings, turn them into HashMaps and forward to MRGSTracker, logging errors instead of throwing.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackerUtils {

    /**
     * Returns null both when the key is missing and when the value has another type; a decimal
     * parsed by org.json is a Double, so optFloat returns null for it.
     */
    public static Float optFloat(@NonNull String key, @NonNull Map map) {
        try {
            return (Float) map.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static Integer optInteger(@NonNull String key, @NonNull Map map) {
        try {
            return (Integer) map.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static String optString(@NonNull String key, @NonNull Map map) {
        try {
            return (String) map.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Skips the put when key or value is null, so an existing entry under that key is left as it
     * was.
     */
    public static void putIfNotNull(String key, Object value, @NonNull Map map) {
        if(key != null && value != null) {
            map.put(key, value);
        }
    }

    /**
     * Copies only top-level keys; nested objects and arrays stay as JSONObject or JSONArray
     * values, and a JSON null arrives as JSONObject.NULL, which is non-null and therefore stored.
     */
    public static void optParams(String params, @NonNull HashMap<String, Object> dst) {
        if (MRGSStringUtils.isEmpty(params)) {
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(params);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }
        if (null == json) {
            return;
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value;
            try {
                value = json.get(key);
                putIfNotNull(key, value, dst);
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }

        }
    }

    // Private entry points below are looked up by name from outside Java code.

    private static void setDefaultEventParameters(@NonNull String parameters) {
        // Malformed JSON is logged and MRGSTracker.setDefaultEventParameters is not called.
        try {
            HashMap<String, Object> params = MRGSJson.toHashMap(new JSONObject(parameters));
            MRGSTracker.setDefaultEventParameters(params);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#setDefaultEventParameters failed, cause: " + e);
        }
    }

    private static void trackAdRevenue(@NonNull String monetizationNetwork,
                                       @NonNull String mediationNetwork,
                                       @NonNull String currencyCode,
                                       double revenue,
                                       String params) {
        // Empty or null params call the overload without a map.
        if (MRGSStringUtils.isEmpty(params)) {
            MRGSTracker.trackAdRevenue(monetizationNetwork, mediationNetwork, revenue, currencyCode);
            return;
        }

        // The catch takes Throwable, so anything MRGSTracker.trackAdRevenue throws is logged
        // rather than propagated; trackEvent below catches only JSONException.
        try {
            JSONObject json = new JSONObject(params);
            Map<String, Object> paramsMap = MRGSJson.toHashMap(json);

            MRGSTracker.trackAdRevenue(monetizationNetwork, mediationNetwork, revenue, currencyCode, paramsMap);
        } catch (Throwable e) {
            MRGSLog.error("MRGSTracker#trackAdRevenue failed, cause: " + e);
        }
    }

    private static void trackEvent(@NonNull String endpoint, String params) {
        if (MRGSStringUtils.isEmpty(params)) {
            MRGSTracker.trackEvent(endpoint, null);
            return;
        }

        try {
            HashMap<String, Object> paramsMap = MRGSJson.toHashMap(new JSONObject(params));
            MRGSTracker.trackEvent(endpoint, paramsMap);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#trackEvent failed, cause: " + e);
        }
    }

    // Not meant to be instantiated.
    public TrackerUtils() {
        // throw null raises NullPointerException, so any attempt to construct fails.
        throw null;
    }
}
