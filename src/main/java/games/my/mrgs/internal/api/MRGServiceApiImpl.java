/*
 * Implements each service call in two steps. It builds a JSON body from the arguments, then send
 * turns the path into a url with host.makeEndpoint(appId, path), wraps the body as an
 * application/json POST and hands it to TransferManager. Building and sending happen on the
 * caller's thread, and nothing waits for a reply. A JSONException while building is logged and
 * that call sends nothing, except in metrics, where a bad event is dropped and the rest still go
 * out.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.metrics.MetricEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST requests under host.makeEndpoint(appId, ...) and queues them with
 * TransferManager.addRequestToBuffer. Each request carries params {"action": name}, so a failure
 * is routed by action like a legacy request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGServiceApiImpl implements MRGServiceApi {
    /**
     * Action names put into params, one per call; events uses one action whatever the endpoint.
     */
    public static final String ACTION_CONFIG = "config";
    public static final String ACTION_METRICS = "metrics";
    public static final String ACTION_EVENTS = "events";
    public static final String ACTION_PURCHASE = "purchase";
    public static final String ACTION_HISTORY_PURCHASE = "historyPurchase";

    /**
     * Paths relative to the app's endpoint, each with a trailing slash; the history path nests
     * under the purchase path.
     */
    private static final String PATH_CONFIG = "config/";
    private static final String PATH_METRICS = "metrics/";
    private static final String PATH_PURCHASE = "purchase/";
    private static final String PATH_HISTORY_PURCHASE = "purchase/history/";

    @NonNull
    private final String appId;
    @NonNull
    private final MRGSHost host;

    /**
     * appId and host are fixed for the instance and used by every send.
     */
    public MRGServiceApiImpl(@NonNull String appId, @NonNull MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    /**
     * Body: {"mobTrackingEnabled": bool}.
     */
    @Override
    public void config(boolean isMobTrackingEnabled) {
        try {
            JSONObject body = new JSONObject().put("mobTrackingEnabled", isMobTrackingEnabled);
            // toString gives compact JSON, e.g. {"mobTrackingEnabled":true}.
            send(PATH_CONFIG, ACTION_CONFIG, body.toString());
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi config failed, cause: " + e);
        }
    }

    /**
     * Body: a JSON array of MetricEvent.toJson(). An event that fails to convert is left out.
     */
    @Override
    public void metrics(@NonNull List<MetricEvent> events) {
        JSONArray body = new JSONArray();
        for (MetricEvent event : events) {
            try {
                body.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi metric skipped, cause: " + e);
            }
        }
        // An empty list, or one whose events all failed, still sends the body "[]".
        send(PATH_METRICS, ACTION_METRICS, body.toString());
    }

    /**
     * Body: the JSON array of the events, posted to the event endpoint (e.g. "/event/custom/").
     */
    @Override
    public void events(@NonNull String endpoint, @NonNull List<JSONObject> events) {
        // endpoint is passed to makeEndpoint as the path, just as the fixed PATH_ constants are.
        send(endpoint, ACTION_EVENTS, new JSONArray(events).toString());
    }

    /**
     * Body: {"purchase": revenue.toJson(), plus the ids (see putIds)}.
     */
    @Override
    public void customPurchaseEvent(@NonNull MRGSRevenue revenue, @Nullable String userId, @Nullable String openUdid,
                                    @Nullable String country, @Nullable String advertisingId,
                                    @Nullable String vendorId, @Nullable String appsFlyerId) {
        try {
            JSONObject body = new JSONObject().put("purchase", revenue.toJson());
            // The purchase object and the ids share one top-level object, e.g.
            // {"purchase":{...},"userId":"42"} when only userId is given.
            putIds(body, userId, openUdid, country, advertisingId, vendorId, appsFlyerId);
            send(PATH_PURCHASE, ACTION_PURCHASE, body.toString());
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi customPurchaseEvent failed, cause: " + e);
        }
    }

    /**
     * Body: {"purchase": purchase.toJson(), plus the ids (see putIds)}.
     */
    @Override
    public void historyPurchaseEvent(@NonNull InAppHistoryPurchase purchase, @Nullable String userId, @Nullable String openUdid,
                                     @Nullable String country, @Nullable String advertisingId,
                                     @Nullable String vendorId, @Nullable String appsFlyerId) {
        try {
            JSONObject body = new JSONObject().put("purchase", purchase.toJson());
            putIds(body, userId, openUdid, country, advertisingId, vendorId, appsFlyerId);
            send(PATH_HISTORY_PURCHASE, ACTION_HISTORY_PURCHASE, body.toString());
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi historyPurchaseEvent failed, cause: " + e);
        }
    }

    /**
     * Adds userId, openUdid, country, advertisingId, vendorId and appsFlyerId; a null id is left
     * out.
     */
    private static void putIds(@NonNull JSONObject body, @Nullable String userId, @Nullable String openUdid,
                               @Nullable String country, @Nullable String advertisingId,
                               @Nullable String vendorId, @Nullable String appsFlyerId) throws JSONException {
        body.putOpt("userId", userId);
        body.putOpt("openUdid", openUdid);
        body.putOpt("country", country);
        body.putOpt("advertisingId", advertisingId);
        body.putOpt("vendorId", vendorId);
        body.putOpt("appsFlyerId", appsFlyerId);
    }

    private void send(@NonNull String path, @NonNull String action, @NonNull String json) {
        // Builder.url throws IllegalArgumentException for a malformed endpoint; the callers catch
        // only JSONException, so that exception reaches whoever called the API method.
        HttpRequest request = new HttpRequest.Builder()
                .url(host.makeEndpoint(appId, path))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, json))
                .params(new MRGSMap("action", action))
                .build();
        // persistent is left at the Builder default of true, so these requests are kept for
        // another try after a failed send.
        TransferManager.addRequestToBuffer(request);
    }
}
