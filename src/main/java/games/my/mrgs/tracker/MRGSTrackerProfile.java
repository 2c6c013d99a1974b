/*
 * Collects profile properties in a HashMap and renders them as one JSON object with the update
 * time added. The put methods drop null keys and values through TrackerUtils.putIfNotNull.
 * setUpdateTime is package-private, so only the tracker package sets it, and toJson writes
 * updateTime after the params.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of the player's profile, sent with MRGSTracker.trackProfile. The tracker stamps the
 * update time when the profile is tracked.
 */
public class MRGSTrackerProfile {

    private static final String PARAM_UPDATE_TIME = "updateTime";

    private final Map<String, Object> params = new HashMap<>();
    /**
     * Stays 0 until setUpdateTime is called, and toJson writes that 0 as it is.
     */
    private int updateTime;

    /**
     * A null key or value is ignored; a value for an existing key replaces the old one.
     */
    public void putParam(String key, Object value) {
        TrackerUtils.putIfNotNull(key, value, params);
    }

    /**
     * A null map is ignored; entries are added one by one, so a null key or value is skipped
     * without stopping the rest.
     */
    public void putParams(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            TrackerUtils.putIfNotNull(entry.getKey(), entry.getValue(), this.params);
        }
    }

    void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            out.putOpt(entry.getKey(), entry.getValue());
        }
        // Written after the params, so a param named "updateTime" is replaced by this field's
        // value.
        out.put(PARAM_UPDATE_TIME, updateTime);
        return out;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{params=" + params + ", updateTime=" + updateTime + '}';
    }
}
