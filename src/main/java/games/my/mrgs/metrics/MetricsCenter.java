/*
 * Queues metric events as a JSON array in shared preferences and uploads them in batches through
 * the service API. addEvent works on one background thread: it asks MRGSDevice for the open UDID,
 * and the completion appends the event it receives to the stored array, updates a stored count and
 * then calls flushIfNeed. flushIfNeed sends once five events are stored or enough time has passed
 * since the last send, and flush reads, clears and uploads the whole array. Every read or write of
 * the stored array synchronizes on the storage object. Purchase events skip the queue and go to
 * the service API once the open UDID arrives.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.Consumer;

import storage.EventStorage;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MetricsCenter {

    /**
     * Batch size and time limit used by flushIfNeed; the time limit works out to 300 and is
     * compared against MRGS.timeUnix() values.
     */
    private static final int MAX_SIZE_TO_SENDING = 5;
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);

    /**
     * Volatile so that the double-checked getInstance hands other threads a fully constructed
     * instance.
     */
    private static volatile MetricsCenter instance;

    private final EventStorage storage;
    private final Executor executor;

    @NonNull
    public static MetricsCenter getInstance() {
        MetricsCenter localInstance = instance;
        if (localInstance == null) {
            synchronized (MetricsCenter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MetricsCenter(MRGService.getAppContext());
                }
            }
        }
        return localInstance;
    }

    /**
     * Starts at 0, so the time check in flushIfNeed passes on its first call for any current
     * timestamp of at least 300.
     */
    private volatile long lastSentTime = 0L;

    public MetricsCenter(@NonNull Context context) {
        // A single thread makes queued addEvent requests start one at a time, in call order.
        this.executor = Executors.newSingleThreadExecutor();
        this.storage = new EventStorage(context);
    }

    public void addEvent(@NonNull MetricEvent metricEvent) {
        executor.execute(() -> {
            final Consumer<MetricEvent> completion = stampedEvent -> {
                // The read-modify-write of the stored array runs under the storage lock, so a
                // concurrent flush cannot clear the array between this read and this write. Stored
                // text that fails to parse is replaced by an empty array, which drops the events
                // it held.
                synchronized (storage) {
                    String storedJson = storage.context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE)
                            .getString("events", "[]");
                    JSONArray array;
                    try {
                        array = new JSONArray(storedJson);
                    } catch (JSONException e) {
                        array = new JSONArray();
                    }
                    try {
                        array.put(stampedEvent.toJson());
                        // count mirrors the array length so that flushIfNeed can check the batch
                        // size without parsing the array; apply updates the in-memory preferences
                        // at once and writes to disk in the background.
                        storage.context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE).edit()
                                .putString("events", array.toString()).putInt("count", array.length()).apply();
                    } catch (JSONException e) {
                        MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
                    }
                }
                // Checked after every stored event, so the fifth queued event triggers an upload.
                flushIfNeed();
            };

            // Storing waits until EventOpenUdidCallback invokes the completion with an event, not
            // until this lambda returns.
            MRGSDevice.getInstance().getOpenUDID(new EventOpenUdidCallback(metricEvent, completion));
        });
    }

    public void addPurchaseEvent(@NonNull MRGSRevenue revenue) throws IllegalStateException {
        MRGServiceApi serviceApi = TransferManager.serviceApi();
        // Throws before any identifier is read, so nothing is sent.
        if (serviceApi == null) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }

        // Identifiers are captured now on the caller's thread, and only the open UDID is waited
        // for; with no current user, the user id is sent as an empty string.
        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        String country = MRGSDevice.getInstance().getCountry();
        String advertisingId = DeviceUtils.getAdvertisingId();
        String vendorId = DeviceUtils.getVendorId();
        String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();

        MRGSDevice.getInstance().getOpenUDID(openUdid -> serviceApi.customPurchaseEvent(
                revenue,
                userId,
                openUdid,
                country,
                advertisingId,
                vendorId,
                appsFlyerId
        ));
    }

    public void addHistoryPurchaseEvent(@NonNull InAppHistoryPurchase purchase) throws IllegalStateException {
        MRGServiceApi serviceApi = TransferManager.serviceApi();
        if (serviceApi == null) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }

        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        String country = MRGSDevice.getInstance().getCountry();
        String advertisingId = DeviceUtils.getAdvertisingId();
        String vendorId = DeviceUtils.getVendorId();
        String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();

        // Same flow as addPurchaseEvent, but it ends in historyPurchaseEvent.
        MRGSDevice.getInstance().getOpenUDID(openUdid -> serviceApi.historyPurchaseEvent(
                purchase,
                userId,
                openUdid,
                country,
                advertisingId,
                vendorId,
                appsFlyerId
        ));
    }

    public void flush() {
        // Without an initialized service nothing is read or cleared, so events stay stored for a
        // later flush.
        if (!MRGService.getInstance().isInitialized()) return;
        // The send time is recorded before reading, even when nothing is stored, so the time limit
        // restarts on every flush.
        lastSentTime = MRGS.timeUnix();
        ArrayList<MetricEvent> list;
        // read all stored events and clear the storage
        synchronized (storage) {
            list = new ArrayList<>();
            String storedJson = storage.context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE)
                    .getString("events", "[]");
            JSONArray array;
            try {
                array = new JSONArray(storedJson);
            } catch (JSONException e) {
                array = new JSONArray();
            }
            // Entries that are not JSON objects are logged and skipped, and the rest are still
            // sent.
            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(MetricEvent.fromJson(array.getJSONObject(i)));
                } catch (JSONException e) {
                    MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + e);
                }
            }
            // Cleared inside the same lock as the read, so an event appended by addEvent ends up
            // either in this batch or in the emptied store, and is never lost between the two.
            // Writing null removes the events key, so the next read falls back to the empty array
            // default.
            storage.context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE).edit()
                    .putString("events", null).putInt("count", 0).apply();
        }
        if (list.size() > 0) {
            // The upload runs outside the storage lock, after the events have already been removed
            // from storage.
            TransferManager.serviceApi().metrics(list);
        }
    }

    public synchronized void flushIfNeed() {
        int currentSize;
        synchronized (storage) {
            currentSize = storage.context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE).getInt("count", 0);
        }
        long now = MRGS.timeUnix();
        // Example: with a count of 5, a flush happens at once; with a count of 2, it happens only
        // when now is at least lastSentTime plus 300.
        if (currentSize >= MAX_SIZE_TO_SENDING || now >= lastSentTime + MAX_TIME_TO_SENDING) flush();
    }
}
