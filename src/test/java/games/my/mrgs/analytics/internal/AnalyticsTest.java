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

import java.util.Collections;

/**
 * The events end where they are handed to AppsFlyerLib: AppsFlyer keeps the last one's name in
 * its "appsflyer-data" preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AnalyticsImpl analytics;

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
    }

    private String lastAppsFlyerEvent() {
        return context.getSharedPreferences("appsflyer-data", 0).getString("prev_event_name", null);
    }

    /**
     * AppsFlyer takes the event on its own thread.
     */
    private void assertHandedToAppsFlyer(String name) throws InterruptedException {
        assertTrue(name, TestSdk.idleUntil(() -> name.equals(lastAppsFlyerEvent()), 10000));
    }

    @Test
    public void startGivesAppsFlyerTheGameEvents() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        assertNotNull("started with the first Activity", ((AppsFlyerTracker) analytics.getAppsFlyer()).activity);
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(context), MRGServiceImpl.getInstance().getAppsFlyerId());

        MRGSAnalytics.getInstance().sendEvent("level_up", Collections.singletonMap("level", (Object) 3));
        assertHandedToAppsFlyer("level_up");
    }

    @Test
    public void purchasesSubscriptionsAndTrialsReachAppsFlyer() throws Exception {
        analytics.trackPurchase("{\"productId\":\"gems\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"type\":\"inapp\"}",
                "{\"orderId\":\"GPA.1\"}", 1, 0, false);
        assertHandedToAppsFlyer("af_purchase");

        PaymentCheck.Product product = new PaymentCheck.Product("vip", "EUR", 4.99);
        analytics.trackSubscription(SubscriptionEvent.newEvent("google", "GPA.2", product, true, false));
        assertHandedToAppsFlyer("af_subscribe");
        analytics.trackTrial(TrialEvent.newEvent("google", "GPA.3", product));
        assertHandedToAppsFlyer("af_start_trial");
    }

    @Test
    public void storePurchaseWithoutDiscountPriceIsLogged() throws Exception {
        MRGSMap purchase = new MRGSMap();
        purchase.put("productId", "coins");
        purchase.put("price_amount_micros", 1990000);
        purchase.put("price_currency_code", "USD");
        purchase.put("type", "inapp");
        analytics.trackSamsungPurchase(purchase, false);
        assertHandedToAppsFlyer("af_purchase");
    }

    @Test
    public void initWithoutDevKeyOrParamsFails() {
        MRGServiceParams params = new MRGServiceParams(MRGSPlatform.ANDROID);
        assertFalse(new AnalyticsImpl().init(context, params, new MRGSAppsFlyerParams("")));
        assertFalse(new AnalyticsImpl().init(context, params, null));
        assertTrue(analytics.getAppsFlyer().getAppsFlyerId() != null);
        new AnalyticsImpl().sendEvent("ignored", null);
        assertFalse("not sent before init", "ignored".equals(lastAppsFlyerEvent()));
    }
}
