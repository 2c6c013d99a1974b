/*
 * Checks the analytics front end up to AppsFlyerLib. setUp starts the SDK through TestSdk and
 * takes its AnalyticsImpl. Each test proves delivery by finding the tracker's log line under the
 * MRGService tag that starts with the expected event text. The purchase tests check how store JSON
 * or a map turns into af_purchase fields. The last test checks that init refuses a missing dev key
 * or params, and that an uninitialized instance skips events.
 */
package games.my.mrgs.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * The events end where they are handed to AppsFlyerLib: AppsFlyer keeps the last one's name in
 * its "appsflyer-data" preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * This is the current test's Application, the one TestSdk points the SDK at.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AnalyticsImpl analytics;

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
    }

    /**
     * The tracker logs each event right after AppsFlyerLib.logEvent took it (AppsFlyer then works
     * on its own thread, towards servers that are out of reach here).
     */
    private static void assertHandedToAppsFlyer(String what) {
        // ShadowLog keeps every log line of the test, so any earlier matching line satisfies the
        // check. The match is by prefix, so trailing fields may be left out of what.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MRGService")) {
            if (item.msg.startsWith("MRGSAppsFlyer " + what)) {
                return;
            }
        }
        throw new AssertionError("not handed to AppsFlyer: " + what);
    }

    @Test
    public void startGivesAppsFlyerTheGameEvents() throws Exception {
        // Building an activity drives the lifecycle callbacks through which the tracker gets its
        // first Activity.
        Robolectric.buildActivity(Activity.class).setup();
        assertNotNull("started with the first Activity", ((AppsFlyerTracker) analytics.getAppsFlyer()).activity);
        // The id the SDK reports must equal AppsFlyerLib's own UID for the tracker's context.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(((AppsFlyerTracker) analytics.getAppsFlyer()).context),
                MRGServiceImpl.getInstance().getAppsFlyerId());

        MRGSAnalytics.getInstance().sendEvent("level_up", Collections.singletonMap("level", (Object) 3));
        assertHandedToAppsFlyer("sendEvent level_up {level=3}");
    }

    @Test
    public void purchasesSubscriptionsAndTrialsReachAppsFlyer() {
        analytics.trackPurchase("{\"productId\":\"gems\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"type\":\"inapp\"}",
                "{\"orderId\":\"GPA.1\"}", 1, 0, false);
        // The expected revenue 0.99 is 990000 micros divided by one million. af_order_id comes
        // from the orderId in the second JSON string.
        assertHandedToAppsFlyer("sendEvent af_purchase {af_currency=USD, af_revenue=0.99, af_order_id=GPA.1, af_content_id=gems, af_quantity=1}");

        // One product priced 4.99 EUR serves both the subscription event and the trial event.
        PaymentCheck.Product product = new PaymentCheck.Product("vip", "EUR", 4.99);
        analytics.trackSubscription(SubscriptionEvent.newEvent("google", "GPA.2", product, true, false));
        // The two spaces after the event kind are part of the expected log text.
        assertHandedToAppsFlyer("sendSubscription  SubscriptionEvent{method='google', subscriptionId='vip'");
        analytics.trackTrial(TrialEvent.newEvent("google", "GPA.3", product));
        assertHandedToAppsFlyer("sendTrial  TrialEvent{method='google', subscriptionId='vip'");
    }

    @Test
    public void storePurchaseWithoutDiscountPriceIsLogged() throws Exception {
        MRGSMap purchase = new MRGSMap();
        purchase.put("productId", "coins");
        purchase.put("price_amount_micros", 1990000);
        purchase.put("price_currency_code", "USD");
        purchase.put("type", "inapp");
        analytics.trackSamsungPurchase(purchase, false);
        // 1990000 micros give af_revenue 1.99. The map has no order id, so af_order_id is empty.
        assertHandedToAppsFlyer("sendEvent af_purchase {af_currency=USD, af_revenue=1.99, af_order_id=, af_content_id=coins");
    }

    @Test
    public void initWithoutDevKeyOrParamsFails() {
        MRGServiceParams params = new MRGServiceParams(MRGSPlatform.ANDROID);
        // An empty dev key and a null AppsFlyer params object both make init return false.
        assertFalse(new AnalyticsImpl().init(context, params, new MRGSAppsFlyerParams("")));
        assertFalse(new AnalyticsImpl().init(context, params, null));
        // The failed inits ran on new instances, and the instance from setUp still reports an
        // AppsFlyer id.
        assertTrue(analytics.getAppsFlyer().getAppsFlyerId() != null);
        // An instance whose init never succeeded logs the skip instead of sending, and a null
        // params map is accepted.
        new AnalyticsImpl().sendEvent("ignored", null);
        assertHandedToAppsFlyer("sendEvent ignored skipped: AppsFlyer is not initialized");
    }
}
