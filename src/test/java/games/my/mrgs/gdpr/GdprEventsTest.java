package games.my.mrgs.gdpr;

import static games.my.mrgs.gdpr.GdprTestSdk.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.gdpr.internal.statistics.EventStorage;
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager;
import games.my.mrgs.gdpr.internal.statistics.GDPREventSender;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.stub.StandInServer;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdprEventsTest {

    @Test
    public void failedEventIsKeptAndSentAgainAtTheStart() throws Exception {
        StandInServer server = GdprTestSdk.start();
        Context context = MRGService.getAppContext();
        EventStorage storage = new EventStorage(context);
        // Empties the stored list so events left by earlier tests cannot change the counts below.
        storage.save(new ArrayList<>());
        // Every request through this client throws an IOException in the interceptor before
        // reaching the network, so each send fails and the event stays unsent.
        GDPREventSender offline = new GDPREventSender(new RestClient.Builder()
                .addInterceptor(chain -> {
                    throw new IOException("offline");
                })
                .build());

        new GDPREventManager(offline, storage).sendOpenAgreementEvent("eventsApp", 7);
        // Sending runs in the background; the wait polls until the failed event has been written
        // to storage.
        await(() -> storage.load().size() == 1);
        new GDPREventManager(offline, storage).sendOpenAgreementEvent("eventsApp", 7); // replaces, not piles up
        // No state signals that nothing more was added, so a fixed pause gives the second send
        // time to finish before the count is checked.
        Thread.sleep(300);
        assertEquals(1, storage.load().size());

        // what MRGServiceImpl.init calls
        new GDPR().resendUnsentEvents(context);
        await(() -> storage.load().isEmpty());
        // Keeps the last event carrying this app id, since the server may also hold events sent by
        // other tests.
        JSONObject sent = null;
        for (JSONObject event : server.gdprEvents()) {
            if ("eventsApp".equals(event.optString("appId"))) sent = event;
        }
        assertEquals("mrgsgdpr_open", sent.getString("action"));
        assertEquals("7", sent.getString("agreementVersion"));
    }
}
