/*
 * Turns org.json trees into plain Java collections. mapWithString and toHashMap both feed a root
 * object into fill, which walks its keys and passes each value through convert. convert recurses
 * into nested objects and arrays and carries the mrgsMaps flag down, so nested maps have the same
 * class as the root.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * JSON to the SDK's maps: objects become MRGSMap (or HashMap), arrays ArrayList, JSON null null.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * @return the JSON object as an MRGSMap, or null when the text is not a JSON object
     */
    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            MRGSMap map = new MRGSMap();
            fill(map, new JSONObject(json), true);
            return map;
        } catch (JSONException e) {
            // Malformed text, or a root that is not an object such as an array, gives null instead
            // of an exception.
            return null;
        }
    }

    @NonNull
    public static HashMap<String, Object> toHashMap(@NonNull JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        fill(map, json, false);
        return map;
    }

    private static void fill(HashMap<String, Object> map, JSONObject json, boolean mrgsMaps) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt does not throw for a key taken from keys(), so fill needs no JSONException
            // handling.
            map.put(key, convert(json.opt(key), mrgsMaps));
        }
    }

    private static Object convert(Object value, boolean mrgsMaps) {
        if (value instanceof JSONObject) {
            // MRGSMap is assignable to HashMap here, so both kinds of map are filled by the same
            // fill.
            HashMap<String, Object> map = mrgsMaps ? new MRGSMap() : new HashMap<>();
            fill(map, (JSONObject) value, mrgsMaps);
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Elements keep their order; e.g. [1, {"a": 2}] becomes [1, {a=2}], with the inner map
            // of the root's class.
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i), mrgsMaps));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, so a key holding JSON null stays in the map with a
        // null value; numbers, strings and booleans pass through as org.json returns them.
        return value == JSONObject.NULL ? null : value;
    }
}
