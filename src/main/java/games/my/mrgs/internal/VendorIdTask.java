/*
 * Fetches the vendor id from an IdClient on a background thread and reports it to the callback on
 * the UI thread. DeviceImpl.getVendorId uses it when the client has no non-empty cached id.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public final class VendorIdTask implements Runnable {

    private final IdClient client;
    private final Context context;
    private final MRGSDevice.OnVendorIdCallback callback;

    public VendorIdTask(IdClient client, Context context, MRGSDevice.OnVendorIdCallback callback) {
        this.client = client;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The id is passed on unchanged, without the empty-string substitution that
            // AdvertisingIdTask applies.
            final String id = client.getInfo(context).getId();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(id);
                }
            });

        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error and would escape the Exception catch below, so it
            // is handled first and rewrapped as a ClassNotFoundException with the same message and
            // cause.
            Log.v("MRGSDevice", "getVendorId failed, cause: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new ClassNotFoundException(e.getMessage(), e.getCause()));
                }
            });

        } catch (Exception e) {
            Log.v("MRGSDevice", "getVendorId, fail to retrieve vendor ID: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e);
                }
            });
        }
    }
}
