/*
 * Queues analytics events in memory, grouped by endpoint, and sends them in size-limited batches.
 * Most public track methods validate on the caller's thread, then hand work to
 * MRGSThreadUtil.invokeInBackground, which passes the JSON through MRGSDevice.getOpenUDID with an
 * OpenUdidCallback whose lambda calls recordEvent. recordEvent normalizes the endpoint, appends
 * the event under the events lock and calls flushIfNeed, which flushes once a list holds 20 events
 * or MRGS.timeUnix() is 60 past lastSentTime. flush sends each non-empty list through sendSafety
 * and clears it, while isFlushRunning keeps flushes from overlapping.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Tracker {

    private static final String AF_DMA_EVENT = "mrgs_dma_start";
    public static final String AD_REVENUE_EVENT_NAME = "mrgs_ad_revenue_event";
    public static final String AD_LOADED_EVENT_NAME = "mrgs_ad_loaded_revenue_event";
    private static final String REC_SYS_EVENT_NAME = "mrgs_recsys_event";

    /**
     * 131070 bytes; a single event larger than this is dropped in canSendEvent, and sendSafety
     * uses the same figure as each batch's ceiling.
     */
    private static final int MAX_EVENTS_BODY_BYTES_SIZE = 128 * 1024 - 2;//128kb - 2 byte
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);
    private static final String TAG = "MRGSTracker";

    private static final String PARAM_ENDPOINT_NAME = "mrgs_endpoint";
    private static final String PARAM_EVENT_NAME = "eventName";

    private static final int MAX_SIZE_TO_SENDING = 20;
    /**
     * Only this endpoint gets eventName put into the body by sendCustomEvent; recordEvent later
     * stores it as "/event/custom/".
     */
    private static final String DEFAULT_EVENT_ENDPOINT = "event/custom/";
    /**
     * Events with this name carry their own endpoint as a String under "mrgs_endpoint" in their
     * parameters; see getEndpoint.
     */
    private static final String CUSTOM_EVENT_NAME = "mrgs_custom_endpoint";

    /**
     * Keyed by normalized endpoint; flush clears the lists but never removes their keys, so the
     * map only grows. Guarded by its own monitor.
     */
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, String> endpointsMap = new HashMap<>();
    private final Map<String, Object> defaultEventParams = new HashMap<>();
    private final AtomicBoolean isFlushRunning = new AtomicBoolean(false);
    /**
     * Starts at 0, so the first recorded event already meets the time condition and triggers a
     * flush; flush updates it only once the service is initialized.
     */
    private volatile long lastSentTime = 0;

    @Nullable
    private static volatile Tracker instance;

    /**
     * Serializes the event to UTF-8 just to measure it; an event over the limit, or one whose
     * serialization throws, is rejected and only logged.
     */
    private boolean canSendEvent(@NonNull JSONObject event) {
        try {
            if (event.toString().getBytes(Charset.forName("utf-8")).length > MAX_EVENTS_BODY_BYTES_SIZE) {
                MRGSLog.vp("MRGSTracker trackEvent, " + "couldn't send event, case event size over 128kb");
                MRGSLog.vp("MRGSTracker trackEvent, " + "didn't send event: " + event);
                return false;
            }
            return true;
        } catch (Throwable e) {
            MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + e);
            return false;
        }
    }

    void recordAdEvent(final String endpoint, final JSONObject jsonObject) {
        recordEvent(endpoint, jsonObject);
    }

    private void recordEventNow(final String endpoint, final JSONObject jsonObject) {
        recordEvent(endpoint, jsonObject);
    }

    /**
     * The endpoint is captured before the asynchronous callback; a JSONException from toJson drops
     * the event with a log entry.
     */
    private void sendEvent(MRGSTrackerEvent event) {
        try {
            final String endpoint = event.endpoint;
            JSONObject jsonObject = event.toJson();
            MRGSDevice.getInstance().getOpenUDID(new OpenUdidCallback(jsonObject, object -> recordEventNow(endpoint, object)));
        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackEvent(MRGSTrackerEvent) failed, cause: " + e);
        }
    }

    /**
     * Later putAll calls overwrite earlier keys, so caller params beat default params, which beat
     * the eventName added first; e.g. a default {"eventName":"x"} replaces the name for every
     * default-endpoint event.
     */
    private void sendCustomEvent(final String endpoint, final String eventName, Map<String, Object> params) {
        Map<String, Object> body = new HashMap<>();
        if (endpoint.equals(DEFAULT_EVENT_ENDPOINT)) {
            body.put(PARAM_EVENT_NAME, eventName);
        }
        // Defaults are copied under their lock so a concurrent setDefaultEventParameters cannot
        // change the map while it is read.
        synchronized (defaultEventParams) {
            if (!defaultEventParams.isEmpty()) {
                body.putAll(defaultEventParams);
            }
        }
        if (params != null && !params.isEmpty()) {
            body.putAll(params);
        }

        JSONObject jsonObject = new JSONObject(body);
        MRGSDevice.getInstance().getOpenUDID(new OpenUdidCallback(jsonObject, object -> recordEvent(endpoint, object)));
    }

    /**
     * Resolution order: a name in endpointsMap wins; CUSTOM_EVENT_NAME with params uses the
     * "mrgs_endpoint" value if it is a String, else null; anything else, including
     * CUSTOM_EVENT_NAME with null params, gets "event/custom/". E.g. ("mrgs_custom_endpoint",
     * {"mrgs_endpoint":"event/foo"}) returns "event/foo", and that entry stays in params and is
     * sent in the body.
     */
    @Nullable
    String getEndpoint(@NonNull String eventName, @Nullable Map<String, Object> params) {
        if (endpointsMap.containsKey(eventName)) {
            return endpointsMap.get(eventName);
        }

        if (eventName.equals(CUSTOM_EVENT_NAME) && params != null) {
            Object value = params.get(PARAM_ENDPOINT_NAME);
            return value instanceof String ? (String) value : null;
        }

        return DEFAULT_EVENT_ENDPOINT;
    }

    @NonNull
    public static Tracker getInstance() {
        Tracker localInstance = Tracker.instance;
        if (localInstance == null) {
            synchronized (Tracker.class) {
                localInstance = Tracker.instance;
                if (localInstance == null) {
                    Tracker.instance = localInstance = new Tracker();
                }
            }
        }
        return localInstance;
    }

    public Tracker() {
        endpointsMap.put(MRGSTrackerEvents.CHAT_MESSAGE, "event/chat/add/");
        endpointsMap.put(MRGSTrackerEvents.AGREEMENT_ACCEPTED, "event/agreementAcceptance/");
        endpointsMap.put(REC_SYS_EVENT_NAME, "event/recsys/ingame/");
        endpointsMap.put(AD_REVENUE_EVENT_NAME, "event/adRevenue/");
        endpointsMap.put(AD_LOADED_EVENT_NAME, "event/loadedAdRevenue/");
        endpointsMap.put("advertising_tracking_error", "event/stat/");
        endpointsMap.put("mrgs_sdk_self_diagnostic", "event/stat/");
        endpointsMap.put(AF_DMA_EVENT, "event/stat/");
    }

    // Not synchronized: recordEvent calls it holding the events lock, and a lock on this taken
    // after events would invert the worker's order (flushIfNeed, then flush's events lock).
    private void flushIfNeed(@Nullable List<JSONObject> eventsList) {
        // && binds tighter than ||, so this flushes when the list has at least 20 events or when
        // MRGS.timeUnix() has reached lastSentTime + 60; with lastSentTime 1000, time 1059 waits
        // and 1060 flushes. A null list leaves only the time test.
        if (eventsList != null && eventsList.size() >= MAX_SIZE_TO_SENDING || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    private void recordProfile(MRGSTrackerProfile profile) {
        try {
            recordEvent("event/custom/profile/", profile.toJson());
        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackProfile(MRGSTrackerProfile) failed, cause: " + e);
        }
    }

    private void recordUserProfile(MRGSTrackerUserProfile profile) {
        try {
            recordEvent("event/custom/profile/", profile.toJson());
        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
        }
    }

    private void recordEvent(@NonNull String endpoint, @NonNull JSONObject json) {
        if (!canSendEvent(json)) {
            return;
        }
        synchronized (events) {
            // Adds missing leading and trailing slashes so "event/chat/add/" and
            // "/event/chat/add/" share one list; an empty endpoint is left as is and becomes its
            // own key.
            if (!MRGSStringUtils.isEmpty(endpoint)) {
                if (!endpoint.startsWith("/")) {
                    endpoint = "/" + endpoint;
                }
                if (!endpoint.endsWith("/")) {
                    endpoint = endpoint + "/";
                }
            }

            List<JSONObject> eventsList = events.get(endpoint);
            if (eventsList == null) {
                eventsList = new ArrayList<>();
                events.put(endpoint, eventsList);
            }
            eventsList.add(json);
            flushIfNeed(eventsList);
        }
    }

    // Splits the events into batches that stay within the body size limit and sends each batch.
    private void sendSafety(@NonNull String endpoint, List<JSONObject> eventsList) {
        ArrayList<List<JSONObject>> batches = new ArrayList<>();
        List<JSONObject> batchEvents = new ArrayList<>();
        batches.add(batchEvents);
        int currentBytesSize = 0;
        for (JSONObject item : eventsList) {
            try {
                int eventBytesSize = item.toString().getBytes(Charset.forName("utf-8")).length;
                // The size counts one extra byte per event already in the batch; e.g. 3 events
                // totaling 131000 bytes plus a 100-byte event gives 3 + 131100 > 131070, so that
                // event opens a new batch.
                if (batchEvents.size() + (currentBytesSize + eventBytesSize) > MAX_EVENTS_BODY_BYTES_SIZE) {
                    batchEvents = new ArrayList<>();
                    batches.add(batchEvents);
                    currentBytesSize = 0;
                }
                batchEvents.add(item);
                currentBytesSize += eventBytesSize;
            } catch (Throwable e) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + e);
            }
        }
        for (List<JSONObject> batch : batches) {
            TransferManager.serviceApi().events(endpoint, batch);
        }
    }

    public void flush() {
        MRGSLog.function();
        // Before initialization nothing is sent and lastSentTime is not updated, so each new event
        // retries the flush while recorded events keep accumulating.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        // Only the caller that flips the flag from false to true flushes; a concurrent caller
        // returns at once without waiting or sending.
        if (isFlushRunning.compareAndSet(false, true)) {
            synchronized (events) {
                lastSentTime = MRGS.timeUnix();
                // values() is empty only when no endpoint has ever been queued; lists emptied by
                // earlier flushes keep their keys and are skipped in the loop.
                if (events.values().isEmpty()) {
                    isFlushRunning.set(false);
                    return;
                }

                for (Map.Entry<String, List<JSONObject>> entry : events.entrySet()) {
                    List<JSONObject> eventsList = entry.getValue();
                    if (!eventsList.isEmpty()) {
                        String endpoint = entry.getKey();
                        sendSafety(endpoint, eventsList);
                        eventsList.clear();
                    }
                }
            }

            isFlushRunning.set(false);
        }
    }

    public void flushIfNeed() {
        flushIfNeed(null);
    }

    /**
     * Replaces the whole default set rather than merging; the defaults reach only events built by
     * sendCustomEvent, that is trackEvent(String, Map).
     */
    public void setDefaultEventParameters(@NonNull Map<String, Object> params) {
        MRGSLog.function();
        MRGSLog.d("Setup default event parameters: " + params);

        synchronized (defaultEventParams) {
            defaultEventParams.clear();
            defaultEventParams.putAll(params);
        }
    }

    /**
     * Runs synchronously up to getOpenUDID. Names missing from endpointsMap resolve to
     * "event/custom/" because params are null, so the empty-endpoint check only stops a mapped
     * name with an empty endpoint.
     */
    public void trackAdEvent(@NonNull String eventName, @NonNull String monetizationNetwork, @NonNull String mediationNetwork, @NonNull String currencyCode, double revenue, @Nullable Map<String, String> eventParams) {
        String endpoint = getEndpoint(eventName, null);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause no endpoint. Skipping.");
            return;
        }
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }

        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("monetizationNetwork", monetizationNetwork);
            jsonObject.put("mediationNetwork", mediationNetwork);
            jsonObject.put("eventRevenueCurrency", currencyCode);
            // org.json rejects NaN and infinite doubles with a JSONException, so such a revenue is
            // logged by the catch below and the event is dropped.
            jsonObject.put("eventRevenue", revenue);
            if (eventParams != null && !eventParams.isEmpty()) {
                // Copied so the removals below leave the caller's map untouched.
                Map<String, String> eventParamsCopy = new HashMap<>(eventParams);
                // Four known keys are renamed and putOpt skips absent ones; remaining entries are
                // sent as one JSON string, e.g. {"ad_type":"banner","slot":"a"} gives adType
                // "banner" and customParams "{\"slot\":\"a\"}".
                jsonObject.putOpt("auctionId", eventParamsCopy.remove("auction_id"));
                jsonObject.putOpt("adUnit", eventParamsCopy.remove("ad_unit"));
                jsonObject.putOpt("adType", eventParamsCopy.remove("ad_type"));
                jsonObject.putOpt("adUnitName", eventParamsCopy.remove("ad_unit_name"));

                if (!eventParamsCopy.isEmpty()) {
                    jsonObject.put("customParams", new JSONObject(eventParamsCopy).toString());
                }
            }
            MRGSDevice.getInstance().getOpenUDID(new OpenUdidCallback(jsonObject, object -> recordAdEvent(endpoint, object)));
        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackAdRevenue failed failed, cause: " + e);
        }
    }

    public void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork, @NonNull String currencyCode, double revenue, @Nullable Map<String, String> eventParams) {
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }
        // Validation runs on the calling thread; the listener and both dispatches run in the background.
        MRGSThreadUtil.invokeInBackground(new AdRevenueTask(this, monetizationNetwork, mediationNetwork, currencyCode, revenue, eventParams));
    }

    public void trackEvent(@NonNull MRGSTrackerEvent event) {
        MRGSLog.vp(TAG + " trackEvent: " + event);

        // Guards against null despite the annotation; the endpoint check also runs on the caller's
        // thread, and only sendEvent moves to the background.
        if (event == null) {
            MRGSLog.d(TAG + " trackEvent, failed: event cannot be null");
            return;
        }

        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.d(TAG + " trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        MRGSThreadUtil.invokeInBackground(() -> sendEvent(event));
    }

    public void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> params) {
        MRGSLog.d(TAG + " trackEvent: " + eventName);

        // Params are copied on the caller's thread so later changes to the caller's map cannot
        // affect the queued event; the endpoint is resolved here too, from the copy.
        Map<String, Object> paramsCopy = params != null ? new HashMap<>(params) : null;
        String endpoint = getEndpoint(eventName, paramsCopy);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
            return;
        }

        MRGSThreadUtil.invokeInBackground(() -> sendCustomEvent(endpoint, eventName, paramsCopy));
    }

    public void trackProfile(@NonNull MRGSTrackerProfile profile) {
        MRGSLog.d(TAG + " trackProfile: " + profile);

        Preconditions.checkNotNull(profile, "profile cannot be null");

        profile.setUpdateTime(MRGS.timeUnix());
        MRGSThreadUtil.invokeInBackground(() -> recordProfile(profile));
    }

    public void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        MRGSLog.d(TAG + " trackUserProfile: " + profile);

        if (profile == null) {
            MRGSLog.d(TAG + " trackUserProfile, failed: profile cannot be null");
            return;
        }

        // A user profile needs the current MRGSUsers id; without one it is dropped, otherwise the
        // id and update time are written into the caller's profile before recording.
        String userId = MRGSUsers.getInstance().getCurrentUserId();

        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.d(TAG + " trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }

        profile.setUserId(userId);
        profile.setUpdateTime(MRGS.timeUnix());
        MRGSThreadUtil.invokeInBackground(() -> recordUserProfile(profile));
    }

}
