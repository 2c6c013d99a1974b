/*
 * Helpers shared by the GDPR tests, so every test that starts through here sees the same server
 * settings whatever an earlier test changed.
 */
package games.my.mrgs.gdpr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.TestSdk;
import games.my.mrgs.stub.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The started SDK with the stand-in's GDPR settings back at their defaults; a wait that also
 * moves the main looper's clock (the dialog posts with delays).
 */
final class GdprTestSdk {

    static StandInServer start() throws Exception {
        // Each set returns the server itself, so the chain overwrites the four GDPR keys and hands
        // back the same server.
        return TestSdk.start().set("gdpr", "true").set("pipa", "false").set("gdpr.version", "1").set("gdpr.publisher", "");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit; past it the wait fails the test with an AssertionError instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advancing the main looper by 50 ms per round runs posted and delayed work the
            // condition may depend on, and the short real sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
