/*
 * Shared test fixture. server() starts one StandInServer and re-points the SDK's app context and
 * host setting at the current Robolectric Application. start() also starts the SDK and copies its
 * activity-lifecycle callbacks onto later Applications. The fields started and followed record the
 * Application the SDK first registered with, and the one that already got copies. idleUntil pumps
 * the main looper for tests that wait on SDK callbacks.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.stub.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * Starts the stand-in server once per run and the SDK against it, as a game would.
 * The SDK keeps its state in statics, which live as long as Robolectric's sandbox: one start serves all tests.
 */
public final class TestSdk {
    public static final String APP_ID = "1001";
    public static final String SECRET = "test-secret";
    /**
     * Created on the first server() call and kept for the whole run.
     */
    private static StandInServer server;

    private TestSdk() {
    }

    /**
     * The stand-in, started once, and the setting that points the SDK at it.
     */
    public static synchronized StandInServer server() throws IOException {
        // When the SDK was started outside start(), its original Application is recorded here so
        // followActivities has a source to copy from.
        if (started == null && MRGService.getInstance().isInitialized()) {
            // started elsewhere (the example game): the Application it started with
            started = (android.app.Application) MRGServiceImpl.getAppContext();
        }
        // Reset on every call because each test gets a new Application. The SDK then reads and
        // writes the preferences of the current one.
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
        if (server == null) {
            // Port 0 asks the system for any free port; host() then reports the address in use.
            server = StandInServer.start(0);
        }
        // each test's Application has fresh preferences: the setting goes in every time
        MRGS.setUserDefaults("hostProvider.currentHost", server.host());
        return server;
    }

    /**
     * The stand-in and the SDK started against it (once: later calls only count as a second start).
     */
    public static synchronized StandInServer start() throws IOException {
        server();
        MRGServiceParams params = new MRGServiceParams(MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        // Analytics: AppsFlyer (the real SDK; its servers are out of reach) starts with a test dev key.
        params.setAppsFlyerParams(new games.my.mrgs.analytics.MRGSAppsFlyerParams("test-dev-key"));
        // Only the first start records its Application. A later call after initialization keeps
        // the original, so callbacks are copied from where the SDK registered them.
        if (!MRGService.getInstance().isInitialized()) {
            started = RuntimeEnvironment.getApplication();
        }
        MRGService.service(RuntimeEnvironment.getApplication(), APP_ID, SECRET, params);
        followActivities();
        // the game is in the foreground (an earlier test may have left it in the background)
        TransferManager.onResume();
        return server;
    }

    /**
     * started is the Application the SDK registered its callbacks on; followed is the last
     * Application that already received copies.
     */
    private static android.app.Application started;
    private static android.app.Application followed;

    /**
     * The SDK watches the activities of the Application it started with, and Robolectric makes a new
     * Application per test: the SDK's activity watchers are added to the current one too.
     */
    private static void followActivities() {
        android.app.Application current = RuntimeEnvironment.getApplication();
        // There is nothing to copy if the SDK never started or this test runs on the original
        // Application. The check against followed keeps the same callbacks from being registered
        // twice on one Application.
        if (started == null || current == started || current == followed) {
            return;
        }
        followed = current;
        try {
            // The callback list is a private field of Application, so it is read by reflection.
            java.lang.reflect.Field field = android.app.Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            field.setAccessible(true);
            for (Object callbacks : ((java.util.List<?>) field.get(started)).toArray()) {
                // Each callback is registered unchanged, so activities of the current test reach
                // the SDK.
                current.registerActivityLifecycleCallbacks((android.app.Application.ActivityLifecycleCallbacks) callbacks);
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test setup at once rather than leaving activities
            // unobserved.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs what the SDK posted to the main thread, until the condition holds or the time is out.
     */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline uses the wall clock. The condition is checked after each looper drain, so a
        // condition that already holds returns after one drain.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The 20 ms pause gives background threads time to post; a 20000 ms timeout allows
            // roughly 1000 rounds.
            Thread.sleep(20);
        }
        return false;
    }
}
