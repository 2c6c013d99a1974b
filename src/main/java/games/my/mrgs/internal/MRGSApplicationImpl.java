/*
 * Tracks the app's identity, install record and session timing, and sends launch and exit events
 * and a share dialog for the MRGS SDK. startSession records a start time, may issue a new session
 * id and queues an "applicationRun" request once MRGSDevice hands back its data. endSession adds
 * the elapsed time to totals kept in MRGS user defaults and queues an "applicationExit" request.
 * dateChange resets the daily counter when the day changes mid-session. registerApplication keeps
 * an encoded record of register and login times, which getInstallTime and isEffectiveRegistration
 * read back. share checks its inputs and hands off to MRGSShareActivityProxy, and
 * ShareResultCallbackImpl later clears the running flag.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ShareUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSApplicationImpl extends MRGSApplication {
    /**
     * Keys into MRGS user defaults; serviceAppKey holds the encoded registration record, whose map
     * uses bundleIdentifierKey, registerTimeKey and loginTimeKey, while the others hold plain
     * counters and flags.
     */
    private static final String allSessionKey = "allSessionKey";
    private static final String bundleIdentifierKey = "applicationBundleIdentifier";
    private static final String currentDayKey = "currentDayKey";
    private static final String effectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";
    private static final String loginTimeKey = "applicationLoginTime";
    private static final String registerTimeKey = "applicationRegisterTime";
    private static final String serviceAppKey = "MRGServiceApplication";
    private static final String todaySessionKey = "todaySessionKey";
    private String appId;
    private String appSecret;
    private String applicationLabel;
    private String applicationVersionCode;
    private String applicationVersionName;
    private String packageName;
    /**
     * Empty until the first startSession issues an id.
     */
    private String sessionId = "";
    /**
     * Unix seconds at the latest startSession, or at the latest day rollover in dateChange; every
     * session length is measured from it.
     */
    private int _sessionStartTime = 0;
    private boolean markedAsUpdated = false;
    private long updateTime = 0;
    private int _allSessions = 0;
    /**
     * Unix seconds of the last endSession; 0 before any, so the first startSession always passes
     * its five-minute gap check.
     */
    private int _logoutTime = 0;
    /**
     * Package-visible and volatile so ShareResultCallbackImpl can clear it from the main thread
     * while share reads it from the caller's thread.
     */
    volatile boolean isShareDialogRunning = false;

    private void generateNewSessionId() {
        sessionId = MRGS.generateUniqueIdNew();
        MRGSLog.d("generateNewSessionId: " + getSessionId());
    }

    /**
     * getDictionary builds a new map on each call, so removing the version keys here does not
     * affect other callers.
     */
    private MRGSMap getSendDictionary() {
        MRGSMap application_info_at_start = getDictionary();
        application_info_at_start.remove("applicationVersion");
        application_info_at_start.remove("applicationBuild");
        return application_info_at_start;
    }

    /**
     * Reverses saveAppInfo: Base64 text, then MRGS.decode with the same key bytes, then unarchive;
     * anything that is not a map gives null.
     */
    @Nullable
    private MRGSMap loadAppInfo(String application_info) {
        byte[] decode = MRGS.decode(Base64.decode(application_info, Base64.DEFAULT), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object unarchived = MRGSArchive.unarchiveObjectWithData(decode);
        if (unarchived instanceof MRGSMap) {
            return (MRGSMap) unarchived;
        }
        return null;
    }

    private void saveAppInfo(MRGSMap application_info) {
        String code = Base64.encodeToString(MRGS.encode(MRGSArchive.archiveWithObject(application_info).encodeObject(), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes()), Base64.DEFAULT);
        MRGS.setUserDefaults(serviceAppKey, code);
    }

    /**
     * The first day check is unlocked, so most calls skip the lock; the check is repeated inside
     * the lock so two threads cannot both reset the counters for the same day.
     */
    public void dateChange() {
        int today = MRGS.day();
        int day = MRGS.getUserDefaults(currentDayKey, 0);

        if (day != today) {
            synchronized (this) {
                day = MRGS.getUserDefaults(currentDayKey, 0);
                if (day != today) {
                    int currentSessionTime = MRGS.timeUnix();
                    // Time since the session start or the last rollover; a gap over one day or
                    // below zero is treated as 0. For example, a start at 10000 and a rollover at
                    // 13600 add 3600 seconds.
                    float delta = currentSessionTime - _sessionStartTime;
                    if (delta > 24 * 60 * 60 || delta < 0) {
                        delta = 0;
                    }
                    // from the stored total: the in-memory one is 0 until endSession ran
                    _allSessions = MRGS.getUserDefaults(allSessionKey, 0) + (int) delta;
                    // Moving the start point forward keeps a later endSession or another rollover
                    // from counting the same seconds again.
                    _sessionStartTime = MRGS.timeUnix();
                    MRGS.setUserDefaults(todaySessionKey, 0);
                    MRGS.setUserDefaults(allSessionKey, _allSessions);
                    MRGS.setUserDefaults(currentDayKey, today);
                }
            }
        }
    }

    /**
     * Adds the length of this session to the stored totals and queues an exit event. For example,
     * a start at 1000, an end at 1600 and a stored total of 5000 give session 600 and allSession
     * 5600. The session length is not clamped, unlike in dateChange.
     */
    public void endSession() {
        int endTime = MRGS.timeUnix();
        int sessionLength = endTime - _sessionStartTime;
        // startSession compares against this to decide whether to keep the current session id.
        _logoutTime = endTime;
        _allSessions = MRGS.getUserDefaults(allSessionKey, 0) + sessionLength;
        int todaysSession = MRGS.getUserDefaults(todaySessionKey, 0) + sessionLength;
        MRGS.setUserDefaults(allSessionKey, _allSessions);
        MRGS.setUserDefaults(todaySessionKey, todaysSession);

        MRGSMap get = new MRGSMap();
        get.put("action", "applicationExit");
        MRGSMap body = new MRGSMap();
        body.addObject("session", sessionLength);
        body.addObject("allSession", _allSessions);
        body.addObject("todaySession", todaysSession);
        // The application info goes without version and build fields (see getSendDictionary).
        body.addObject("application", getSendDictionary());

        MRGSMap requestData = new MRGSMap();
        requestData.put("GET", get);
        requestData.put("POST", body);
        MRGSTransferManager.addToSendingBuffer(requestData);
    }

    @Override
    public String getAppId() {
        if (appId == null) {
            return "";
        }

        return appId;
    }

    @Override
    @NonNull
    public String getAppSecret() {
        if (appSecret == null) {
            return "";
        }

        return appSecret;
    }

    /**
     * Caches the version code as a string after the first successful lookup; while it is still
     * null, each call tries again. A missing context or package manager, or a failed lookup,
     * returns null.
     */
    @Override
    @Nullable
    public String getApplicationBuild() {
        if (applicationVersionCode == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null) {
                        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                        applicationVersionCode = packageInfo.versionCode + "";
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                applicationVersionCode = null;
            } catch (Throwable e) {
                Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
            }
        }
        return applicationVersionCode;
    }

    @NonNull
    @Override
    public String getApplicationBundleName() {
        // Only a non-empty label counts as cached, so an empty label is looked up again on the
        // next call.
        if (MRGSStringUtils.isNotEmpty(applicationLabel)) {
            return applicationLabel;
        }

        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
            return "";
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                applicationLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (Throwable throwable) {
            MRGSLog.error("Exception on getApplicationBundleName - " + throwable.getMessage(), throwable);
        }
        // On failure the label stays null and the caller gets "".
        return applicationLabel != null ? applicationLabel : "";
    }

    @Override
    @Nullable
    public String getApplicationVersion() {
        // Same lazy caching as getApplicationBuild, but for the version name.
        if (applicationVersionName == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    String packageName = context.getPackageName();
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null) {
                        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                        applicationVersionName = packageInfo.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                applicationVersionName = null;
            } catch (Throwable e) {
                MRGSLog.error("Exception on getApplicationVersion - " + e.getMessage(), e);
            }
        }
        return applicationVersionName;
    }

    @NonNull
    @Override
    public MRGSMap getDictionary() {
        MRGSMap data = new MRGSMap();

        // getPackageName() fills the packageName field as a side effect, so the field read on the
        // next line is the value just checked; the version and build checks below work the same
        // way.
        if (getPackageName() != null) {
            data.put(bundleIdentifierKey, packageName);
        }

        String bundleName = getApplicationBundleName();
        if (MRGSStringUtils.isNotEmpty(bundleName)) {
            // The app label is sent under both bundle name keys.
            data.put("applicationBundleName", bundleName);
            data.put("applicationBundleDisplayName", bundleName);
        }

        if (getApplicationVersion() != null) {
            data.put("applicationVersion", applicationVersionName);
        }

        if (getApplicationBuild() != null) {
            data.put("applicationBuild", applicationVersionCode);
        }

        // updateTime is in seconds, as set by markAsUpdated.
        if (markedAsUpdated) {
            data.put("updated", updateTime);
        }

        return data;
    }

    /**
     * Returns the register time from the stored record in milliseconds. A null record from
     * loadAppInfo or a missing register time shows up as a NullPointerException during unboxing,
     * and the method returns -1. For example, a stored 1700 gives 1700000.
     */
    @Override
    public long getInstallTime() {
        String application_info = MRGS.getUserDefaults(serviceAppKey, null);

        int installTimeUnix;
        try {
            MRGSMap applicationInfo = loadAppInfo(application_info);
            installTimeUnix = (Integer) applicationInfo.get(registerTimeKey);
        } catch (NullPointerException throwable) {
            return -1;
        }

        // The long literal makes the multiplication run in 64 bits, so times after about 2.1
        // million seconds do not overflow int.
        return installTimeUnix * 1000L;
    }

    @Override
    public int getLauncherIconId(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        int icon;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            icon = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 means no icon was found.
            icon = 0;
        }

        return icon;
    }

    @Override
    @Nullable
    public String getPackageName() {
        // If the context is null, the call throws, the error is logged and null is returned; the
        // lookup is tried again on the next call.
        if (packageName == null) {
            try {
                Context context = MRGService.getAppContext();
                packageName = context.getPackageName();
            } catch (Throwable e) {
                MRGSLog.error("getPackageName", e);
            }
        }
        return packageName;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Stored total plus the seconds elapsed since the current start point. For example, a stored
     * 5000 with a start at 1000 and now at 1300 gives 5300.
     */
    public int getTotalSessionTime() {
        int sumSessions = MRGS.getUserDefaults(allSessionKey, 0);
        return MRGS.timeUnix() - _sessionStartTime + sumSessions;
    }

    /**
     * Returns true at most once per install, when the last login falls between one and eight days
     * after registration. For example, a register time of 1000 gives a window of 87400 to 692200,
     * so a login at 90000 gives true and sets the flag, and every later call returns false. The
     * record must hold both times as Integers, as registerApplication writes them.
     */
    public boolean isEffectiveRegistration() {
        String application_info = MRGS.getUserDefaults(serviceAppKey, null);
        MRGSMap applicationInfo = application_info != null ? loadAppInfo(application_info) : null;

        boolean result = false;
        if (applicationInfo == null || MRGS.getUserDefaults(effectiveRegAlreadyGiven, false)) {
            return result;
        }

        int registerTime = (Integer) applicationInfo.get(registerTimeKey);
        int loginTime = (Integer) applicationInfo.get(loginTimeKey);
        int acceptTime = 24 * 60 * 60;

        int time = registerTime + acceptTime;
        // Both ends of the window are inclusive.
        boolean firstCheck = time <= loginTime;
        boolean secondCheck = loginTime <= (time + 7 * 24 * 60 * 60);
        if (firstCheck && secondCheck) {
            result = true;
        }

        if (result) {
            // set that we already gave effectiveRegistration to true
            MRGS.setUserDefaults(effectiveRegAlreadyGiven, true);
        }

        return result;
    }

    @Override
    public void markAsUpdated(Date date) {
        markedAsUpdated = true;
        // Milliseconds become seconds; a null date still marks the app as updated, with time 0.
        updateTime = date != null ? date.getTime() / 1000 : 0;
    }

    /**
     * Returns true only when no record exists yet and a new one is created with equal register and
     * login times. An existing record gets only its login time updated and returns false, even if
     * it cannot be read. Synchronized so two concurrent calls cannot both create a record.
     */
    public synchronized boolean registerApplication() {
        int now = MRGS.timeUnix();

        String application_info = MRGS.getUserDefaults(serviceAppKey, null);
        if (application_info != null) {
            MRGSMap applicationInfo = loadAppInfo(application_info);
            if (applicationInfo != null) {
                applicationInfo.addObject(loginTimeKey, now);
                saveAppInfo(applicationInfo);
            }

            return false;
        }

        MRGSMap applicationInfo = new MRGSMap();
        applicationInfo.addObject(bundleIdentifierKey, getPackageName());
        applicationInfo.addObject(registerTimeKey, now);
        applicationInfo.addObject(loginTimeKey, now);

        saveAppInfo(applicationInfo);

        return true;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public void share(@NonNull Context context, @NonNull MRGSShareOptions shareOptions) {
        share(context, shareOptions, null);
    }

    /**
     * Records the start time and renews the session id only after a gap of at least five minutes
     * since the last endSession. For example, a logout at 1000 and a start at 1200 give a gap of
     * 200, so the id is kept. It resets the daily counter on a new day and asks MRGSDevice for
     * device data, which is built into the run request.
     */
    public void startSession() {
        CoreDiagnostic diagnostics = SelfDiagnostics.core;
        diagnostics.onApplicationRunCalled();

        _sessionStartTime = MRGS.timeUnix();
        if ((_sessionStartTime - _logoutTime) >= 5 * 60) { // 5 minutes
            generateNewSessionId();
        }
        int today = MRGS.day();
        if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
            MRGS.setUserDefaults(todaySessionKey, 0);
            MRGS.setUserDefaults(currentDayKey, today);
        }

        diagnostics.onApplicationRunWithDeviceIdCalled();

        // Taken before the asynchronous device lookup. It is true when no readable register time
        // is stored at this moment, so it depends on whether registerApplication has already run.
        final boolean isFirstLaunch = getInstallTime() <= 0;
        MRGSDevice.Callback callback = new MRGSDevice.Callback() {
            @Override
            public void callback(Object response) {
                // If the device data is not a map, no run event is queued.
                if (!(response instanceof MRGSMap)) {
                    return;
                }

                MRGSMap get = new MRGSMap();
                get.put("action", "applicationRun");
                MRGSMap data = (MRGSMap) response;

                MRGSMap application_info_at_start = getSendDictionary();
                if (isFirstLaunch) {
                    application_info_at_start.put("isFirstLaunch", 1);
                }

                // The device's own map is extended in place and sent as the POST body.
                data.addObject("application", application_info_at_start);

                MRGSMap request = new MRGSMap();
                request.put("GET", get);
                request.put("POST", data);

                SelfDiagnostics.core.onApplicationRunRequestCalled();
                MRGSTransferManager.addToSendingBuffer(request);
            }
        };
        MRGSDevice.getInstance().getSendDictionary(callback);
    }

    /**
     * Each of the three early exits below reports NOT_SHARED with its own error code (-1 dialog
     * running, -2 empty options, -3 files without a FileProvider). The callback is posted to the
     * UI thread, and the running flag is not touched.
     */
    @Override
    public void share(@NonNull Context context,
                      @NonNull MRGSShareOptions shareOptions,
                      @Nullable BiConsumer<MRGSShareResult, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(shareOptions, "MRGSShareOptions cannot be null.");

        if (isShareDialogRunning) {
            MRGSLog.d("MRGSApplication#share failed, cause: Share dialog is running.");

            if (callback != null) {
                MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                MRGSError error = new MRGSError(-1, "Share dialog is running.");

                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }

            return;
        }

        if (ShareUtils.isShareConfigEmpty(shareOptions)) {
            MRGSLog.d("MRGSApplication#share failed, cause: MRGSShareOptions doesn't have any data.");

            if (callback != null) {
                MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                MRGSError error = new MRGSError(-2, "MRGSShareOptions doesn't have any data.");

                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }
            return;
        }

        if (shareOptions.getFiles().size() > 0 && ShareUtils.getFileProviderAuthority(context) == null) {
            MRGSLog.d("MRGSApplication#share failed, cause: Couldn't find FileProvider.");

            if (callback != null) {
                MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                MRGSError error = new MRGSError(-3, "Couldn't find FileProvider in manifest.");

                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }
            return;
        }

        // The flag is set only after every check has passed; ShareResultCallbackImpl.onResult
        // clears it.
        isShareDialogRunning = true;

        ShareResultCallbackImpl resultCallback = new ShareResultCallbackImpl(this, callback);
        // On API 22 and above the broadcast receiver may also deliver the result, so it gets the
        // same callback; onResult clears this static field again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            MRGSShareBroadcastReceiver.shareResultListener = resultCallback;
        }

        // A main-looper handler makes the ResultReceiver deliver on the main thread, which matches
        // onResult's @MainThread contract.
        ShareResultReceiver receiver = new ShareResultReceiver(new Handler(Looper.getMainLooper()),
                resultCallback);
        MRGSShareActivityProxy.start(context, shareOptions, receiver);
    }
}
