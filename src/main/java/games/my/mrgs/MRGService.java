/*
 * Public entry point of the SDK: its static calls forward to MRGServiceImpl, which holds the
 * running service and the app context. The game starts it once through service, then uses
 * getInstance to read state such as initialization and server time and to forward its Activity
 * results.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Entry point of the SDK: the game calls {@link #service} once, with its context, app id, secret and params.
 */
public abstract class MRGService {

    /**
     * Arguments pass to init unchanged; no check happens here.
     */
    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String secret,
                               @NonNull MRGServiceParams params) {
        MRGServiceImpl.getInstance().init(context, appId, secret, params);
    }

    /**
     * Same object that service initializes, so it can be fetched before start; isInitialized tells
     * whether init ran.
     */
    @NonNull
    public static MRGService getInstance() {
        return MRGServiceImpl.getInstance();
    }

    /**
     * May be null, so callers must check.
     */
    @Nullable
    public static Context getAppContext() {
        return MRGServiceImpl.getAppContext();
    }

    public abstract boolean isInitialized();

    public abstract boolean isTestDevice();

    public abstract boolean isCrashReportEnabled();

    /**
     * Checks the SDK's integration (debuggable builds only; otherwise DISABLED) and passes the report to the callback.
     */
    public abstract void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> callback);

    /**
     * @return the server's clock in unix seconds, taken from the server's replies, or 0 while no reply has told it.
     */
    public abstract long getServerTime();

    /**
     * The game's Activity forwards its onActivityResult here (the Google account chooser answers through it).
     */
    public abstract void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data);
}
