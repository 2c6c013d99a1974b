/*
 * Runs the CCPA flow in its own sandbox, with the server told to report ccpa=true. Creating the
 * first activity brings up MRGSCCPA, which fetches compliance with the app id. Preference values
 * outside the range are ignored, and a later MRGSCCPAImpl on the same activity stops external
 * sharing, writing a flag to CcpaState's preferences and a line to the "MRGService" log. A GDPR
 * reset then brings the preference back to 0 and allows sharing again. mediatorSaid searches the
 * log lines Robolectric captured under that tag.
 */
package games.my.mrgs.ccpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import games.my.mrgs.TestSdk;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ccpa.CcpaState;

@RunWith(RobolectricTestRunner.class)
// Its own sandbox: the compliance is fetched once a process, so this test's settings must come first
@Config(instrumentedPackages = "games.my.mrgs.ccpa")
public class CcpaTest {

    private static boolean mediatorSaid(String text) {
        return ShadowLog.getLogsForTag("MRGService").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void firstActivityCreatesCcpaAndResetAllowsSharingAgain() throws Exception {
        // set returns the server itself, which allows chaining; it must come before the activity
        // starts so the compliance reply carries it.
        StandInServer server = TestSdk.start().set("ccpa", "true");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSCCPA ccpa = MRGSCCPA.getInstance();
        assertNotNull(ccpa);
        assertTrue(TestSdk.idleUntil(ccpa::isUnderCCPA, 10000));
        // The compliance request, which must have arrived within 1000 ms, carries TestSdk.APP_ID.
        assertEquals(TestSdk.APP_ID, server.awaitAction("compliance", 1000).id);

        ccpa.setCCPAUserPreference(3); // out of range
        // The rejected value leaves the preference at its default of 0.
        assertEquals(0, ccpa.getCCPAUserPreference());
        ccpa.setCCPAUserPreference(1);
        assertEquals(1, ccpa.getCCPAUserPreference());

        // the next start stops the sharing
        new MRGSCCPAImpl(activity);
        // The preferences are read through CcpaState before the reset, so the checks after the
        // reset see the same store.
        SharedPreferences state = new CcpaState(activity).preferences();
        assertTrue(state.getBoolean("has_disabled_external_sdks", false));
        assertTrue(mediatorSaid("AppsFlyer stops sharing"));
        assertFalse(mediatorSaid("AppsFlyer shares data with partners again"));

        // the game's GDPR reset reaches CCPA: preference back to 0, the sharing allowed again
        MRGSGDPR.getInstance().reset(activity);
        assertEquals(0, ccpa.getCCPAUserPreference());
        assertFalse(ccpa.isUnderCCPA());
        // The default here is true, so this passes only if the flag was actually written as false,
        // not merely removed.
        assertFalse(state.getBoolean("has_disabled_external_sdks", true));
        assertTrue(mediatorSaid("AppsFlyer shares data with partners again"));
    }
}
