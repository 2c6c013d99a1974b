package games.my.mrgs.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class IntegrationCheckTest {

    @Test
    public void gameGetsTheReportAnsweredByTheServer() throws Exception {
        StandInServer server = TestSdk.start();
        // A bundle id that differs from the app's makes the console comparison in the report fail.
        server.set("integration.bundle_id", "com.other.game");
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();

        MRGService.getInstance().checkIntegration(result::set);

        // The result arrives asynchronously; idleUntil runs the looper until the callback fires or
        // 10 s pass.
        assertTrue(TestSdk.idleUntil(() -> result.get() != null, 10000));
        // The check request tells the server the platform and the versions of the bundled SDKs;
        // one version is matched by prefix.
        StandInServer.Received request = server.awaitAction("checkIntegration", 1000);
        assertEquals("android", request.bodyObject().getString("platform"));
        assertTrue(request.body, request.bodyObject().getJSONObject("sdks").getString("AppsFlyer").startsWith("6.13.0"));
        String report = result.get().getCheckResult();
        // FAILED follows from the bundle mismatch, even though the lines below show the other
        // checks passing.
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.get().getStatus());
        assertTrue(report, report.contains("MRGSAppIdPlatformIsValid: true"));
        assertTrue(report, report.contains("networkRequestCompletedSuccessfully: true"));
        assertTrue(report, report.contains("atLeastOneNetworkRequestCompleted: true"));
        assertTrue(report, report.contains("MRGS console has com.other.game"));
    }

    @Test
    public void releaseBuildIsNotChecked() {
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        // The result is read right after the call, so the callback must run before
        // checkIntegration returns.
        MRGSIntegrationCheck.getInstance().checkIntegration(new MRGServiceParams(MRGSPlatform.ANDROID), new MRGSModulesManager(), result::set);
        assertEquals(MRGSIntegrationCheckResult.Status.DISABLED, result.get().getStatus());
    }
}
