/*
 * An analytics event kept as a flat map from key to value, built through Builder, written out with
 * toJson and read back with fromJson. newEvent starts a builder keyed by either a metric code or a
 * numeric metric id, with value 1, level 0 and object id 0 as defaults. Setters and putOpt
 * overwrite or add entries, and build stamps the event time. newBuilder copies an existing event's
 * entries, including its earlier time, which the next build replaces.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** @noinspection WeakerAccess, unused*/
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MetricEvent {

    private static final String KEY_METRIC_ID = "metricId";
    private static final String KEY_METRIC_CODE = "metricCode";

    private static final String KEY_EVENT_TIME = "eventTime";

    private static final String KEY_VALUE = "value";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_OBJECT_ID = "objectId";

    private static final int DEFAULT_VALUE = 1;
    private static final int DEFAULT_LEVEL = 0;
    private static final int DEFAULT_OBJECT_ID = 0;

    /**
     * Holds every field of the event, including defaults and the time stamp; toJson writes the
     * entries as they are, so a key added with putOpt becomes a top-level JSON field.
     */
    @NonNull
    public final Map<String, Object> params;

    @NonNull
    public static Builder newEvent(@NonNull final String code) {
        return new Builder(code);
    }

    @NonNull
    public static Builder newEvent(final int metricId) {
        return new Builder(metricId);
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // putOpt skips null keys and values
            result.putOpt(key, value);
        }

        return result;
    }

    @NonNull
    public static MetricEvent fromJson(@NonNull final JSONObject json) throws JSONException {
        return new MetricEvent(json);
    }

    /**
     * Copies each key whose value JSONObject.opt returns as non-null; nested objects and arrays
     * are kept as JSON types rather than converted.
     */
    private MetricEvent(@NonNull final JSONObject json) throws JSONException {
        params = new HashMap<>();

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = json.opt(key);
            if (key == null || obj == null) continue;
            params.put(key, obj);
        }
    }

    private MetricEvent(@NonNull final Builder builder) {
        // The event keeps the builder's own map rather than a copy, so further setter calls on the
        // same builder also change events it has already built.
        params = builder.params;
    }

    public static class Builder {

        @NonNull
        private final Map<String, Object> params = new HashMap<>();

        /**
         * Only the code and id constructors call this, so defaults are filled in for new events,
         * while the copy constructor keeps the source event's values instead.
         */
        private Builder() {
            params.put(KEY_VALUE, DEFAULT_VALUE);
            params.put(KEY_LEVEL, DEFAULT_LEVEL);
            params.put(KEY_OBJECT_ID, DEFAULT_OBJECT_ID);
        }

        private Builder(@NonNull final String code) {
            this();

            // A builder started from a code has no metricId entry, and one started from an id has
            // no metricCode entry.
            params.put(KEY_METRIC_CODE, code);
        }

        private Builder(final int metricId) {
            this();

            params.put(KEY_METRIC_ID, metricId);
        }

        private Builder(@NonNull final MetricEvent event) {
            params.putAll(event.params);
        }

        @NonNull
        public Builder setValue(final int value) {
            params.put(KEY_VALUE, value);
            return this;
        }

        @NonNull
        public Builder setLevel(final int level) {
            params.put(KEY_LEVEL, level);
            return this;
        }

        @NonNull
        public Builder setObjectId(final int objectId) {
            params.put(KEY_OBJECT_ID, objectId);
            return this;
        }

        @NonNull
        public Builder putOpt(@Nullable final String key, @Nullable final Object value) {
            // Null keys or values are dropped rather than stored, so the map never holds null.
            if (key != null && value != null) params.put(key, value);
            return this;
        }

        @NonNull
        public MetricEvent build() {
            // Overwrites any earlier eventTime, so building again, or rebuilding through
            // newBuilder, records the current time.
            params.put(KEY_EVENT_TIME, MRGS.timeUnix());
            return new MetricEvent(this);
        }
    }
}
