/*
 * Loads the saved remote config from a file under the app's writable path by reversing its
 * encoding. The bytes are Base64-decoded, then passed through MRGS.decode with the app-id key
 * bytes, then parsed as JSON into MRGSConfig. Every failure ends in null.
 */
package storage;

import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;

/**
 * Reads back the config that RemoteConfigImpl.saveConfig wrote: Base64 of the config JSON encoded
 * with the same key. RemoteConfigImpl writes while holding this object's lock.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ConfigStorage {

    private static final String FILE_NAME = "mrgs.remote_config.ini";

    /**
     * Null when nothing was saved or the file cannot be read back.
     */
    @Nullable
    public MRGSConfig read() {
        // Locking this instance keeps the read from seeing a file half written by a writer that
        // holds the same lock.
        synchronized (this) {
            try {
                byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + FILE_NAME);
                // A missing or empty file means nothing was saved, which returns null without
                // logging.
                if (data == null || data.length == 0) {
                    return null;
                }
                String appId = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                // appId.getBytes() and new String(decoded) use the platform default charset, which
                // is UTF-8 on Android.
                byte[] decoded = MRGS.decode(Base64.decode(data, Base64.DEFAULT), appId.getBytes());
                return MRGSConfig.from(new JSONObject(new String(decoded)));
            } catch (Exception e) {
                MRGSLog.vp(MRGSRemoteConfig.TAG + " read saved config, failed: " + e);
                return null;
            }
        }
    }
}
