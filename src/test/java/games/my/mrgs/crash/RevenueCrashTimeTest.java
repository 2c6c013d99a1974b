/*
 * Sends a purchase, a handled exception and a thread crash through the SDK, and checks the bodies
 * StandInServer received. A revenue without a currency must be refused when it is built, and the
 * server time must follow the clock of the server's replies. find scans every received request and
 * keeps the last body with the action and key; bodies that fail to parse as JSON are skipped.
 */
package games.my.mrgs.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.stub.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Revenue, crash reports and server time, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RevenueCrashTimeTest {

    /**
     * The POST body of the latest request with this action that has the key, or null.
     */
    private static JSONObject find(StandInServer server, String action, String key) {
        JSONObject found = null;
        for (StandInServer.Received r : server.received()) {
            try {
                // Later matches overwrite found, so the most recent request wins.
                if (action.equals(r.action) && r.bodyObject().has(key)) found = r.bodyObject();
            } catch (Exception ignored) {
            }
        }
        return found;
    }

    @Test
    public void revenueReachesTheStandInAsAPurchase() throws Exception {
        StandInServer server = TestSdk.start();
        MRGSMetrics.addPurchase(MRGSRevenue.newBuilder("t-1", "gems", 0.99f, "USD").setTitle("Gems").build());

        // The purchase is sent asynchronously, so the test waits until a purchase body with a
        // "purchase" object exists.
        assertTrue(TestSdk.idleUntil(() -> find(server, "purchase", "purchase") != null, 15_000));
        JSONObject purchase = find(server, "purchase", "purchase").getJSONObject("purchase");
        assertEquals("t-1", purchase.getString("transactionId"));
        assertEquals("Gems", purchase.getString("title"));
    }

    @Test
    public void revenueWithoutCurrencyIsRefused() {
        try {
            // An empty currency makes build throw IllegalArgumentException with a message starting
            // "priceCurrency".
            MRGSRevenue.newBuilder("t-2", "gems", 1f, "").build();
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("priceCurrency"));
        }
    }

    @Test
    public void handledExceptionAndCrashReachTheStandIn() throws Exception {
        StandInServer server = TestSdk.start();
        MRGSCrashReports.sendHandleException("lost save", "SaveError");
        AtomicReference<Throwable> handedOver = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced so the thread's exception can be captured; the finally
        // block restores the previous one so other tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOver.set(e));
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "game-thread");
        try {
            // The thread is subscribed before it starts, so its crash is reported.
            MRGSCrashReports.subscribe(thread);
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // After it is reported, the exception must still reach the default handler.
        assertEquals("boom", handedOver.get().getMessage());

        // Both reports use the HandleException action. The handled one is told apart by its
        // "Description" key and the crash by "ExceptionBacktrace".
        assertTrue(TestSdk.idleUntil(() -> find(server, "HandleException", "Description") != null
                && find(server, "HandleException", "ExceptionBacktrace") != null, 20_000));
        assertEquals("SaveError", find(server, "HandleException", "Description").getString("Reason"));
        JSONObject crash = find(server, "HandleException", "ExceptionBacktrace");
        assertEquals("boom", crash.getString("ExceptionReason"));
        assertEquals("game-thread", crash.getString("threadName"));
    }

    @Test
    public void serverTimeComesFromTheRepliesClock() throws Exception {
        StandInServer server = TestSdk.start();
        // the stand-in's clock runs 20 minutes ahead (less than its tokens' lifetime)
        server.set("clock.offset", "1200");
        try {
            MRGSCrashReports.sendHandleException("tick");
            assertTrue(TestSdk.idleUntil(
                    () -> MRGService.getInstance().getServerTime() - System.currentTimeMillis() / 1000 > 1100, 20_000));
        } finally {
            // The offset is reset in finally so later requests see the normal clock even if the
            // wait fails.
            server.set("clock.offset", "0");
        }
    }
}
