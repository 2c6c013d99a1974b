/*
 * End-to-end check. The example activity is set up, then paused and stopped under Robolectric. The
 * test then waits for four server actions in turn, failing on the first that does not arrive
 * within 30 seconds.
 */
package example;

import static org.junit.Assert.assertNotNull;

import games.my.mrgs.TestSdk;
import games.my.mrgs.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example game under Robolectric against the stand-in server and prints what the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

    @Test
    public void runsTheExample() throws Exception {
        // the stand-in on a free loopback port, and the user default that points the SDK at it
        StandInServer server = TestSdk.server();

        // the game goes to the background: the SDK flushes its events and metrics
        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop();

        // The actions are awaited in this order, each for up to 30 s, so a failing run can take up
        // to two minutes.
        for (String action : new String[]{"applicationRun", "userLogin", "events", "metrics"}) {
            StandInServer.Received received = server.awaitAction(action, 30_000);
            System.out.println("stand-in got " + action + ": " + received);
            assertNotNull(action, received);
        }
    }
}
