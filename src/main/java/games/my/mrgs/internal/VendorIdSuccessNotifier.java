/*
 * Runnable that passes an already known vendor id to the callback's onSuccess;
 * DeviceImpl.getVendorId posts it to the UI thread.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSDevice;

public final class VendorIdSuccessNotifier implements Runnable {
    private final MRGSDevice.OnVendorIdCallback callback;
    private final String id;

    public VendorIdSuccessNotifier(final MRGSDevice.OnVendorIdCallback callback, final String id) {
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void run() {
        callback.onSuccess(id);
    }
}
