/*
 * Estimates server time from an offset between a server timestamp and the device's time-since-boot
 * clock, so changes to the device wall clock do not shift it. setServerTime stores that offset, a
 * wall-clock offset and the computed boot moment in SharedPreferences. On first read the uptime
 * offset is reused only if the boot moment matches within five seconds, meaning the device has not
 * restarted. The wall-clock offset is a fallback for getInaccurateServerTime. A single instance
 * holds the application context.
 */
package games.my.mrgs.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

import java.util.Date;

public final class ServerTimeManager extends ContextWrapper {

    /**
     * Tolerance because the boot moment is computed from two clocks read at slightly different
     * instants.
     */
    private static final long BOOT_TIME_DETECTION_ALLOWANCE = 5L; // seconds

    @SuppressLint("StaticFieldLeak")
    private static ServerTimeManager INSTANCE = null;

    private static final String CACHED_DELTA_PREFS = "mrgs_server_time_delta";
    private static final String BOOT_TIME_KEY = "boot";
    private static final String REALTIME_DELTA_KEY = "realtime";
    private static final String BACKUP_DELTA_KEY = "wall";

    /**
     * NaN means no usable offset yet; it is filled lazily from preferences or by setServerTime.
     */
    private volatile double serverTimeDelta = Double.NaN;
    private volatile double backupDelta = Double.NaN;

    public static synchronized ServerTimeManager getInstance(Context context) {
        if (INSTANCE == null) {
            // The application context is kept so that no caller's short-lived context is held by
            // the static field.
            INSTANCE = new ServerTimeManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private ServerTimeManager() {
        super(null);
    }

    private ServerTimeManager(Context context) {
        super(context);
    }

    private long getCurrentBootTime() {
        // Boot moment in seconds, wall time minus uptime. Example: wall time 1,000,000 s and
        // uptime 3,600 s give 996,400.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    private static long computeTime(double delta) {
        // Server time is uptime plus offset, truncated to whole seconds.
        return (long) (SystemClock.elapsedRealtime() / 1000d + delta);
    }

    private double getCachedDelta() {
        double delta = serverTimeDelta;
        if (Double.isNaN(delta)) {
            synchronized (this) {
                // Rechecked under the lock so only one thread reads preferences.
                if (Double.isNaN(serverTimeDelta)) {
                    serverTimeDelta = delta = loadCachedDeltas();
                } else {
                    delta = serverTimeDelta;
                }
            }
        }
        return delta;
    }

    private double loadCachedDeltas() {
        final SharedPreferences prefs = getSharedPreferences(CACHED_DELTA_PREFS, Context.MODE_PRIVATE);
        if (prefs.contains(BOOT_TIME_KEY)) {
            // The backup offset is restored even when the boot check fails, so it survives a
            // reboot.
            backupDelta = prefs.getLong(BACKUP_DELTA_KEY, 0);
            final long bootTime = prefs.getLong(BOOT_TIME_KEY, 0);
            final long bootDelta = Math.abs(bootTime - getCurrentBootTime());

            // Example: a stored boot of 996,400 and a current boot of 996,403 differ by 3, so the
            // offset is reused; after a reboot the difference is large and NaN is returned.
            if (bootDelta < BOOT_TIME_DETECTION_ALLOWANCE) {
                final long delta = prefs.getLong(REALTIME_DELTA_KEY, 0);
                final Date time = new Date(computeTime(delta) * 1000);
                MRGSLog.d("Cached time delta: " + delta + ". Now is " + time);
                return delta;
            }
            return Double.NaN;
        }
        return Double.NaN;
    }

    /**
     * Returns the current server time estimated from the cached time delta.
     *
     * @return server time or {@code 0} if no valid time delta is known.
     */
    public long getServerTime() {
        final double delta = getCachedDelta();
        // 0 signals that no valid offset is known.
        return Double.isNaN(delta) ? 0 : computeTime(delta);
    }

    /**
     * @return server time or, if unavailable, estimated time from inaccurate device clock
     */
    public int getInaccurateServerTime() {
        final long actualServerTime = getServerTime();
        if (actualServerTime != 0) {
            return (int) actualServerTime;
        }
        // If backupDelta is still NaN the cast gives 0, so plain device time is returned.
        return MRGS.timeUnix() + (int) backupDelta;
    }

    public synchronized void setServerTime(long serverTime) {
        // Example: server time 5,000 s with uptime 1,000 s gives an offset of 4,000.
        final double upTimeDelta = serverTime - SystemClock.elapsedRealtime() / 1000d;
        final double wallTimeDelta = serverTime - System.currentTimeMillis() / 1000d;
        final double delta = serverTimeDelta;
        final boolean isCachedDeltaAvailable = !Double.isNaN(delta);
        if (isCachedDeltaAvailable) {
            // An offset within one second of the cached one is not rewritten.
            if (Math.abs(delta - upTimeDelta) <= 1) {
                return;
            }
        }
        serverTimeDelta = upTimeDelta;
        backupDelta = wallTimeDelta;
        // Stored truncated to whole seconds; the in-memory value keeps its fraction until the next
        // load.
        final long upTimeDeltaLong = (long) upTimeDelta;
        MRGSLog.d("Saving server time delta: " + upTimeDeltaLong);
        // apply() writes asynchronously; the in-memory fields are already updated before it runs.
        getSharedPreferences(CACHED_DELTA_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(BOOT_TIME_KEY, getCurrentBootTime())
                .putLong(REALTIME_DELTA_KEY, upTimeDeltaLong)
                .putLong(BACKUP_DELTA_KEY, (long) wallTimeDelta)
                .apply();
    }

}
