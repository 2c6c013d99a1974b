/*
 * Abstract view of the game's application, with one shared implementation created lazily on the
 * first getInstance through the nested holder class. It exposes the app credentials, package and
 * version facts, a dictionary of them, the install time, update marking and sharing with an
 * optional result callback.
 */
package games.my.mrgs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;

/**
 * The game's application as the SDK sees it: its ids, package facts, and sharing.
 */
public abstract class MRGSApplication {

    private static final class Holder {
        /**
         * The JVM initializes Holder only when getInstance first reads it, and only once under its
         * class-init lock, so no explicit synchronization is needed.
         */
        static final MRGSApplicationImpl INSTANCE = new MRGSApplicationImpl();
    }

    /**
     * The single {@link MRGSApplicationImpl} of the process.
     */
    @NonNull
    public static MRGSApplication getInstance() {
        return Holder.INSTANCE;
    }

    public abstract String getAppId();

    @NonNull
    public abstract String getAppSecret();

    @Nullable
    public abstract String getPackageName();

    @Nullable
    public abstract String getApplicationVersion();

    @Nullable
    public abstract String getApplicationBuild();

    @NonNull
    public abstract String getApplicationBundleName();

    public abstract int getLauncherIconId(@NonNull Context context);

    @NonNull
    public abstract MRGSMap getDictionary();

    /**
     * Milliseconds of the first registration of the app, or -1 when it is not registered yet.
     */
    public abstract long getInstallTime();

    /**
     * Marks the app as updated at the given date; the date goes out with the session requests.
     */
    public abstract void markAsUpdated(Date date);

    public abstract void share(@NonNull Context context, @NonNull MRGSShareOptions shareOptions);

    /**
     * The callback may be null when the caller does not need the outcome.
     */
    public abstract void share(@NonNull Context context,
                               @NonNull MRGSShareOptions shareOptions,
                               @Nullable BiConsumer<MRGSShareResult, MRGSError> callback);
}
