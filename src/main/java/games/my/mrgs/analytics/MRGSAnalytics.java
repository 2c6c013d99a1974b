/*
 * Public face of the game's analytics: a lazily built AnalyticsImpl singleton that sends events
 * and exposes its AppsFlyer part.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * Analytics of the game: events and purchases go to AppsFlyer. MRGService starts it with the
 * game's {@link MRGSAppsFlyerParams}.
 */
public abstract class MRGSAnalytics {

    /**
     * The holder class defers building AnalyticsImpl until getInstance first runs, and class
     * initialization makes that one-time build thread-safe.
     */
    private static final class Holder {
        private static final MRGSAnalytics INSTANCE = new AnalyticsImpl();
    }

    @NonNull
    public static MRGSAnalytics getInstance() {
        return Holder.INSTANCE;
    }

    @NonNull
    public abstract MRGSAppsFlyer getAppsFlyer();

    /**
     * Sends the game's event with its values to AppsFlyer.
     */
    public abstract void sendEvent(@NonNull String name, @Nullable Map<String, Object> values);
}
