/*
 * Answers device queries for the SDK: hardware, screen, network, locale, identifiers and root
 * status, mostly by reading Android system services and caching the first result in instance
 * fields. Cheap values are computed on the calling thread, while the memory total and the root
 * check run in the background and fill volatile fields that later calls read. Identifier lookups
 * first try a cached id from a client wrapper and otherwise hand the work to task classes, which
 * post callbacks to the UI thread. getSendDictionary gathers most of these getters into one map
 * once the OpenUDID is known.
 */
package games.my.mrgs.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * For most cached fields below, null or zero means "not loaded yet", and the getter tries again on
 * its next call.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DeviceImpl extends MRGSDevice {
    private static final String DEFAULT_SYSTEM_NAME = "Android";

    private int applicationWidth = 0;
    private int applicationHeight = 0;
    private float screenDpiX = 0f;
    private float screenDpiY = 0f;
    private float screenScaledDensity = 0f;

    /**
     * Filled lazily by getDisplayMetrics; it stays null, and is retried, while no context is
     * available or the lookup throws.
     */
    private DisplayMetrics _displayMetrics = null;
    private String _androidId = null;
    /**
     * Null until isRooted first runs, then FALSE until the background check finds a root
     * indicator. It is volatile because that check writes it from another thread.
     */
    private volatile Boolean isRooted = null;
    private String _macAddress = null;
    private String _macAddressMD5 = null;
    private String _carrier = null;
    private String _model = null;
    /**
     * Volatile so that a value written in the OpenUDID callback is seen by later getOpenUDID calls
     * on any thread.
     */
    private volatile String _openUDID = null;
    private volatile String _memoryMax = null;
    /**
     * Set while a background read of /proc/meminfo is in flight, so that getHwMemoryMax skips
     * starting another read.
     */
    private volatile boolean _memoryMaxRunning = false;
    private volatile String _memoryUse = null;
    
    /**
     * Written by GoogleAdvertisingIdTask on a background thread and read by
     * retrieveGoogleAdvertisingId and GoogleAdvertisingIdSuccess, hence volatile. The flag becomes
     * true only after a non-null id is stored.
     */
    volatile String googleAdvertisingId;
    volatile boolean hasGoogleAdvertisingId;


    @NonNull
    private String getDeviceIdOrUUID() {
        MRGSLog.function();
        return OpenUDID.getInstance().generateDeviceIdDefault(getContext());
    }

    @Nullable
    final Context getContext() {
        return  MRGService.getAppContext();
    }

    @Nullable
    private DisplayMetrics getDisplayMetrics() {
        // Only a successful lookup is cached. Any exception is logged and the method returns null,
        // so the next call tries again.
        if (_displayMetrics == null) {
            try {
                Context context = getContext();

                if (context != null) {
                    Context applicationContext = context.getApplicationContext();

                    if (applicationContext != null) {
                        _displayMetrics = applicationContext.getResources().getDisplayMetrics();
                    }
                }
            } catch (Throwable t) {
                Log.e("MRGSDevice", "getDisplayMetrics exception " + t.getMessage(), t);
            }
        }

        return _displayMetrics;
    }

    @Override
    @Nullable
    public String getAdvertisingId() {
        MRGSLog.function();
        return AdvertisingIdClientWrapper.getClient().getId();
    }

    @Override
    public String getAndroidId() {
        MRGSLog.function();
        if (_androidId == null) {
            _androidId = Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // A null from Settings is stored as the empty string, so the cache counts as loaded
            // and Settings is not queried again.
            if (_androidId == null) {
                _androidId = "";
            }
        }

        return _androidId;
    }

    @Override
    public int getApplicationHeight() {
        MRGSLog.function();
        // Zero doubles as the not-loaded marker, so a zero height from the metrics is looked up
        // again on every call.
        if ((applicationHeight == 0) && (getDisplayMetrics() != null)) {
            applicationHeight = getDisplayMetrics().heightPixels;
        }

        return applicationHeight;
    }

    @Override
    public int getApplicationWidth() {
        MRGSLog.function();
        // Uses the same zero-as-unloaded caching as getApplicationHeight.
        if ((applicationWidth == 0) && (getDisplayMetrics() != null)) {
            applicationWidth = getDisplayMetrics().widthPixels;
        }

        return applicationWidth;
    }

    @Override
    @NonNull
    public String getBuildSerial(){
        MRGSLog.function();
        return Build.SERIAL;
    }

    @Override
    public String getCarrier() {
        MRGSLog.function();
        if (_carrier == null) {
            try {
                TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                _carrier = tm.getSimOperatorName();
            } catch (Throwable t) {
                Log.e("MRGSDevice::getCarrier", "Throwable " + t.getMessage(), t);
            }

            // A null operator name or any thrown error leaves _carrier null, which is then cached
            // as the empty string, so failures are not retried.
            if (_carrier == null) {
                _carrier = "";
            }
        }

        return _carrier;
    }

    @Override
    public String getCountry() {
        MRGSLog.function();
        String country = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                country = telephonyManager.getNetworkCountryIso();

                // Falls back from the network country to the SIM country when the first is null or
                // empty.
                if (country == null || country.length() < 1) {
                    country = telephonyManager.getSimCountryIso();
                }
            }
        } catch (Throwable t) {
            Log.e("MRGSDevice::getCountry", "Throwable " + t.getMessage(), t);
        }

        // If both telephony sources fail, the default locale's country is used. The result is
        // upper-cased with Locale.ROOT, so "us" becomes "US" whatever the device locale.
        if ((country == null) || (country.length() < 1)) {
            if (Locale.getDefault() != null) {
                country = Locale.getDefault().getCountry();
            }
        }

        if (country != null) {
            return country.toUpperCase(Locale.ROOT);
        }

        return "";
    }

    @Override
    public void getGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null");
        GeoIpInfoLoader loader = GeoIpInfoLoader.INSTANCE;
        MRGSLog.function();
        // GeoIpInfoLoader.INSTANCE is shared by every caller. Once geoIpInfo is set, it is
        // delivered at once on the UI thread. Otherwise the callback is queued under the
        // pendingCallbacks lock, and because isLoading is checked inside that same lock, only the
        // first waiting caller starts loadGeoIpInfo in the background.
        if (loader.geoIpInfo != null) {
            // already loaded, deliver the cached result
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(loader.geoIpInfo, null));
        } else {
            synchronized (loader.pendingCallbacks) {
                loader.pendingCallbacks.add(callback);
                if (!loader.isLoading) {
                    loader.isLoading = true;
                    MRGSThreadUtil.invokeInBackground(() -> loader.loadGeoIpInfo());
                }
            }
        }
    }

    @Override
    public void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener accountListener) {
        MRGSLog.function();
        // Below Android N, the listener receives null synchronously and no chooser is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            accountListener.onGoogleAccountReceived(null);
            return;
        }

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // The listener is registered before the chooser activity starts, so the result for request
        // code 10012 has a receiver; the listener unregisters itself when that result arrives.
        service.registerResultListener(new GoogleAccountResultListener(service, accountListener));

        // Restricts the chooser to accounts of type com.google.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        activity.startActivityForResult(intent, 10012);
    }

    @NonNull
    @Override
    public String getHwMemoryMax() {
        MRGSLog.function();
        // The value is filled by a background read. Until that read finishes, callers get whatever
        // _memoryMax holds, and _memoryMaxRunning stops repeated calls from queuing more reads.
        if (_memoryMax == null) {
            if (!_memoryMaxRunning) {
                _memoryMaxRunning = true;
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        long total = 0;

                        RandomAccessFile reader = null;

                        // total memory from /proc/meminfo
                        try {
                            reader = new RandomAccessFile("/proc/meminfo", "r");

                            long memInfoKb[] = new long[4];
                            String fields[];

                            // Reads the first four lines in the form "Name: value kB". The first
                            // value is taken as the total and the other three are summed as free,
                            // both converted from kB to MB by integer division; for example,
                            // 4000000 kB gives a total of 3906.
                            for (int i = 0; i < 4; i++) {
                                fields = reader.readLine().split(":");
                                memInfoKb[i] = Long.parseLong(fields[1].replace("kB", "").trim());
                            }

                            total = memInfoKb[0] / 1024;

                            long free = (memInfoKb[1] + memInfoKb[2] + memInfoKb[3]) / 1024;
                            MRGSLog.d("total " + total + " free " + free + " rate " + (int) ((float) (total - free) / total * 100));
                        } catch (Exception e) {
                            Log.e("MRGService", e.getMessage(), e);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    Log.e("MRGService", e.getMessage(), e);
                                }
                            }

                            // The finally block always stores total, so a failed read caches "0"
                            // and no later call retries. It also clears _memoryMaxRunning.
                            _memoryMax = "" + total;
                            _memoryMaxRunning = false;
                        }
                    }
                });
            }
        }

        return _memoryMax;
    }

    public void updateHwMemoryUse() {
        // Clearing the cache first makes the background getHwMemoryUse call measure again instead
        // of returning the old value.
        _memoryUse = null;

        MRGSThreadUtil.invokeInBackground(() -> getHwMemoryUse());
    }

    @Override
    public String getHwMemoryUse() {
        MRGSLog.function();
        if (_memoryUse == null) {
            // With no context or no ActivityManager, usage is cached as "0".
            ActivityManager activityManager = (ActivityManager) (getContext() == null ? null : getContext().getSystemService(Context.ACTIVITY_SERVICE));

            if (activityManager == null) {
                _memoryUse = "0";
            } else {
                int memory = 0;

                Debug.MemoryInfo[] myMemory = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                if (myMemory != null) {
                    // getTotalPss is in kB and is converted to MB; the loop keeps the value from
                    // the last entry. For example, 153600 kB gives "150".
                    for (android.os.Debug.MemoryInfo memoryInfo : myMemory) {
                        memory = memoryInfo.getTotalPss() / 1024;
                    }
                }

                _memoryUse = memory + "";
            }
        }

        return _memoryUse;
    }

    @Override
    @NonNull
    public String getLanguage() {
        MRGSLog.function();
        return Locale.getDefault().getLanguage();
    }
    
    @Override
    public String getMacAddressWiFi() {
        MRGSLog.function();
        try {
            if (_macAddress == null) {
                try {
                    Context context = getContext();

                    WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Any failure, including a null connection info or address, leaves _macAddress
                    // null. The empty string is then returned and the lookup runs again next time.
                    _macAddress = manager.getConnectionInfo().getMacAddress().toUpperCase();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return _macAddress != null ? _macAddress : "";
    }

    @Override
    public String getMacAddressWiFiMD5() {
        MRGSLog.function();
        if (_macAddressMD5 == null) {
            String macAddress = getMacAddressWiFi();
            // Hashes whatever getMacAddressWiFi returns, the empty string included, and caches
            // that hash for later calls.
            if (macAddress != null) {
                _macAddressMD5 = MRGS.md5(macAddress);
            }
        }

        return _macAddressMD5;
    }

    @Override
    @NonNull
    public String getModel() {
        MRGSLog.function();
        if (_model == null) {
            _model = Build.MANUFACTURER + " " + Build.MODEL;
        }

        return _model;
    }

    @Override
    @NonNull
    public String getName() {
        MRGSLog.function();
        return getModel();
    }

    @Override
    public void getOpenUDID(CallbackOpenUDID callback) {
        MRGSLog.function();
        Log.d("MRGSDevice", "getOpenUDID, called with callback = [" + callback + "]");
        // A cached id is returned synchronously on the caller's thread; otherwise the callback
        // fires when OpenUDID.retrieveOpenUDID reports.
        if (_openUDID != null) {
            Log.d("MRGSDevice", "getOpenUDID, return cached result: " + _openUDID);
            callback.result(_openUDID);
            return;
        }

        Context context = MRGService.getAppContext();
        // Without an application context, the callback receives null and nothing is cached.
        if (context == null) {
            Log.e("MRGSDevice", "Could getOpenUDID because context is null");
            callback.result(null);
            return;
        }

        OpenUDID.getInstance().retrieveOpenUDID(context, (String udid) -> {
            this._openUDID = udid;
            callback.result(udid);
        });
    }

    @Override
    @NonNull
    public String getPlatform() {
        MRGSLog.function();
        return DEFAULT_SYSTEM_NAME;
    }

    @Override
    public int getReachability() {
        MRGSLog.function();
        Context context = getContext();
        return context != null ? getConnectionType(context) : 0;
    }

    private static boolean isFastInternet(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            default:
                return false;
        }
    }

    private int getConnectionType(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        boolean isFastInternet = false;

        // Every connected network sets isConnected, but isFastInternet keeps only the type of the
        // last connected network in the list. For example, Wi-Fi followed by cellular yields 1.
        for (Network net : cm.getAllNetworks()) {
            NetworkInfo netInfo = cm.getNetworkInfo(net);

            if (netInfo != null && netInfo.isConnected()) {
                isFastInternet = isFastInternet(netInfo.getType());
                isConnected = true;
            }
        }

        if (!isConnected) {
            return 0; //Not Connected
        }

        if (isFastInternet) {
            return 2; //Connected via wifi or ethernet
        }

        return 1; //Connected via other networks
    }

    @Override
    public float getScreenDpiX() {
        MRGSLog.function();
        // Uses the same zero-as-unloaded caching as the size getters; xdpi and ydpi are physical
        // pixels per inch.
        if ((screenDpiX == 0) && (getDisplayMetrics() != null)) {
            screenDpiX = getDisplayMetrics().xdpi;
        }

        return screenDpiX;
    }

    @Override
    public float getScreenDpiY() {
        MRGSLog.function();
        if ((screenDpiY == 0) && (getDisplayMetrics() != null)) {
            screenDpiY = getDisplayMetrics().ydpi;
        }

        return screenDpiY;
    }

    @Override
    public int getScreenHeight() {
        MRGSLog.function();
        return getApplicationHeight();
    }

    @Override
    public float getScreenScaleDensity() {
        MRGSLog.function();
        if ((screenScaledDensity == 0f) && (getDisplayMetrics() != null)) {
            screenScaledDensity = getDisplayMetrics().scaledDensity;
        }

        return screenScaledDensity;
    }

    @Override
    public int getScreenWidth() {
        MRGSLog.function();
        return getApplicationWidth();
    }

    @Override
    public void getSendDictionary(@NonNull Callback callback) {
        MRGSLog.function();
        // The map is built inside the OpenUDID callback, so it is delivered only after the id is
        // known, on whichever thread that callback runs. The other values are read from the
        // getters at that moment.
        getOpenUDID(openUDID -> {
            MRGSMap map = new MRGSMap();
            map.addObject("openUDID", openUDID);
            map.addObject("udid", getDeviceIdOrUUID());

            // Id keys are added only when DeviceUtils reports an id, so the map may lack
            // advertisingIdentifier or identifierForVendor.
            if (DeviceUtils.hasAdvertisingId())
                map.addObject("advertisingIdentifier", DeviceUtils.getAdvertisingId());
            if (DeviceUtils.hasVendorId())
                map.addObject("identifierForVendor", DeviceUtils.getVendorId());

            map.addObject("language", getLanguage());
            map.addObject("country", getCountry());
            map.addObject("systemVersion", getSystemVersion());
            map.addObject("name", getName());
            map.addObject("model", getModel());
            map.addObject("localizedModel", getModel());
            map.addObject("systemName", getSystemName());
            map.addObject("memoryMax", getHwMemoryMax());
            map.addObject("memoryUse", getHwMemoryUse());
            map.addObject("screenWidth", getScreenWidth());
            map.addObject("screenHeight", getScreenHeight());
            map.addObject("applicationWidth", getApplicationWidth());
            map.addObject("applicationHeight", getApplicationHeight());
            map.addObject("screenScale", 1);
            map.addObject("scaleDensity", getScreenScaleDensity());
            map.addObject("screenDpiX", getScreenDpiX());
            map.addObject("screenDpiY", getScreenDpiY());
            map.addObject("currentTime", MRGS.timeUnix());
            map.addObject("timeZone", getTimeZone());
            map.addObject("platform", getPlatform());
            map.addObject("reachability", getReachability());
            map.addObject("carrier", getCarrier());

            if (DeviceUtils.isTestDevice()) {
                map.addObject("testDevice", 1);
            }

            // isRooted may still hold its initial FALSE here if its background check has not
            // finished, which gives "0".
            map.addObject("jailbreak", isRooted() ? "1" : "0");
            callback.callback(map);
        });
    }

    @Override
    public int getStatusBarHeight() {
        MRGSLog.function();
        if (getDisplayMetrics() != null) {
            // Estimates the bar as 25 density-independent pixels converted to pixels and rounded
            // up. For example, density 2.75 gives 68.75, returned as 69.
            return (int) Math.ceil(25 * getDisplayMetrics().density);
        }

        return 0;
    }

    @Override
    @NonNull
    public String getSystemName() {
        MRGSLog.function();
        return DEFAULT_SYSTEM_NAME;
    }

    @Override
    @NonNull
    public String getSystemVersion() {
        MRGSLog.function();
        return Build.VERSION.RELEASE;
    }

    @Override
    @NonNull
    public String getTimeZone() {
        MRGSLog.function();
        // Takes the default time zone's offset at the current instant, which includes daylight
        // saving, and converts it from milliseconds to minutes. For example, +5:30 gives 330 and
        // "+0530", while -3:30 gives -210 and "-0330".
        int offset = (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000) / 60;
        int offsetAbs = Math.abs(offset);
        int hours = offsetAbs / 60;
        int minutes = offsetAbs % 60;

        return String.format(Locale.ENGLISH, "%s%02d%02d", (offset >= 0 ? "+" : "-"), hours, minutes);
    }

    @Override
    public void getVendorId(@NonNull Context activityContext, @NonNull OnVendorIdCallback callback) {
        MRGSLog.function();
        IdClient client = VendorIdClientWrapper.getClient();
        String id = client.getId();
        // A non-empty cached id is delivered on the UI thread without a lookup; otherwise
        // VendorIdTask fetches it in the background.
        if (MRGSStringUtils.isNotEmpty(id)) {
            MRGSThreadUtil.invokeInUiThread(new VendorIdSuccessNotifier(callback, id));
        } else {
            MRGSThreadUtil.invokeInBackground(new VendorIdTask(client, activityContext, callback));
        }
    }

    @Override
    public boolean hasVendorId() {
        MRGSLog.function();
        return VendorIdClientWrapper.getClient().hasId();
    }

    @Override
    public boolean isAdvertisingIdSet() {
        MRGSLog.function();
        return AdvertisingIdClientWrapper.getClient().hasId();
    }

    private static boolean isSuExists(String[] paths) {
        for (String pathDir : paths) {
            // Adds a trailing slash when missing, so "/system/bin" and "/system/bin/" both check
            // /system/bin/su.
            String pathSU = (pathDir.endsWith("/") ? pathDir : pathDir + "/") + "su";
            if (new File(pathSU).exists()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isRooted() {
        MRGSLog.function();
        if (isRooted == null) {
            // FALSE is stored before the check starts so that later calls do not start it again.
            // This call, and any call made before the check finishes, returns FALSE.
            isRooted = Boolean.FALSE;

            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    if (new File("/system/app/Superuser.apk").exists()) {
                        isRooted = Boolean.TRUE;
                        return;
                    }

                    // Checks for Superuser.apk, then for su in each PATH directory, then for su in
                    // a fixed list of directories. The fixed list is checked only when PATH is
                    // set.
                    String pathEnv = System.getenv("PATH");
                    if (pathEnv != null) {
                        String[] pathDirs = pathEnv.split(":");
                        if (DeviceImpl.isSuExists(pathDirs)) {
                            isRooted = Boolean.TRUE;
                            return;
                        }

                        if (DeviceImpl.isSuExists(new String[]{"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"})) {
                            isRooted = Boolean.TRUE;
                            return;
                        }
                    }
                }
            });
        }

        return isRooted;
    }

    @Override
    public void openApplicationDetailsSettings(@NonNull Context context) {
        MRGSLog.function();

        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK is needed because the context may not be an Activity, and the package: URI
        // selects this app's details page.
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myAppSettings.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(myAppSettings);
    }

    @AnyThread
    @Override
    public void retrieveGoogleAdvertisingId(@NonNull AdvertisingIdCallback callback) {
        MRGSLog.function();
        // Served from the cached id once GoogleAdvertisingIdTask has stored a non-null value;
        // otherwise a fresh lookup runs in the background.
        if (hasGoogleAdvertisingId) {
            // return cached result
            MRGSThreadUtil.invokeInUiThread(() ->
                    callback.onSuccess(googleAdvertisingId)
            );
        } else {
            MRGSThreadUtil.invokeInBackground(new GoogleAdvertisingIdTask(this, callback));
        }
    }

    @Override
    public void getAdvertisingId(@NonNull Context context, @NonNull AdvertisingIdCallback callback) {
        MRGSLog.function();
        IdClient client = AdvertisingIdClientWrapper.getClient();
        String id = client.getId();

        // Uses the same fast path as getVendorId: a non-empty cached id goes straight to the UI
        // thread, and otherwise AdvertisingIdTask fetches it.
        if (MRGSStringUtils.isNotEmpty(id)) {
            MRGSThreadUtil.invokeInUiThread(new AdvertisingIdSuccessNotifier(callback, id));
        } else {
            MRGSThreadUtil.invokeInBackground(new AdvertisingIdTask(client, context, callback));
        }
    }
}
