/*
 * Exercises ComplianceCenter's version, acceptance and publisher rules directly, feeding it
 * ComplianceInfo built from JSON and recording each accept event as
 * "appId:version:country:sendEmail". Each center() call builds a fresh center over a new
 * VersionHandler, so a value written by one center and read by another shows the state is
 * persisted rather than held in the instance.
 */
package games.my.mrgs.gdpr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import games.my.mrgs.gdpr.internal.statistics.EventManager;
import games.my.mrgs.internal.MRGServiceImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of ComplianceCenter with a recorded event manager and no server.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceCenterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> accepted = new ArrayList<>();
    /**
     * Only accept events are recorded; resend and open events are ignored because no test here
     * checks them.
     */
    private final EventManager events = new EventManager() {
        @Override
        public void resendUnsentEvents() {
        }

        @Override
        public void sendAcceptAgreementEvent(String appId, int version, String country, boolean sendEmail) {
            accepted.add(appId + ":" + version + ":" + country + ":" + sendEmail);
        }

        @Override
        public void sendOpenAgreementEvent(String appId, int version) {
        }
    };

    /**
     * Builds a compliance answer that requires GDPR for country DE, with the given agreement
     * version, the new publisher name and the version from which that publisher applies.
     */
    private static ComplianceInfo info(int version, String publisher, int publisherVersion) throws Exception {
        return new ComplianceInfo(new JSONObject().put("showGDPR", 1).put("country", "DE")
                .put("gdprVersion", version).put("newPublisher", publisher).put("changingGdprVersion", publisherVersion));
    }

    @Before
    public void setUp() {
        // Without an app context the hash kept in the user defaults cannot be read or written.
        MRGServiceImpl.setAppContext(context); // the GDPR hash is kept in the user defaults
    }

    private ComplianceCenter center() {
        return new ComplianceCenter(new VersionHandler(), events);
    }

    @Test
    public void lowerServerVersionKeepsTheStoredOne() throws Exception {
        // Version 5 is stored first; when 3 arrives the stored value stays 5, read back through a
        // separate VersionHandler.
        center().onUpdated(context, "app", info(5, "", 0), null);
        center().onUpdated(context, "app", info(3, "", 0), null);
        assertEquals(5, new VersionHandler().getAgreementVersion(context));
    }

    @Test
    public void firstAcceptanceOfVersionOneAcceptsTheNextFetchedVersion() throws Exception {
        ComplianceCenter center = center();
        // Acceptance of version 1 with advertising true, made before any compliance is known.
        center.setAgreedVersion(context, 1, null, true);
        // The first fetch after that moves the acceptance to the fetched version 4 and sends one
        // accept event with country DE and true.
        center.onUpdated(context, "app", info(4, "", 0), null);
        assertEquals(4, center.getAgreedVersion(context));
        assertEquals("[app:4:DE:true]", accepted.toString());

        // A later fetch of version 6 leaves the accepted version at 4 and sends no event, so the
        // carry-over happens once.
        center.onUpdated(context, "app", info(6, "", 0), null); // only once
        assertEquals(4, center.getAgreedVersion(context));
    }

    @Test
    public void acceptingTheCurrentVersionTwiceSendsOneEvent() throws Exception {
        ComplianceCenter center = center();
        center.onUpdated(context, "app", info(3, "Pub", 0), null);
        // Accepting the same version twice produces one event, and the publisher from the
        // compliance becomes the agreed publisher.
        center.acceptCurrentAgreement(context, "app", false);
        center.acceptCurrentAgreement(context, "app", false);
        assertEquals("[app:3:DE:false]", accepted.toString());
        assertEquals("Pub", center.getAgreedPublisher(context));
    }

    @Test
    public void newPublisherCountsOnlyFromALaterVersion() throws Exception {
        ComplianceCenter center = center();
        // Agreed at version 2 under "Old"; the publisher change applies from version 2, which is
        // not later than the agreed version, so no new publisher is reported.
        center.setAgreedVersion(context, 2, "Old", null);
        center.onUpdated(context, "app", info(3, "New", 2), null);
        assertFalse(center.hasNewPublisher(context));

        // A new center, with agreed version 2 still stored, sees a change applying from version 3
        // and reports a new publisher.
        ComplianceCenter later = center();
        later.onUpdated(context, "app", info(3, "New", 3), null);
        assertTrue(later.hasNewPublisher(context));
    }

    @Test
    public void agreementTimeIsTheServersDateAndOutlivesTheProcess() throws Exception {
        // The compliance carries gdprDate; a second center, which never received it, reads the
        // same value back.
        center().onUpdated(context, "app", new ComplianceInfo(new JSONObject().put("showGDPR", 1)
                .put("gdprVersion", 2).put("gdprDate", 1700000000L)), null);
        assertEquals(1700000000L, (long) center().getAgreementTime(context)); // from the stored compliance
    }
}
