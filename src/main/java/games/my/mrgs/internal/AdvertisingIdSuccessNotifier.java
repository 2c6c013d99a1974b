/*
 * Runnable that hands an already known advertising id to the callback's onSuccess; DeviceImpl
 * posts it to the UI thread.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSDevice;

public final class AdvertisingIdSuccessNotifier implements Runnable {

    private final MRGSDevice.AdvertisingIdCallback callback;
    private final String id;

    public AdvertisingIdSuccessNotifier(final MRGSDevice.AdvertisingIdCallback callback, final String id) {
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void run() {
        callback.onSuccess(id);
    }
}
