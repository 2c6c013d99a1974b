/*
 * Keeps the current MRGSConfig and refreshes it from the server. updateConfig sends the request; a
 * successful transfer result reaches uploadFinished, which parses the response object into a
 * config. setConfig then stores it, writes an encoded copy to the app's files and tells the
 * listeners. getLatestConfig falls back to ConfigStorage when nothing is held in memory, and
 * errors go only to the log.
 */
package games.my.mrgs.internal.config;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storage.ConfigStorage;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RemoteConfigImpl extends MRGSRemoteConfig
        implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Nullable
    private MRGSConfig config = null;

    private final ConfigStorage storage = new ConfigStorage();

    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Sent with every config request; stays false until setMobTrackingEnabled is called.
     */
    private boolean isMobTrackingEnabled = false;

    private void notifyUpdate() {
        if (config == null) {
            return;
        }
        // Iterates over a snapshot, so listeners that add or remove themselves during
        // onConfigUpdated do not change the current round.
        ArrayList<OnUpdateConfigListener> listeners = new ArrayList<>(this.listeners);
        for (OnUpdateConfigListener l : listeners) {
            l.onConfigUpdated(config);
        }
    }

    private void saveConfig() {
        final MRGSConfig config = this.config;
        if (config == null) {
            return;
        }
        // File writes are serialized on the storage object, which is a separate lock from the one
        // setConfig takes on this.
        synchronized (storage) {
            String fileName = MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini";
            String appId = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
            // The original JSON is encoded with a key taken from MRGSDefine and stored as Base64
            // text; both getBytes calls use the platform default charset.
            byte[] encoded = MRGS.encode(config.getOriginalJson().getBytes(), appId.getBytes());
            String updateString = Base64.encodeToString(encoded, Base64.DEFAULT);
            MRGSFileManager.writeFile(updateString.getBytes(), fileName);
        }
    }

    private void setConfig(@NonNull MRGSConfig config) {
        // Holding the lock makes store, save and notify one step, so a concurrent getLatestConfig
        // cannot load from storage in between; as a result, listeners run while this lock is held.
        synchronized (this) {
            this.config = config;
            saveConfig();
            notifyUpdate();
        }
    }

    @Override
    public void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    @Override
    @Nullable
    public MRGSConfig getConfig() {
        return config;
    }

    @Nullable
    @Override
    public MRGSConfig getLatestConfig() {
        MRGSConfig config = this.config;
        if (config == null) {
            synchronized (this) {
                config = this.config;
                if (config == null) {
                    // Storage is read only while the field is null. A non-null result is cached so
                    // later calls skip the read, but a null result leaves the field null and the
                    // next call tries again.
                    config = storage.read();
                    this.config = config;
                }
            }
        }
        return config;
    }

    @Override
    public boolean hasConfig() {
        return config != null;
    }

    @Override
    public boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener) {
        return listeners.remove(listener);
    }

    public void setMobTrackingEnabled(boolean mobTrackingEnabled) {
        isMobTrackingEnabled = mobTrackingEnabled;
    }

    @Override
    public void updateConfig() {
        TransferManager.serviceApi().config(isMobTrackingEnabled);
    }

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap info) {
        MRGSLog.vp(MRGSRemoteConfig.TAG + " update config, failed: " + error);
    }

    @Override
    public void uploadFinished(String responseBody, MRGSMap info) {
        MRGSMap map = MRGSJson.mapWithString(responseBody);
        // A body that does not parse, or that has no action, is ignored silently; a missing or
        // empty response is reported as a failure.
        if (map == null || map.valueForKey("action") == null) {
            return;
        }
        if (!map.containsKey("response")) {
            uploadFailed(null, "response is null", info);
            return;
        }
        MRGSMap responseMap = (MRGSMap) map.get("response");
        if (responseMap == null || responseMap.isEmpty()) {
            uploadFailed(null, "response is null", info);
            return;
        }
        try {
            final MRGSConfig config = MRGSConfig.from(new JSONObject(responseMap.asJsonString()));
            setConfig(config);
            MRGSLog.vp(MRGSRemoteConfig.TAG + " update config, successful: " + config.getOriginalJson());
        } catch (JSONException e) {
            uploadFailed(null, e.getMessage(), info);
        }
    }
}
