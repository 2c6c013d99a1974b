package games.my.mrgs.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.stub.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * Set again from TestSdk.start before each test; find reads the requests it recorded.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start();
    }

    /** Flushes the tracker until the stand-in got, at the endpoint, an event whose key has the value. */
    private JSONObject awaitEvent(String endpoint, String key, String value) throws Exception {
        // A one-element array lets the lambda hand the match back, since a lambda can only capture
        // effectively final locals.
        JSONObject[] found = new JSONObject[1];
        // Flushing on every poll sends queued events at once instead of waiting for the tracker's
        // own schedule. On timeout the message names the key, the value and the endpoint.
        assertTrue(key + "=" + value + " not at " + endpoint, TestSdk.idleUntil(() -> {
            Tracker.getInstance().flush();
            found[0] = find(endpoint, key, value);
            return found[0] != null;
        }, 15000));
        return found[0];
    }

    /**
     * Because the path must end with the endpoint, "/event/custom/" matches ".../event/custom/"
     * but not ".../event/custom/add/" or ".../event/custom/profile/". This keeps the plain, object
     * and profile events apart. A body that is not a JSON array is skipped, and the first match in
     * arrival order wins.
     */
    private JSONObject find(String endpoint, String key, String value) {
        for (StandInServer.Received r : server.received()) {
            if (!"events".equals(r.action) || r.status != 200 || !r.path.endsWith(endpoint)) continue;
            try {
                JSONArray events = r.bodyArray();
                for (int i = 0; i < events.length(); i++) {
                    // optString turns numbers into text, so a JSON 5 matches "5". A missing key
                    // gives "", so an empty value would match any event without that key.
                    if (value.equals(events.getJSONObject(i).optString(key))) return events.getJSONObject(i);
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /**
     * Takes alternating keys and values, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws at keysAndValues[i + 1], a key that is not a String throws ClassCastException, and a
     * repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void trackEventSendsDefaultsAndParamsToCustomEndpoint() throws Exception {
        // The default score 0 must lose to the event's own score 7, which is asserted below.
        MRGSTracker.setDefaultEventParameters(map("build", "b1", "score", 0));
        MRGSTracker.trackEvent("level_up", map("score", 7));
        // The test expects the request path to end in "/event/game/quest/", with a trailing slash
        // the parameter lacks.
        MRGSTracker.trackEvent("mrgs_custom_endpoint", map("mrgs_endpoint", "event/game/quest", "quest", "q1"));

        JSONObject event = awaitEvent("/event/custom/", "eventName", "level_up");
        // The defaults are static and would be stamped onto every later event if left set.
        MRGSTracker.setDefaultEventParameters(Collections.emptyMap());
        assertEquals("b1", event.getString("build"));
        assertEquals(7, event.getInt("score"));
        assertFalse(event.getString("deviceId").isEmpty());
        // the game's endpoint: no eventName, the endpoint parameter stays
        JSONObject quest = awaitEvent("/event/game/quest/", "quest", "q1");
        assertFalse(quest.has("eventName"));
        assertEquals("event/game/quest", quest.getString("mrgs_endpoint"));
    }

    @Test
    public void eventObjectsGoToTheirOwnEndpoints() throws Exception {
        // A CustomEvent object goes to "/event/custom/add/", not to the "/event/custom/" that
        // trackEvent(name, params) uses.
        MRGSTrackerEvents.CustomEvent custom = new MRGSTrackerEvents.CustomEvent("opened_shop");
        custom.setLevel(3);
        MRGSTracker.trackEvent(custom);
        MRGSTracker.trackEvent(new MRGSTrackerEvents.ComposableEvent("event/recsys/ingame", map("item", "sword")));
        MRGSTracker.trackEvent(new MRGSTrackerChatMessageEvent("hi all",
                Collections.singletonList(new MRGSTrackerChatMessageEvent.Recipient("u2"))));

        assertEquals(3, awaitEvent("/event/custom/add/", "eventName", "opened_shop").getInt("level"));
        awaitEvent("/event/recsys/ingame/", "item", "sword");
        JSONObject chat = awaitEvent("/event/chat/add/", "message", "hi all");
        // The chat event carries the fixed name "chat" and each recipient as an object holding
        // userId.
        assertEquals("chat", chat.getString("eventName"));
        assertEquals("u2", chat.getJSONArray("recipients").getJSONObject(0).getString("userId"));
    }

    @Test
    public void profilesAreStampedAndUserProfileCarriesUser() throws Exception {
        MRGSTrackerProfile profile = new MRGSTrackerProfile();
        profile.putParam("nickname", "neo");
        MRGSTracker.trackProfile(profile);
        // The profile is expected to be stamped with a positive updateTime.
        assertTrue(awaitEvent("/event/custom/profile/", "nickname", "neo").getInt("updateTime") > 0);

        // Only the user profile picks up this id; logoutCurrentUser at the end clears it so later
        // tests run without a user.
        MRGSUsers.getInstance().setUserId("user-42");
        MRGSTrackerUserProfile user = new MRGSTrackerUserProfile();
        user.putParam("clan", "red");
        MRGSTracker.trackUserProfile(user);
        assertEquals("user-42", awaitEvent("/event/custom/profile/", "clan", "red").getString("userId"));
        MRGSUsers.getInstance().logoutCurrentUser();
    }

    @Test
    public void adRevenueReachesListenerAndStandIn() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // The listener field is replaced directly and cleared before the size check below.
        MRGServiceImpl.getInstance().trackers.adRevenueListener =
                (monetization, mediation, revenue, currency, params) -> heard.add(monetization + " " + revenue + " " + currency);
        MRGSTracker.trackAdRevenue("applovin", "max", 0.25, "USD");
        MRGSTracker.trackAdRevenue("ironsource", "max", 1.5, "EUR", map("ad_unit", "banner1", "placement", 2));
        // An empty monetization network is refused, so only two entries reach the listener.
        MRGSTracker.trackAdRevenue("", "max", 1.0, "EUR");

        JSONObject plain = awaitEvent("/event/adRevenue/", "monetizationNetwork", "applovin");
        assertEquals(0.25, plain.getDouble("eventRevenue"), 0);
        assertEquals("USD", plain.getString("eventRevenueCurrency"));
        JSONObject withParams = awaitEvent("/event/adRevenue/", "monetizationNetwork", "ironsource");
        assertEquals("banner1", withParams.getString("adUnit"));
        // ad_unit is lifted out as adUnit, and the remaining parameters become a JSON string with
        // values as text: placement 2 gives {"placement":"2"}.
        assertEquals("{\"placement\":\"2\"}", withParams.getString("customParams"));
        MRGServiceImpl.getInstance().trackers.adRevenueListener = null;
        // the empty network is refused on the caller's thread, before the listener
        assertEquals(2, heard.size());
        assertTrue(heard.contains("applovin 0.25 USD"));
    }

    @Test
    public void adRevenueGoesToAppsFlyerOnceTheConfigAllows() throws Exception {
        server.set("config.afAdRevenueReportingEnabled", "true");
        MRGSRemoteConfig.getInstance().updateConfig();
        assertTrue(TestSdk.idleUntil(() -> MRGSRemoteConfig.getInstance().getConfig().isAfAdRevenueReportingEnabled(), 15000));
        server.set("config.afAdRevenueReportingEnabled", "false");

        MRGSTracker.trackAdRevenue("vungle", "max", 0.75, "USD");
        // the analytics module logs each event it is handed
        assertTrue(TestSdk.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(item ->
                item.msg.startsWith("MRGSAppsFlyer sendEvent af_ad_revenue")), 10000));
    }

    @Test
    public void engineBridgeParsesJson() throws Exception {
        // The bridge methods are not public, so they are reached by reflection. invoke(null, ...)
        // works only because they are static. trackAdRevenue takes network, mediation, currency,
        // revenue and then the JSON text.
        Method trackEvent = TrackerUtils.class.getDeclaredMethod("trackEvent", String.class, String.class);
        Method adRevenue = TrackerUtils.class.getDeclaredMethod("trackAdRevenue",
                String.class, String.class, String.class, double.class, String.class);
        trackEvent.setAccessible(true);
        adRevenue.setAccessible(true);
        trackEvent.invoke(null, "bridge_event", "{\"coins\":5}");
        // Malformed JSON must not throw; an exception would come out of invoke as
        // InvocationTargetException and fail the test. Whether this event is sent is not checked.
        trackEvent.invoke(null, "bridge_broken", "{not json");
        adRevenue.invoke(null, "unity", "max", "USD", 0.5, "{\"ad_type\":\"rewarded\"}");

        assertEquals(5, awaitEvent("/event/custom/", "eventName", "bridge_event").getInt("coins"));
        // ad_type from the bridge JSON is expected to arrive renamed to adType.
        assertEquals("rewarded", awaitEvent("/event/adRevenue/", "monetizationNetwork", "unity").getString("adType"));
    }

    @Test
    public void recordingDoesNotWaitForTheTrackersLock() throws Exception {
        // The worker's flushIfNeed() holds the tracker's lock; recording must not need it while it
        // holds the queue's lock, which flush takes next.
        Tracker tracker = Tracker.getInstance();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This thread holds the tracker's monitor until release is counted down. Awaiting held
        // ensures the lock is taken before the event is recorded.
        new Thread(() -> {
            synchronized (tracker) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        held.await();
        // flushes off the main thread, so a deadlock fails the wait instead of hanging the test
        ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor();
        // The flusher thread calls flush every 50 ms, starting at once.
        flusher.scheduleWithFixedDelay(tracker::flush, 0, 50, TimeUnit.MILLISECONDS);
        try {
            MRGSTracker.trackEvent("while_locked", null);
            // The test polls with find, not awaitEvent, so the test thread never calls flush
            // itself.
            assertTrue(TestSdk.idleUntil(() -> find("/event/custom/", "eventName", "while_locked") != null, 15000));
        } finally {
            // The finally block frees the holding thread and stops the flusher even when the wait
            // fails, so neither outlives the test.
            release.countDown();
            flusher.shutdownNow();
        }
    }

    @Test
    public void endpointRules() {
        // A fresh Tracker is enough here, since getEndpoint is called directly.
        Tracker tracker = new Tracker();
        // mapped names keep their endpoint whatever the params say
        assertEquals("event/chat/add/", tracker.getEndpoint(MRGSTrackerEvents.CHAT_MESSAGE, map("mrgs_endpoint", "event/x/")));
        // An unmapped name with null params falls back to "event/custom/".
        assertEquals("event/custom/", tracker.getEndpoint("anything", null));
        assertEquals("event/x/", tracker.getEndpoint("mrgs_custom_endpoint", map("mrgs_endpoint", "event/x/")));
        // An mrgs_endpoint that is not a String gives no endpoint at all.
        assertNull(tracker.getEndpoint("mrgs_custom_endpoint", map("mrgs_endpoint", 5)));
    }
}
