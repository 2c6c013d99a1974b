/*
 * Parses a JSON object into a segments switch and a list of revenue segments, each built by the
 * nested Segment class from one array element. Elements that fail to parse are logged and skipped,
 * so the list keeps only the segments that parsed, in array order.
 */
package games.my.mrgs.internal.config;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class IronSourceConfig {
    private static final String J_SEGMENTS_ENABLED = "segmentsEnabled";
    private static final String J_SEGMENTS = "segments";

    private final boolean isSegmentEnabled;
    private final List<Segment> segments = new ArrayList<>();

    private IronSourceConfig(@NonNull JSONObject src) {
        // True only for the integer 1; a missing key or any other value gives false.
        isSegmentEnabled = src.optInt(J_SEGMENTS_ENABLED) == 1;

        JSONArray jsonSegments = src.optJSONArray(J_SEGMENTS);
        if (jsonSegments != null) {
            for (int i = 0; i < jsonSegments.length(); i++) {
                try {
                    // For a non-object element, optJSONObject returns null and the Segment
                    // constructor throws, so the catch drops just that element.
                    segments.add(new Segment(jsonSegments.optJSONObject(i)));
                } catch (Exception e) {
                    Log.d("MRGService", "Couldn't parse segment, cause: " + e);
                }
            }
        }
    }

    @NonNull
    public static IronSourceConfig from(@NonNull JSONObject src) {
        return new IronSourceConfig(src);
    }

    @NonNull
    public List<Segment> getSegments() {
        // Returns the internal list itself, not a copy.
        return segments;
    }

    public boolean isSegmentEnabled() {
        return isSegmentEnabled;
    }

    @NonNull
    @Override
    public String toString() {
        return "IronSourceConfig{" +
                "isSegmentEnabled=" + isSegmentEnabled +
                ", segments=" + segments +
                '}';
    }

    public static class Segment {
        private final static String J_NAME = "name";
        private final static String J_MIN_REVENUE = "minRevenue";
        private final static String J_MAX_REVENUE = "maxRevenue";

        public final String name;
        public final double minRevenue;
        public final double maxRevenue;

        public Segment(@NonNull JSONObject src) {
            name = src.optString(J_NAME);
            // A missing minRevenue becomes NaN, while a missing maxRevenue becomes
            // Double.MAX_VALUE, which leaves the range open above; for {"name":"a","minRevenue":5}
            // the segment spans 5 to Double.MAX_VALUE.
            minRevenue = src.optDouble(J_MIN_REVENUE);
            maxRevenue = src.optDouble(J_MAX_REVENUE, Double.MAX_VALUE);
        }

        @NonNull
        @Override
        public String toString() {
            return "Segment{" +
                    "name='" + name + '\'' +
                    ", minRevenue=" + minRevenue +
                    ", maxRevenue=" + maxRevenue +
                    '}';
        }
    }
}
