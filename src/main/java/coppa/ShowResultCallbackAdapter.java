/*
 * Adapts one two-argument result callback to the listener interface, which has separate success
 * and error methods.
 */
package coppa;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA.OnShowResultCallback;
import games.my.mrgs.coppa.MRGSCOPPA.OnShowResultListener;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

/**
 * Lets a showJaldaRixIfNeed callback sit among the listeners.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShowResultCallbackAdapter implements OnShowResultListener {
    @NonNull
    private final OnShowResultCallback callback;

    public ShowResultCallbackAdapter(@NonNull OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowResult(@NonNull MRGSCOPPAShowResult result) {
        // Success passes a null error, so the callback tells the cases apart by which argument is
        // non-null.
        callback.onResult(result, null);
    }

    @Override
    public void onShowError(@NonNull MRGSError error) {
        // An error passes a null result.
        callback.onResult(null, error);
    }
}
