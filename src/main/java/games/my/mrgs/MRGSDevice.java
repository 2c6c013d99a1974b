/*
 * Abstract entry point for device facts and identifiers, backed by one DeviceImpl created lazily
 * on the first getInstance. The advertising id, vendor id, OpenUDID, geo-IP country, account name
 * and the full device map are delivered through the nested callback interfaces, some also through
 * a plain getter. The remaining methods return display, locale, memory, network and OS facts.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Facts about the device the game runs on, and its identifiers.
 */
public abstract class MRGSDevice {

    /**
     * Receives the device map of {@link #getSendDictionary} (an {@link MRGSMap}).
     */
    public interface Callback {
        /**
         * The argument is typed Object, so callers cast it to MRGSMap.
         */
        void callback(Object response);
    }

    /**
     * Receives the OpenUDID, or null when none could be had.
     */
    public interface CallbackOpenUDID {
        void result(@Nullable String openUDID);
    }

    public interface AdvertisingIdCallback {
        /**
         * Success and failure are separate methods, so a null id arriving here is not an error
         * report and must be checked before use.
         */
        void onSuccess(@Nullable String advertisingId);

        void onFailure(@NonNull Exception exception);
    }

    public interface OnVendorIdCallback {
        /**
         * As with the advertising id, a null vendor id can arrive through onSuccess.
         */
        void onSuccess(@Nullable String vendorId);

        void onFailure(@NonNull Exception exception);
    }

    /**
     * Receives the chosen account name, "" when the user cancelled, null where the chooser is not
     * supported.
     */
    public interface MRGSGoogleAccountListener {
        void onGoogleAccountReceived(@Nullable String accountName);
    }

    private static final class Holder {
        /**
         * DeviceImpl is built only once, on the first getInstance, under the JVM's
         * class-initialization lock.
         */
        static final MRGSDevice INSTANCE = new DeviceImpl();
    }

    @NonNull
    public static MRGSDevice getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A synchronous read that may return null; the overload that takes a context delivers its
     * value through a callback instead.
     */
    @Nullable
    public abstract String getAdvertisingId();

    public abstract void getAdvertisingId(@NonNull Context context, @NonNull AdvertisingIdCallback callback);

    public abstract boolean isAdvertisingIdSet();

    public abstract void retrieveGoogleAdvertisingId(@NonNull AdvertisingIdCallback callback);

    public abstract void getVendorId(@NonNull Context activityContext, @NonNull OnVendorIdCallback callback);

    public abstract boolean hasVendorId();

    public abstract String getAndroidId();

    @NonNull
    public abstract String getBuildSerial();

    public abstract void getOpenUDID(CallbackOpenUDID callback);

    /**
     * The map is delivered only through the callback, not as a return value.
     */
    public abstract void getSendDictionary(@NonNull Callback callback);

    /**
     * The BiConsumer receives an MRGSGeoIpInfo together with an MRGSError.
     */
    public abstract void getGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback);

    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener accountListener);

    public abstract void openApplicationDetailsSettings(@NonNull Context context);

    @NonNull
    public abstract String getModel();

    @NonNull
    public abstract String getName();

    @NonNull
    public abstract String getSystemName();

    @NonNull
    public abstract String getSystemVersion();

    @NonNull
    public abstract String getPlatform();

    @NonNull
    public abstract String getLanguage();

    public abstract String getCountry();

    public abstract String getCarrier();

    @NonNull
    public abstract String getTimeZone();

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract float getScreenDpiX();

    public abstract float getScreenDpiY();

    public abstract float getScreenScaleDensity();

    public abstract int getStatusBarHeight();

    public abstract String getHwMemoryMax();

    public abstract String getHwMemoryUse();

    public abstract String getMacAddressWiFi();

    public abstract String getMacAddressWiFiMD5();

    /**
     * 0 when not connected, 1 for a mobile or other network, 2 for Wi-Fi or Ethernet.
     */
    public abstract int getReachability();

    public abstract boolean isRooted();
}
