/*
 * Checks that if the lifecycle subscription is reported but no app start follows within the
 * TRACKING_SESSIONS check time, self-diagnostics sends a "tracking session is broken" event
 * through the tracker. The event's diagnostic block must show that the applicationRun request was
 * made and answered, so the test waits for that reply before starting the check.
 */
package games.my.mrgs.internal.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.TestSdk;
import games.my.mrgs.stub.StandInServer;
import games.my.mrgs.tracker.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelfDiagnosticsTest {

    /**
     * Scans successful posts to the event stat path and returns the first array entry whose test
     * field is TRACKING_SESSIONS, or null when there is none.
     */
    private static JSONObject selfDiagnosticEvent(StandInServer server) throws Exception {
        for (StandInServer.Received received : server.received()) {
            if (received.path.endsWith("/event/stat/") && received.status == 200) {
                JSONArray events = received.bodyArray();
                for (int i = 0; i < events.length(); i++) {
                    if ("TRACKING_SESSIONS".equals(events.getJSONObject(i).optString("test"))) {
                        return events.getJSONObject(i);
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void failedCheckSendsTheSelfDiagnosticEvent() throws Exception {
        StandInServer server = TestSdk.start();
        assertTrue("applicationRun answered", server.awaitAction("applicationRun", 10000) != null);
        // The condition is never true, so this just runs the looper for 500 ms and lets the
        // applicationRun reply set its flag; the returned false is ignored.
        TestSdk.idleUntil(() -> false, 500);

        // Subscribed to the lifecycle, but no app start follows within the check time.
        SelfDiagnostics.core.onSubscribeOnLifecycleCalled();
        // Advances the main looper by exactly the check time so the delayed check fires with no
        // app start seen.
        ShadowLooper.idleMainLooper(SelfDiagnostics.Tests.TRACKING_SESSIONS.getCheckTime(), TimeUnit.MILLISECONDS);

        JSONObject event = null;
        // Up to 50 rounds of 200 ms: each flushes the tracker's buffered events to the server and
        // scans again.
        for (int i = 0; i < 50 && event == null; i++) {
            Tracker.getInstance().flush();
            Thread.sleep(200);
            event = selfDiagnosticEvent(server);
        }
        assertTrue("event sent", event != null);
        assertEquals("tracking session is broken", event.getString("message"));
        JSONObject applicationRun = event.getJSONObject("diagnostic").getJSONObject("application_run");
        assertTrue(applicationRun.getBoolean("request_called"));
        assertTrue("the reply set the flag", applicationRun.getBoolean("response_success"));
    }
}
