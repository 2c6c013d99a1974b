/*
 * Static helpers that read MRGSMap values with a fallback and put only non-null values into maps.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MapUtils {

    public static <T> T get(@NonNull MRGSMap map, @NonNull String key, T defaultValue) {
        try {
            final T result = (T) map.valueForKey(key);
            // A null value, or any throwable from the lookup, yields defaultValue.
            return result == null ? defaultValue : result;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public static <T> T putOpt(@NonNull Map<String, T> map, @NonNull String key, @Nullable T value) {
        // Returns the previous value from put, or null when the value was null and nothing was
        // stored.
        return value != null
                ? map.put(key, value)
                : null;
    }

    private MapUtils() {
    }

}
