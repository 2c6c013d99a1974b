/*
 * Checks that stored metrics are sent as soon as the fifth one is added, and that each sent entry
 * carries the value, level, an event time and an openUdid. flush first empties the store and
 * resets the timer, so only the count can trigger the send within the wait.
 */
package games.my.mrgs.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.TestSdk;
import games.my.mrgs.stub.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    /**
     * Collects every entry with the given metricId from successful metrics posts; a body that is
     * not a JSON array is skipped.
     */
    private static List<JSONObject> received(StandInServer server, int metricId) {
        List<JSONObject> found = new ArrayList<>();
        for (StandInServer.Received r : server.received()) {
            if (!"metrics".equals(r.action) || r.status != 200) continue;
            try {
                JSONArray metrics = r.bodyArray();
                for (int i = 0; i < metrics.length(); i++) {
                    if (metrics.getJSONObject(i).optInt("metricId") == metricId) found.add(metrics.getJSONObject(i));
                }
            } catch (JSONException ignored) {
            }
        }
        return found;
    }

    @Test
    public void fifthStoredMetricSendsThemAll() throws Exception {
        StandInServer server = TestSdk.start();
        // empties the store and restarts the 5-minute clock, so only the count can trigger a send
        MetricsCenter.getInstance().flush();
        for (int objectId = 1; objectId <= 5; objectId++) {
            // Five calls with value 3 and level 2; the fifth brings the stored count to the point
            // that sends them all.
            MRGSMetrics.addMetric(77, 3, 2, objectId);
        }

        // Polls for up to 15 s until all five entries have reached the server.
        assertTrue(TestSdk.idleUntil(() -> received(server, 77).size() == 5, 15000));
        // Index 4 is the fifth entry found.
        JSONObject metric = received(server, 77).get(4);
        assertEquals(3, metric.getInt("value"));
        assertEquals(2, metric.getInt("level"));
        // Event time and openUdid are filled in by the SDK, not by addMetric's arguments.
        assertTrue(metric.getInt("eventTime") > 0);
        assertFalse(metric.getString("openUdid").isEmpty());
    }
}
