/*
 * Drives CoppaIml's dialog by submitting its web forms. setUp tells the server to report coppa,
 * resets both the COPPA and GDPR state, and installs a listener that records outcomes into heard.
 * show adds a callback that records into the same list. expect then waits for the stated number of
 * entries, requires exactly that list in that order (listener before callback) and clears it.
 * submit waits until the dialog's page holds a named form field, then passes an about:blank URL
 * with the query to the WebViewClient, the way the page's form submits.
 */
package games.my.mrgs.coppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.webkit.WebView;

import games.my.mrgs.TestSdk;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.stub.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Its own sandbox: the compliance is fetched once a process, so this test's settings must come first
@Config(instrumentedPackages = "games.my.mrgs.coppa")
public class CoppaTest {
    private final List<String> heard = new ArrayList<>();
    private StandInServer server;
    private Activity activity;
    private CoppaIml coppa;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start().set("coppa", "true");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        coppa = (CoppaIml) MRGSCOPPA.getInstance();
        // Both resets are needed: a stored birthday, a pending email or an accepted GDPR version
        // would otherwise change which page or outcome each test gets.
        coppa.reset();
        MRGSGDPR.getInstance().reset(activity);
        coppa.setOnShowResultListener(new MRGSCOPPA.OnShowResultListener() {
            @Override
            public void onShowResult(MRGSCOPPAShowResult result) {
                heard.add("listener " + result.getReason());
            }

            @Override
            public void onShowError(games.my.mrgs.MRGSError error) {
                heard.add("listener error " + error.getErrorCode());
            }
        });
    }

    private void show() {
        coppa.showJaldaRixIfNeed(activity, (result, error) ->
                heard.add(error != null ? "callback error " + error.getErrorCode() : "callback " + result.getReason()));
    }

    private void expect(String... outcome) throws Exception {
        // The wait stops at the expected count, but the equality check still fails if more entries
        // arrived or the order differs; heard.toString() is the failure message.
        assertTrue(heard.toString(), TestSdk.idleUntil(() -> heard.size() >= outcome.length, 10000));
        assertEquals(java.util.Arrays.asList(outcome), heard);
        heard.clear();
    }

    private DialogFragment dialog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSCoppaDialog");
    }

    private String page() {
        // Returns an empty string when there is no dialog, view or loaded page yet, so the
        // contains checks simply stay false while waiting.
        WebView web = dialog() != null ? (WebView) dialog().getView() : null;
        return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : "";
    }

    /**
     * Waits for the dialog's page with this form field and submits it with the query.
     */
    private void submit(String field, String query) throws Exception {
        assertTrue(field, TestSdk.idleUntil(() -> page().contains("name=\"" + field + "\""), 10000));
        WebView web = (WebView) dialog().getView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank?" + query);
    }

    @Test
    public void childGetsParentsAcceptanceThroughTheDialog() throws Exception {
        coppa.setUp(TestSdk.APP_ID, TestSdk.SECRET);
        // Restriction is enabled so that an unaccepted child flow ends on the restrict page rather
        // than closing.
        coppa.getParameters().setRestrictEnabled(true);
        // A birthday eight years back makes the user a child.
        String birthday = LocalDate.now().minusYears(8).toString();

        show();
        submit("birthday", "birthday=" + birthday);
        submit("email", "email=parent%40example.com");
        submit("check", "check=1"); // not accepted yet: the restrict page
        submit("restrict", "restrict=1");
        expect("listener USER_RESTRICTED", "callback USER_RESTRICTED");
        // The server keeps the parent's email together with the entered birthday.
        JSONObject kept = server.coppaEmails().get(0);
        assertEquals("parent@example.com", kept.getString("email"));
        assertEquals(birthday, kept.getString("birthday"));

        // the parent follows the link; the pending email opens the dialog at the check page
        URL link = new URL("http://" + server.host() + "/coppa/accept/?email=parent%40example.com");
        // Opening the accept link on the server marks the pending email as accepted, so the next
        // show can pass the check page.
        assertEquals(200, ((HttpURLConnection) link.openConnection()).getResponseCode());
        show();
        submit("check", "check=1");
        expect("listener EMAIL_ACCEPTED", "callback EMAIL_ACCEPTED");
        // The user stays underage after the parent has accepted.
        assertTrue(coppa.isUnderageUser(activity));

        MRGSGDPR.getInstance().setAgreedVersion(activity, 1, null, null); // nothing new to accept
        show();
        expect("listener NO_AGREEMENT_UPDATES", "callback NO_AGREEMENT_UPDATES");
    }

    @Test
    public void earlyOutcomesReachListenerThenCallback() throws Exception {
        // A null activity ends with error code 1 for both the listener and this callback, which
        // assumes error is non-null.
        coppa.showJaldaRixIfNeed(null, (result, error) -> heard.add("callback error " + error.getErrorCode()));
        expect("listener error 1", "callback error 1");
        // Empty credentials end with error code 3.
        coppa.setUp("", "");
        show();
        expect("listener error 3", "callback error 3");

        coppa.setUp(TestSdk.APP_ID, TestSdk.SECRET);
        // An already accepted agreement version makes the dialog skip COPPA and report
        // AGREEMENT_ACCEPTED; the reset then clears it for the next step.
        MRGSGDPR.getInstance().setAgreedVersion(activity, 1, null, null);
        show();
        expect("listener AGREEMENT_ACCEPTED", "callback AGREEMENT_ACCEPTED");
        MRGSGDPR.getInstance().reset(activity);

        show(); // an adult: stored, and asked no more
        submit("birthday", "birthday=" + LocalDate.now().minusYears(20));
        expect("listener USER_OVERAGED", "callback USER_OVERAGED");
        show();
        // The second show returns USER_OVERAGED straight away without any page, because the adult
        // birthday was stored.
        expect("listener USER_OVERAGED", "callback USER_OVERAGED");
    }

    @Test
    public void failedRequestKeepsThePageAndBackClosesTheDialog() throws Exception {
        // The server accepts only the real secret, so the token request made with the wrong one
        // fails.
        server.set("client_secret", TestSdk.SECRET);
        coppa.setUp(TestSdk.APP_ID, "wrong-secret");
        show();
        submit("birthday", "birthday=2999-01-01"); // a future date
        // The date check is made on submit, with no wait, and the dialog stays on the birthday
        // page.
        assertTrue(page().contains("valid date of birth"));
        submit("birthday", "birthday=" + LocalDate.now().minusYears(8));
        submit("email", "email=parent%40example.com"); // no token for a wrong secret
        assertTrue(TestSdk.idleUntil(() -> page().contains("Network error"), 10000));
        // Pressing back on the failed dialog ends with error code 5 for both receivers.
        dialog().getDialog().onBackPressed();
        expect("listener error 5", "callback error 5");
    }
}
