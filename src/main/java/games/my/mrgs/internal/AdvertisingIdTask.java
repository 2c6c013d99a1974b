/*
 * Fetches the advertising id from an IdClient on a background thread and reports the outcome to
 * the callback on the UI thread. DeviceImpl.getAdvertisingId creates it only when the client has
 * no non-empty cached id.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

public final class AdvertisingIdTask implements Runnable {

    private final IdClient client;
    private final Context context;
    private final MRGSDevice.AdvertisingIdCallback callback;

    public AdvertisingIdTask(final IdClient client, final Context context, final MRGSDevice.AdvertisingIdCallback callback) {
        this.client = client;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            final String id = client.getInfo(context).getId();
            // A null or empty id is reported as the empty string, so this path never passes null
            // to onSuccess.
            final String advertisingId = !MRGSStringUtils.isNotEmpty(id) ? "" : id;

            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(advertisingId);
                }
            });
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; it is
            // rewrapped as a ClassNotFoundException with the same message and cause before
            // reaching onFailure.
            Log.v("MRGSDevice", "#getAdvertisingId failed, cause: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new ClassNotFoundException(e.getMessage(), e.getCause()));
                }
            });
        } catch (Exception e) {
            Log.v("MRGSDevice", "#getAdvertisingId, fail to retrieve advertising ID: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e);
                }
            });
        }
    }
}
