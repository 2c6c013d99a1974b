/*
 * Covers session bookkeeping. The first start sends applicationRun with device and application
 * facts. Stopping the last activity sends applicationExit, whose totals add the session to the
 * stored total. A day change moves the running session into the stored total and resets today's
 * count. Effective registration stays false until a first start has stored the application.
 */
package games.my.mrgs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.stub.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Its own sandbox (a config of its own), so the SDK starts here, on this test's Application,
 * whatever ran before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "games.my.mrgs.app")
public class ApplicationTest {

    @Test
    public void startAndActivityStopSendTheSessionRequests() throws Exception {
        // This holds because the class runs in its own sandbox, where the SDK statics start fresh.
        assertFalse(MRGService.getInstance().isInitialized());
        StandInServer server = TestSdk.start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        JSONObject run = server.awaitAction("applicationRun", 20000).bodyObject();
        assertTrue(run.getString("openUDID").length() > 0);
        assertEquals("Android", run.getString("platform"));
        assertTrue(run.has("model") && run.has("timeZone") && run.has("reachability"));
        JSONObject application = run.getJSONObject("application");
        assertEquals(activity.get().getPackageName(), application.getString("applicationBundleIdentifier"));
        // isFirstLaunch is 1 because this sandbox's preferences have never seen a start.
        assertEquals(1, application.getInt("isFirstLaunch"));
        assertTrue(MRGSApplication.getInstance().getInstallTime() > 0);

        // Read before the stop, so the exit's allSession can be checked as the stored total plus
        // this session.
        int storedTotal = MRGS.getUserDefaults("allSessionKey", 0);
        activity.stop(); // the app's last activity
        JSONObject exit = server.awaitAction("applicationExit", 20000).bodyObject();
        int session = exit.getInt("session");
        // A short test run keeps the session within 0 to 599.
        assertTrue(session >= 0 && session < 600);
        assertEquals(storedTotal + session, exit.getInt("allSession"));
        // Today's count already includes this session, so it is at least as large.
        assertTrue(exit.getInt("todaySession") >= session);
        assertTrue(exit.getJSONObject("application").has("applicationBundleIdentifier"));
    }

    @Test
    public void dayChangeAddsTheRunningSessionToTheStoredTotal() throws Exception {
        TestSdk.server();
        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        // 5000 is stored as the total, and the current day is set to tomorrow so dateChange sees a
        // different day.
        MRGS.setUserDefaults("allSessionKey", 5000);
        MRGS.setUserDefaults("currentDayKey", MRGS.day() + 1); // the session began on another day
        application.dateChange();
        int total = MRGS.getUserDefaults("allSessionKey", 0);
        // The running session is added: 5000 plus a session under 600 lands in 5000 to 5599.
        assertTrue("total " + total, total >= 5000 && total < 5600);
        assertEquals(MRGS.day(), MRGS.getUserDefaults("currentDayKey", 0));
        // Today's count restarts at 0; the default -1 would show that it was never written.
        assertEquals(0, MRGS.getUserDefaults("todaySessionKey", -1));
    }

    @Test
    public void noEffectiveRegistrationBeforeTheFirstStartStoredTheApplication() throws Exception {
        // Only server() runs here, never start(), so the SDK has not stored the application in
        // this test's preferences.
        TestSdk.server();
        assertFalse(((MRGSApplicationImpl) MRGSApplication.getInstance()).isEffectiveRegistration());
    }
}
