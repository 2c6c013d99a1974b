/*
 * Static accessors over one private preferences file reached through the SDK's app context. Every
 * method tolerates a missing context: saveUdid then does nothing and getUdid returns null.
 * getDeviceUuid still returns a fresh random UUID without storing it, so with no context each call
 * gives a different id.
 */
package openudid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;

import java.util.UUID;

/**
 * The app's own OpenUDID, kept in the prefs "open_udid_cache" under "openUdid", which
 * MRGSOpenUDIDService gives to other apps; and the random id that stands for the device id where
 * the Android id may not be used.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class OpenUdidCache {
    private static final String PREFS_NAME = "open_udid_cache";
    private static final String KEY_OPEN_UDID = "openUdid";
    private static final String KEY_DEVICE_UUID = "deviceUuid";

    @Nullable
    private static SharedPreferences getPreferences() {
        Context context = MRGService.getAppContext();
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    public static void saveUdid(@NonNull String udid) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so a getUdid right after sees the value.
            preferences.edit().putString(KEY_OPEN_UDID, udid).apply();
        }
    }

    @Nullable
    public static String getUdid() {
        SharedPreferences preferences = getPreferences();
        // Returns null until saveUdid has stored a value.
        return preferences != null ? preferences.getString(KEY_OPEN_UDID, null) : null;
    }

    /**
     * A random UUID made on the first call and kept for the install.
     */
    @NonNull
    public static synchronized String getDeviceUuid() {
        SharedPreferences preferences = getPreferences();
        String uuid = preferences != null ? preferences.getString(KEY_DEVICE_UUID, null) : null;
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            if (preferences != null) {
                preferences.edit().putString(KEY_DEVICE_UUID, uuid).apply();
            }
        }
        return uuid;
    }

    private OpenUdidCache() {
    }
}
