/*
 * Looks up the Google advertising id on a background thread and stores it on the DeviceImpl. It
 * then posts one of three runnables to the UI thread: for success, for missing classes, or for any
 * other exception.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public final class GoogleAdvertisingIdTask implements Runnable {
    /**
     * Public so the three notifier runnables can read the stored id and reach the callback.
     */
    public final DeviceImpl deviceImpl;
    public final MRGSDevice.AdvertisingIdCallback callback;

    public GoogleAdvertisingIdTask(DeviceImpl deviceImpl, MRGSDevice.AdvertisingIdCallback callback) {
        this.deviceImpl = deviceImpl;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            IdClient client = GoogleAdvertisingIdClient.getClient();
            deviceImpl.googleAdvertisingId = client.getInfo(deviceImpl.getContext()).getId();
            // The flag is set only for a non-null id. A null result is still delivered to
            // onSuccess but is not cached, so the next retrieveGoogleAdvertisingId call runs the
            // lookup again.
            deviceImpl.hasGoogleAdvertisingId = deviceImpl.googleAdvertisingId != null;

            MRGSThreadUtil.invokeInUiThread(new GoogleAdvertisingIdSuccess(this));
        } catch (NoClassDefFoundError e) {
            Log.v("MRGSDevice", "retrieveGoogleAdvertisingId failed, Google Play Services not found! " +
                    "Could not retrieve Advertising ID: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(new GoogleAdvertisingIdNotFound(this, e));
        } catch (Exception e) {
            Log.v("MRGSDevice", "retrieveGoogleAdvertisingId, fail to retrieve Advertising ID: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(new GoogleAdvertisingIdFailure(this, e));
        }
    }
}
