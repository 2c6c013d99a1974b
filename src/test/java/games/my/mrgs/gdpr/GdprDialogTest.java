/*
 * GDPR dialog tests against StandInServer, started through GdprTestSdk. Each test uses a new GDPR
 * instance and its own app id, so that filtering server.gdprEvents by app id keeps their open and
 * accept events apart. show clears results and waits until either a result or the dialog tagged
 * "MRGSGDPR" appears; null means the dialog is showing. The tests cover an accepted agreement
 * stored and reported, an update page that back declines, nothing shown outside GDPR and PIPA, and
 * the PIPA page.
 */
package games.my.mrgs.gdpr;

import static games.my.mrgs.gdpr.GdprTestSdk.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.gdpr.MRGSGDRPShowResult.Reason;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.stub.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GdprDialogTest {
    private final List<MRGSGDRPShowResult> results = new ArrayList<>();
    private StandInServer server;
    private Activity activity;
    private MRGSGDPRShowParams params;

    @Before
    public void setUp() throws Exception {
        server = GdprTestSdk.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        params = new MRGSGDPRShowParams();
        // With advertising requested and a localization that labels the button, the page contains
        // both the contact checkbox and the text "Accept all".
        params.setWithAdvertising(true);
        params.addLocalization(new MRGSGDPRLocalization("en", Collections.singletonMap("button", "Accept all")));
    }

    private MRGSGDRPShowResult show(GDPR gdpr, String appId) throws Exception {
        results.clear();
        gdpr.showAgreementIfNeed(activity, appId, params, results::add);
        await(() -> !results.isEmpty() || dialog() != null);
        return results.isEmpty() ? null : results.get(0);
    }

    private DialogFragment dialog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSGDPR");
    }

    private WebView webView() throws Exception {
        await(() -> dialog() != null && dialog().getView() != null);
        // The dialog's root is a ViewGroup whose first child is the WebView.
        return (WebView) ((ViewGroup) dialog().getView()).getChildAt(0);
    }

    private List<JSONObject> events(String action, String appId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.gdprEvents()) {
            // optString returns an empty string for a missing key, so events without an action or
            // appId never match.
            if (action.equals(event.optString("action")) && appId.equals(event.optString("appId"))) found.add(event);
        }
        return found;
    }

    @Test
    public void acceptedAgreementIsStoredAndReported() throws Exception {
        server.set("gdpr.version", "3");
        GDPR gdpr = new GDPR();
        // The reset clears any stored agreement, so version 3 counts as new and the dialog opens.
        gdpr.reset(activity);
        assertNull(show(gdpr, "dialogApp"));

        WebView webView = webView();
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("name=\"checkboxContact\""));
        assertTrue(page.contains("Accept all"));
        // Opening the dialog sends one "mrgsgdpr_open" event for this app.
        await(() -> events("mrgsgdpr_open", "dialogApp").size() == 1);

        // the form's submit: about:blank with the ticked boxes
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "about:blank?checkboxAgree=on&checkboxContact=on");
        await(() -> !results.isEmpty());
        assertEquals(Reason.AGREEMENT_ACCEPTED, results.get(0).getReason());
        MRGSGDPRAcceptedAgreement accepted = results.get(0).getAcceptedAgreement();
        assertEquals(3, accepted.getVersion());
        assertTrue(accepted.isAdvertisingAccepted());
        // The accepted version is stored and readable through GDPR, and the dialog has closed.
        assertEquals(3, gdpr.getAcceptedAgreement(activity).getVersion());
        assertNull(dialog());

        await(() -> events("mrgsgdpr", "dialogApp").size() == 1);
        JSONObject event = events("mrgsgdpr", "dialogApp").get(0);
        assertEquals("3", event.getString("agreementVersion"));
        // The ticked checkboxContact is sent as sendEmail "1", and the hash matches the one in the
        // accepted agreement.
        assertEquals("1", event.getString("sendEmail"));
        assertEquals(accepted.getGDPRHash(), event.getString("hash"));

        // nothing new: no dialog
        assertEquals(Reason.NO_AGREEMENT_UPDATES, show(gdpr, "dialogApp").getReason());
    }

    @Test
    public void newVersionShowsUpdatePageAndBackDeclines() throws Exception {
        GDPR gdpr = new GDPR();
        gdpr.reset(activity);
        // Stores version 2 as accepted with advertising, so version 4 from the server counts as
        // new and the update page is used.
        gdpr.setAgreedVersion(activity, 2, "", true);
        server.set("gdpr.version", "4");
        assertNull(show(gdpr, "updateApp"));

        // advertising was accepted before, so the update page without the contact box
        String page = shadowOf(webView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("updated"));
        assertFalse(page.contains("checkboxContact"));

        dialog().getDialog().onBackPressed();
        await(() -> !results.isEmpty());
        assertEquals(Reason.AGREEMENT_DECLINED, results.get(0).getReason());
        // Declining keeps the earlier accepted version 2 and leaves the newer one still pending.
        assertEquals(2, results.get(0).getAcceptedAgreement().getVersion());
        assertTrue(gdpr.hasNewAgreementVersion(activity));
    }

    @Test
    public void outsideGdprAndPipaShowsNothing() throws Exception {
        // With gdpr false and pipa not set, the result is OUTSIDE_SCOPE and no dialog opens.
        server.set("gdpr", "false");
        MRGSGDRPShowResult result = show(new GDPR(), "outsideApp");
        assertEquals(Reason.OUTSIDE_SCOPE, result.getReason());
        assertNull(dialog());
    }

    @Test
    public void pipaShowsPipaPage() throws Exception {
        // With gdpr false and pipa true, the dialog opens with the PIPA page instead of the GDPR
        // one.
        server.set("gdpr", "false").set("pipa", "true");
        GDPR gdpr = new GDPR();
        gdpr.reset(activity);
        assertNull(show(gdpr, "pipaApp"));
        assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains("Personal Information Protection"));
    }
}
