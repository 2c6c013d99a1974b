/*
 * Immutable carrier of the AppsFlyer dev key.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

/**
 * AppsFlyer settings of the game, given to MRGService at start.
 */
public final class MRGSAppsFlyerParams {
    @NonNull
    private final String devKey;

    /**
     * @param devKey the app's dev key from the AppsFlyer dashboard
     */
    public MRGSAppsFlyerParams(@NonNull String devKey) {
        // No check here: an empty key is rejected later, by AppsFlyerTracker.initialize.
        this.devKey = devKey;
    }

    @NonNull
    public String getDevKey() {
        return devKey;
    }
}
