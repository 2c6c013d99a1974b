/*
 * HashMap with String keys, used as the general container for request bodies and stored data, with
 * chaining setters and a conversion to JSON text. asJsonString walks nested maps and collections
 * recursively into org.json objects and arrays.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * String keyed map of the SDK's requests and stored data.
 */
public class MRGSMap extends HashMap<String, Object> {

    public MRGSMap() {
    }

    public MRGSMap(@NonNull String key, @Nullable Object value) {
        put(key, value);
    }

    /**
     * addObject and setObject both overwrite an existing key and return this, so calls can be
     * chained.
     */
    public MRGSMap addObject(@NonNull String key, @Nullable Object value) {
        put(key, value);
        return this;
    }

    public MRGSMap setObject(@NonNull String key, @Nullable Object value) {
        put(key, value);
        return this;
    }

    @Nullable
    public Object valueForKey(@NonNull String key) {
        return get(key);
    }

    @Nullable
    public Object get(@NonNull String key, @Nullable Object defaultValue) {
        // A key mapped to null also yields the default, since get gives null both for that and for
        // a missing key.
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    @NonNull
    public String asJsonString() {
        return toJson(this).toString();
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys are turned into text and values converted recursively, so nested maps
                    // and lists keep their shape.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (org.json.JSONException e) {
                    // org.json rejects values such as NaN or infinite doubles; that entry is
                    // logged and left out while the rest is still converted.
                    MRGSLog.error("MRGSMap: skipped " + entry.getKey() + ": " + e.getMessage());
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // null becomes JSONObject.NULL so it prints as null, e.g. {"a":[1,null]}; other values are
        // passed to org.json unchanged.
        return value == null ? JSONObject.NULL : value;
    }
}
