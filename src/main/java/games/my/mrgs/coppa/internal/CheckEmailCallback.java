/*
 * Adapts the API's Callback for an email check to an OnResponseCallback: a failure becomes an
 * MRGSError with the network error code and the exception message, and a success is read as a
 * JSONArray into an MRGSCheckEmailResult. Both outcomes are delivered on the UI thread.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.utils.MRGSThreadUtil;

import org.json.JSONArray;

public final class CheckEmailCallback implements Callback {
    public final OnResponseCallback responseCallback;

    public CheckEmailCallback(OnResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    public final void onFailure(Exception exception) {
        if (this.responseCallback != null) {
            MRGSError error = new MRGSError(MRGSCOPPAException.ERROR_CODE_NETWORK, exception.getMessage());
            MRGSThreadUtil.runOnUiThread(() -> responseCallback.onError(error));
        }
    }

    @Override
    public final void onSuccess(Object data) {
        // The cast runs before the null check, so data that is not a JSONArray throws even when no
        // response callback is set.
        JSONArray array = (JSONArray) data;

        if (this.responseCallback != null) {
            MRGSCheckEmailResult result = MRGSCheckEmailResult.from(array);
            MRGSThreadUtil.runOnUiThread(() -> responseCallback.onSuccess(result));
        }
    }
}
