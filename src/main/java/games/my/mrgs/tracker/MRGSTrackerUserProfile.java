/*
 * Profile that also carries a user id, which only the tracker package sets and which is appended
 * to the parent's JSON.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of the current MRGSUsers user, sent with MRGSTracker.trackUserProfile. The tracker
 * sets the user id when the profile is tracked.
 */
public class MRGSTrackerUserProfile extends MRGSTrackerProfile {

    private static final String PARAM_USER_ID = "userId";

    private String userId;

    void setUserId(String userId) {
        this.userId = userId;
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        // putOpt leaves userId out while it is null; once it is set, it replaces any param that
        // was also named "userId".
        return super.toJson().putOpt(PARAM_USER_ID, userId);
    }
}
