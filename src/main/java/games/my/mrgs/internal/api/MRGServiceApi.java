/*
 * Fire-and-forget calls to the service: each method builds a body from the given objects and
 * returns without a result, so callers learn the outcome only through the transfer delegate.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.metrics.MetricEvent;

import java.util.List;

import org.json.JSONObject;

/**
 * The service API calls. Each one queues a request in TransferManager; replies come back through
 * the transfer delegate.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGServiceApi {
    void config(boolean isMobTrackingEnabled);

    void metrics(@NonNull List<MetricEvent> events);

    /**
     * endpoint is the path the events are posted to, under the app's service endpoint.
     */
    void events(@NonNull String endpoint, @NonNull List<JSONObject> events);

    /**
     * Both purchase calls take the same nullable ids after the purchase itself.
     */
    void customPurchaseEvent(@NonNull MRGSRevenue revenue, @Nullable String userId, @Nullable String openUdid,
                             @Nullable String country, @Nullable String advertisingId,
                             @Nullable String vendorId, @Nullable String appsFlyerId);

    void historyPurchaseEvent(@NonNull InAppHistoryPurchase purchase, @Nullable String userId, @Nullable String openUdid,
                              @Nullable String country, @Nullable String advertisingId,
                              @Nullable String vendorId, @Nullable String appsFlyerId);
}
