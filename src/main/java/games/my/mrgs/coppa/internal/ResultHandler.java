/*
 * Fans one show request's outcome out to a fixed copy of the listeners: the static send helpers
 * pack a Reason name or an error code and text into a Bundle, and onReceiveResult unpacks it into
 * a new result or MRGSError for each listener.
 */
package games.my.mrgs.coppa.internal;

import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA.OnShowResultListener;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.MRGSCOPPAShowResult.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries one showJaldaRixIfNeed call's listeners to the dialog (it is Parcelable, so it fits in
 * the fragment's arguments) and tells them the outcome in order, on the sender's thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ResultHandler extends ResultReceiver {
    /**
     * Result codes that tell onReceiveResult which Bundle keys to read.
     */
    private static final int CODE_RESULT = 0;
    private static final int CODE_ERROR = 1;
    private static final String KEY_REASON = "reason";
    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_ERROR_TEXT = "error_text";

    @NonNull
    private final List<OnShowResultListener> listeners;

    public ResultHandler(@NonNull List<OnShowResultListener> listeners) {
        // No Handler is given, so send runs onReceiveResult at once on the calling thread instead
        // of posting it.
        super(null);
        // Copied so that later changes to the caller's list do not change who hears this request.
        this.listeners = new ArrayList<>(listeners);
    }

    public static void sendError(@NonNull ResultHandler handler, @NonNull MRGSError error) {
        Bundle data = new Bundle();
        data.putInt(KEY_ERROR_CODE, error.getErrorCode());
        data.putString(KEY_ERROR_TEXT, error.getErrorText());
        handler.send(CODE_ERROR, data);
    }

    public static void sendResult(@NonNull ResultHandler handler, @NonNull Reason reason) {
        Bundle data = new Bundle();
        data.putString(KEY_REASON, reason.name());
        handler.send(CODE_RESULT, data);
    }

    @Override
    protected void onReceiveResult(int resultCode, @Nullable Bundle data) {
        // A send without data is ignored, so no listener hears of it.
        if (data == null) {
            return;
        }
        for (OnShowResultListener listener : listeners) {
            if (resultCode == CODE_ERROR) {
                listener.onShowError(new MRGSError(data.getInt(KEY_ERROR_CODE), data.getString(KEY_ERROR_TEXT)));
            } else {
                listener.onShowResult(new MRGSCOPPAShowResult(Reason.valueOf(data.getString(KEY_REASON))));
            }
        }
    }
}
