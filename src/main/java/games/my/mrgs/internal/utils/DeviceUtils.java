/*
 * Static helpers that gather device and app identifiers and state for the rest of the library,
 * reading from MRGSDevice, MRGService and the id client wrappers, with several of them turning
 * exceptions into null, false or 0 instead of throwing. Advertising and vendor ids are filtered
 * against IdClient.INVALID_IDS, and the Android id is withheld while isAnonymizationEnabled is
 * set. The user agent is cached in static state that is only changed under the class lock.
 * getDeviceIdBlocking turns the asynchronous open UDID callback into a blocking call with a
 * timeout and is marked for worker threads only.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class DeviceUtils {

    /**
     * Anonymization flag; when set, the Android id is not reported.
     */
    public static boolean isAnonymizationEnabled;


    /**
     * Cached user agent; it stays empty until a lookup yields a non-null string, after which
     * getUserAgent returns it with no further lookups.
     */
    @NonNull
    private static Optional<String> userAgent = Optional.empty();
    /**
     * Caps how many lookups getUserAgent makes while the cache is empty; a lookup that yields null
     * still uses up one attempt, and the counter is only changed inside the class lock.
     */
    private static final int USER_AGENT_MAX_ATTEMPTS = 3;
    private static int userAgentAttempts = 0;

    /**
     * Returns device advertising id.
     *
     * @return advertising id or `null`
     */
    @Nullable
    public static String getAdvertisingId() {
        String id = AdvertisingIdClientWrapper.getClient().getId();
        // A missing id and any value listed in INVALID_IDS are both reported as null.
        return id == null || IdClient.INVALID_IDS.contains(id) ? null : id;
    }

    public static boolean hasAdvertisingId() {
        // Uses the same null and INVALID_IDS test as getAdvertisingId but calls getId again on its
        // own.
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    /**
     * Returns device android id.
     *
     * @return android id or `null`
     */
    @Nullable
    public static String getAndroidId() {
        try {
            // Checked inside the try, so with anonymization on the result is null without touching
            // MRGSDevice; any exception from MRGSDevice also yields null.
            if (isAnonymizationEnabled)
                return null;

            return MRGSDevice.getInstance().getAndroidId();
        } catch (Exception e) {
            // ignored, falls back to null
        }

        return null;
    }

    public static boolean hasAndroidId() {
        // False both when the Android id is null, including while anonymization is enabled, and
        // when it is empty.
        return MRGSStringUtils.isNotEmpty(getAndroidId());
    }

    @Nullable
    public static String getVendorId() {
        String id = VendorIdClientWrapper.getClient().getId();
        return id == null || IdClient.INVALID_IDS.contains(id) ? null : id;
    }

    public static boolean hasVendorId() {
        String id = VendorIdClientWrapper.getClient().getId();
        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    /** @noinspection rawtypes*/
    @Nullable
    @WorkerThread
    public static String getDeviceIdBlocking() {
        // The callable keeps its own state: requested makes sure the open UDID request is sent
        // only once, and the callback writes deviceId before ready, so once the loop sees ready
        // the id is visible through the volatile fields.
        Callable<String> callable = new Callable() {
            public volatile boolean requested = false;
            public volatile boolean ready = false;
            public volatile String deviceId;

            @Override
            public final Object call() throws Exception {
                if (!requested) {
                    requested = true;

                    MRGSDevice.getInstance().getOpenUDID(udid -> {
                        deviceId = udid;
                        ready = true;
                    });
                }

                // Polls every 100 ms; if the callback never fires, the loop runs until the task is
                // cancelled, and the resulting interrupt makes Thread.sleep throw.
                while (!ready) {
                    Thread.sleep(100);
                }

                return deviceId;
            }
        };

        FutureTask<String> task = new FutureTask<>(callable);

        try {
            MRGSThreadUtil.getExecutor().submit(task);

            // Waits at most 15 seconds. If the callback never arrives, a TimeoutException is
            // thrown after 15 seconds, the task is cancelled and null is returned. A null id
            // delivered by the callback is also returned as null.
            return task.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            MRGSLog.vp("DeviceUtils#getDeviceIdBlocking exception: " + e);
            // Frees the executor's thread from the polling loop.
            task.cancel(true);
        }

        return null;
    }

    public static int getTargetVersion(@NonNull Context context) {
        // Stays 0 when the package lookup throws NameNotFoundException.
        int targetAndroidVersion = 0;

        try {
            targetAndroidVersion = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.vp("DeviceUtils#getTargetVerion exception: " + e);
        }

        return targetAndroidVersion;
    }

    @Nullable
    public static String getAppsFlyerId() {
        try {
            // A failed cast to MRGServiceImpl or any other exception yields null.
            return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasAppsFlyerId() {
        String id = getAppsFlyerId();
        return MRGSStringUtils.isNotEmpty(id);
    }

    /**
     * Gets a default user agent.
     *
     * @param context application context
     * @return user agent
     * @see android.webkit.WebSettings#getDefaultUserAgent(Context)
     * @see #userAgent
     */
    @NonNull
    public static Optional<String> getUserAgent(Context context) {
        // Double-checked: the unlocked test skips the lock once a value is cached, after three
        // attempts, or when context is null (which uses no attempt), and the test is repeated
        // under the lock so only one lookup runs at a time. Example: if getDefaultUserAgent
        // throws, the http.agent system property is cached instead; if three lookups each yield
        // null, every later call returns empty without trying again.
        Optional<String> result = userAgent;

        if (!result.isPresent()
                && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS
                && context != null) {

            synchronized (DeviceUtils.class) {
                result = userAgent;

                if (!result.isPresent()
                        && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS) {
                    userAgentAttempts++;

                    try {
                        result = userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                    } catch (Throwable e) {
                        MRGSLog.vp("DeviceUtils#getUserAgent exception: " + e);
                        result = userAgent = Optional.ofNullable(System.getProperty("http.agent"));
                    }
                }
            }
        }

        return result;
    }

    public static void getUserAgentAsync(@NonNull Context context, @NonNull Consumer<String> consumer) {
        // The lookup runs through MRGSThreadUtil.invokeInBackground and the result goes to
        // notifyUserAgent, so the consumer gets an empty string rather than null when no user
        // agent is found.
        MRGSThreadUtil.invokeInBackground(() -> getUserAgent(context), ua -> notifyUserAgent(consumer, ua));
    }

    public static String resolveUserAgent(Context context) {
        Optional<String> optionalAgent = getUserAgent(context);
        // Unlike the async variant, an absent user agent comes back as null.
        return optionalAgent.orElse(null);
    }

    public static void notifyUserAgent(Consumer consumer, Optional userAgent) {
        String ua = (String) userAgent.orElse("");
        consumer.accept(ua);
    }

    public static boolean isNetworkAvailable() {
        try {
            int reachability = MRGSDevice.getInstance().getReachability();
            // A reachability of zero counts as no network, any other value counts as available,
            // and an exception counts as unavailable.
            return reachability != 0;
        } catch (Exception e) {
            // ignored, falls back to false
        }

        return false;
    }

    public static boolean isTestDevice() {
        try {
            return MRGService.getInstance().isTestDevice();
        } catch (Exception e) {
            // Any exception yields false.
            return false;
        }
    }

    public static boolean isPortraitOrientation(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private DeviceUtils() {
    }
}
