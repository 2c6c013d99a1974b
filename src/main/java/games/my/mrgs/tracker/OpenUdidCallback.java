/*
 * Callback the tracker hands to the OpenUDID lookup. It keeps an event body and the next step, and
 * on result writes deviceId and userId into that same JSONObject before passing it on. A JSON
 * error is only logged, and the body is still passed on.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the device's OpenUDID and the current user id to an event body, then hands the body on
 * to be queued.
 */
final class OpenUdidCallback implements MRGSDevice.CallbackOpenUDID {

    private static final String PARAM_DEVICE_ID = "deviceId";
    private static final String PARAM_USER_ID = "userId";

    @NonNull
    private final JSONObject json;
    @NonNull
    private final Consumer<JSONObject> next;

    OpenUdidCallback(@NonNull JSONObject json, @NonNull Consumer<JSONObject> next) {
        this.json = json;
        this.next = next;
    }

    @Override
    public void result(@Nullable String openUdid) {
        try {
            // putOpt skips absent ids; a user id the event already carries is replaced.
            json.putOpt(PARAM_DEVICE_ID, openUdid);
            // The user id is read when the result arrives, so it is whoever is current then, not
            // when the event was built.
            json.putOpt(PARAM_USER_ID, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null));
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker OpenUdidCallback, failed: " + e);
        }
        // Runs after the try block, so a failed put never stops the body from being passed on.
        next.accept(json);
    }
}
