/*
 * Declares the remote-config contract and hands out its single implementation. getInstance creates
 * that implementation on the first call under a class lock. Callers then register
 * OnUpdateConfigListener, call updateConfig and read getConfig or getLatestConfig.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The remote config of the app, asked from the server at the SDK's start. getInstance gives the
 * one RemoteConfigImpl, which MRGServiceImpl registers for the config reply's action.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class MRGSRemoteConfig {

    public static final String TAG = "MRGSRemoteConfig";

    @Nullable
    private static volatile MRGSRemoteConfig instance;

    @NonNull
    public static MRGSRemoteConfig getInstance() {
        // Reads the volatile field once into a local, so once the instance exists the call costs
        // one volatile read and takes no lock.
        MRGSRemoteConfig localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSRemoteConfig.class) {
                // Reads again under the lock, because another thread may have created the instance
                // between the first check and taking the lock; without this, two instances could
                // be made.
                localInstance = instance;
                if (localInstance == null) {
                    // Construction finishes before the volatile write, so threads that skip the
                    // lock only ever see a fully built object.
                    instance = localInstance = new RemoteConfigImpl();
                }
            }
        }
        return localInstance;
    }

    /**
     * Hears every config that a server reply sets.
     */
    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }

    public abstract void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener);

    public abstract boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener);

    /**
     * The config of this process, or null until one was received or read back from storage.
     */
    @Nullable
    public abstract MRGSConfig getConfig();

    /**
     * The config of this process, else the one the last run saved, else null.
     */
    @Nullable
    public abstract MRGSConfig getLatestConfig();

    public abstract boolean hasConfig();

    /**
     * Asks the server for the config; the reply reaches the listeners.
     */
    public abstract void updateConfig();
}
