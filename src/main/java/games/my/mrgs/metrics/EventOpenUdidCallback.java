/*
 * OpenUDID callback in the metrics pipeline. It holds one MetricEvent and the next step; when the
 * id arrives it writes that id and the current user id into event.params and passes the same event
 * on. The user id is read when the result arrives, not when the callback was made.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Stamps a metric event with the device's OpenUDID and the current user id, then hands it on.
 */
final class EventOpenUdidCallback implements MRGSDevice.CallbackOpenUDID {

    private static final String KEY_OPEN_UDID = "openUdid";
    private static final String KEY_USER_ID = "userId";

    @NonNull
    private final MetricEvent event;
    @NonNull
    private final Consumer<MetricEvent> next;

    EventOpenUdidCallback(@NonNull MetricEvent event, @NonNull Consumer<MetricEvent> next) {
        this.event = event;
        this.next = next;
    }

    @Override
    public void result(@Nullable String openUdid) {
        // Absent ids are left out rather than sent as null.
        if (openUdid != null) {
            event.params.put(KEY_OPEN_UDID, openUdid);
        }
        // orElse(null) turns an empty optional into null, so the one check below covers both
        // cases.
        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null);
        if (userId != null) {
            event.params.put(KEY_USER_ID, userId);
        }
        // Runs even when both ids are absent, so the event is always passed on.
        next.accept(event);
    }
}
