/*
 * Adapts the API's Callback for an email creation to an OnResponseCallback: a failure becomes an
 * MRGSError with the network error code and the exception message, and a success is read as a
 * JSONObject into an MRGSSendEmailResult. Both outcomes are delivered on the UI thread.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.utils.MRGSThreadUtil;

import org.json.JSONObject;

public final class SendEmailCallback implements Callback {
    public final OnResponseCallback responseCallback;

    public SendEmailCallback(OnResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    public final void onFailure(Exception e) {
        if (this.responseCallback != null) {
            MRGSError error = new MRGSError(MRGSCOPPAException.ERROR_CODE_NETWORK, e.getMessage());
            MRGSThreadUtil.runOnUiThread(() -> responseCallback.onError(error));
        }
    }

    @Override
    public final void onSuccess(Object data) {
        // The cast runs before the null check, so data that is not a JSONObject throws even when
        // no response callback is set.
        JSONObject obj = (JSONObject) data;

        if (this.responseCallback != null) {
            MRGSSendEmailResult result = MRGSSendEmailResult.from(obj);
            MRGSThreadUtil.runOnUiThread(() -> responseCallback.onSuccess(result));
        }
    }
}
