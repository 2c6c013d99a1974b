/*
 * Waits for the account-chooser result started by DeviceImpl.getGoogleAccountAsync and passes the
 * chosen account name to the listener.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;

public final class GoogleAccountResultListener implements OnActivityResultListener {
    private final MRGServiceImpl service;
    private final MRGSDevice.MRGSGoogleAccountListener listener;

    public GoogleAccountResultListener(MRGServiceImpl service, MRGSDevice.MRGSGoogleAccountListener listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 10012 must match the request code used when the chooser is started. Results for other
        // requests are ignored and keep this listener registered.
        if (requestCode != 10012) {
            return;
        }

        // The listener unregisters before notifying, so each chooser launch reaches it at most
        // once. A result code other than OK or CANCELED, or OK without data, ends with no listener
        // call.
        service.unregisterResultListener(this);
        if (resultCode == Activity.RESULT_OK && data != null) {
            data.getStringExtra("accountType");
            String accountName = data.getStringExtra("authAccount");
            listener.onGoogleAccountReceived(accountName);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onGoogleAccountReceived("");
            MRGSLog.d("getGoogleAccountAsync user canceled account choosing");
        }
    }
}
