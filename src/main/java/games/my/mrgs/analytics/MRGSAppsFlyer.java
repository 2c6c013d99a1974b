package games.my.mrgs.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The AppsFlyer part of {@link MRGSAnalytics}.
 */
public abstract class MRGSAppsFlyer {

    /**
     * Sends an event to AppsFlyer; ignored until AppsFlyer was initialized.
     */
    public abstract void sendEvent(@NonNull String name, @Nullable Map<String, Object> values);

    /**
     * AppsFlyer's id of this install, or null until AppsFlyer was initialized.
     */
    @Nullable
    public abstract String getAppsFlyerId();
}
