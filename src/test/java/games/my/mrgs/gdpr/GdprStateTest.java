package games.my.mrgs.gdpr;

import static games.my.mrgs.gdpr.GdprTestSdk.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class GdprStateTest {

    /**
     * Counts the compliance requests the server received for one project id, which shows whether a
     * check was answered from cache.
     */
    private int complianceRequests(StandInServer server, String projectId) {
        int count = 0;
        for (StandInServer.Received r : server.received()) {
            if ("compliance".equals(r.action) && projectId.equals(r.id)) count++;
        }
        return count;
    }

    @Test
    public void complianceIsFetchedOnceAndAgreementStateFollowsIt() throws Exception {
        StandInServer server = GdprTestSdk.start().set("gdpr.version", "2").set("gdpr.publisher", "Pub");
        Context context = RuntimeEnvironment.getApplication();
        GDPR gdpr = new GDPR();
        // Clears stored state first; otherwise a cached compliance would answer the first check
        // and the request count would be 0.
        gdpr.reset(context);
        List<ComplianceInfo> infos = new ArrayList<>();
        List<ComplianceInfo> listened = new ArrayList<>();
        // The listener is a Kotlin function type, so the lambda has to return Unit.
        gdpr.addOnUpdateComplianceListener(context, (info, error) -> {
            listened.add(info);
            return Unit.INSTANCE;
        });

        gdpr.checkCompliance(context, "stateApp", infos::add);
        await(() -> infos.size() == 1);
        // No wait is needed: the cached answer is delivered before checkCompliance returns, so
        // infos already holds two entries while the listener has still seen only one.
        gdpr.checkCompliance(context, "stateApp", infos::add); // cached: at once, no request
        assertEquals(2, infos.size());
        assertEquals(1, listened.size());
        assertEquals(1, complianceRequests(server, "stateApp"));
        assertTrue(infos.get(1).isUnderGDPR());

        // The agreement reflects the fetched compliance: version 2, publisher "Pub", regulation
        // GDPR.
        MRGSGDPRAgreement agreement = gdpr.getAgreement(context);
        assertEquals(2, agreement.getVersion());
        assertEquals("Pub", agreement.getPublisher());
        assertEquals(MRGSGDPRRegulation.GDPR, agreement.getRegulation());
        // Before any acceptance there is no accepted agreement and the fetched version 2 counts as
        // new.
        assertNull(gdpr.getAcceptedAgreement(context));
        assertFalse(gdpr.hasAgreementAcceptedAtLeastOnce(context));
        assertTrue(gdpr.hasNewAgreementVersion(context));

        // Accepting version 2 from "Pub" with null advertising consent; the accepted record then
        // reports advertising as not accepted and carries a non-empty hash.
        gdpr.setAgreedVersion(context, 2, "Pub", null);
        MRGSGDPRAcceptedAgreement accepted = gdpr.getAcceptedAgreement(context);
        assertEquals(2, accepted.getVersion());
        assertFalse(accepted.isAdvertisingAccepted());
        assertFalse(accepted.getGDPRHash().isEmpty());
        assertTrue(gdpr.hasAgreementAcceptedAtLeastOnce(context));
        assertFalse(gdpr.hasNewAgreementVersion(context));
        assertFalse(gdpr.hasNewPublisher(context));

        // After reset the acceptance is gone again, which also leaves a clean state for later
        // tests.
        gdpr.reset(context);
        assertNull(gdpr.getAcceptedAgreement(context));
    }
}
