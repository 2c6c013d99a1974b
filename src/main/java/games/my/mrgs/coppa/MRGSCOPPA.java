/*
 * Public entry to the COPPA flow: getInstance lazily builds the single CoppaIml, setUp gives it
 * the app id and secret, and showJaldaRixIfNeed decides from an Activity whether the dialog
 * appears, reporting through the listener and then the optional callback.
 */
package games.my.mrgs.coppa;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * COPPA: asks a child's birthday and a parent's email, and waits until the parent accepts. Call
 * setUp first, then showJaldaRixIfNeed from an Activity; MRGService must be started.
 */
public abstract class MRGSCOPPA {
    public static final String TAG = "MRGSCOPPA";

    /**
     * Volatile so the double-checked locking below publishes a fully built instance to other
     * threads.
     */
    @Nullable
    private static volatile MRGSCOPPA instance;

    @NonNull
    public static MRGSCOPPA getInstance() {
        if (instance == null) {
            synchronized (MRGSCOPPA.class) {
                // The second null check under the lock stops two threads from both creating an
                // instance.
                if (instance == null) {
                    instance = new CoppaIml();
                }
            }
        }
        return instance;
    }

    @NonNull
    public abstract MRGSCOPPAParameters getParameters();

    /**
     * The listener told of every outcome, before the callback of the call.
     */
    public abstract void setOnShowResultListener(@Nullable OnShowResultListener listener);

    public abstract void setUp(@NonNull String appId, @NonNull String appSecret);

    public abstract void showJaldaRixIfNeed(@NonNull Activity activity);

    public abstract void showJaldaRixIfNeed(@NonNull Activity activity, @Nullable OnShowResultCallback callback);

    /**
     * Long-lived listener with separate success and error methods, unlike the per-call callback.
     */
    public interface OnShowResultListener {
        void onShowResult(@NonNull MRGSCOPPAShowResult result);

        void onShowError(@NonNull MRGSError error);
    }

    /**
     * Gets either a result or an error, the other is null.
     */
    public interface OnShowResultCallback {
        void onResult(@Nullable MRGSCOPPAShowResult result, @Nullable MRGSError error);
    }
}
