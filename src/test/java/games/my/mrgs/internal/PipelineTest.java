package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start, the request queue, the reply routing and the authorisation, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start();
    }

    @Test
    public void startSendsApplicationRunWithBearerToken() throws Exception {
        assertTrue(MRGService.getInstance().isInitialized());
        // Waits up to 20 s because the start request goes through the background queue.
        StandInServer.Received run = server.awaitAction("applicationRun", 20_000);
        assertNotNull(run);
        assertEquals(200, run.status);
        // The pipeline, not the test, attaches the token to the request.
        assertTrue(run.header("Authorization").startsWith("Bearer "));
    }

    @Test
    public void mapRequestReachesServerAndReplyComesBackToItsDelegate() throws Exception {
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String body, MRGSMap info) {
                replies.add(body);
            }

            @Override
            public void uploadFailed(MRGSMap request, String error, MRGSMap info) {
                replies.add("failed: " + error);
            }
        };
        MRGServiceImpl.getInstance().registerTransferManagerDelegate("pipelineCheck", delegate);
        // The GET map holds the query parameters, including the action that routes the reply; POST
        // holds the body fields.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "pipelineCheck"));
        request.put("POST", new MRGSMap("value", 42));
        // SEND_NOW in SENDING_PARAMS marks the request to be sent immediately.
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));
        MRGSTransferManager.addToSendingBuffer(request);

        // The capacity-one queue receives whichever callback runs first; poll blocks up to 20 s
        // for it.
        String reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertTrue(reply, reply.contains("\"action\":\"pipelineCheck\""));
        StandInServer.Received received = server.awaitAction("pipelineCheck", 1000);
        assertEquals(42, received.bodyObject().getInt("value"));
        assertTrue(received.header("Authorization").startsWith("Bearer "));
        // Removes the delegate from the shared singleton so it does not hear later requests with
        // the same action.
        MRGServiceImpl.getInstance().unregisterTransferManagerDelegate("pipelineCheck", delegate);
    }

    @Test
    public void refusedRequestReachesDelegateOfItsAction() throws Exception {
        server.set("status.refusedCheck", "404");
        BlockingQueue<String> failures = new ArrayBlockingQueue<>(1);
        MRGServiceImpl.getInstance().registerTransferManagerDelegate("refusedCheck", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String body, MRGSMap info) {
            }

            @Override
            public void uploadFailed(MRGSMap request, String error, MRGSMap info) {
                // The failure's info map carries the action, showing the failure was routed by
                // action name.
                failures.add(String.valueOf(info.get("action")));
            }
        });
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "refusedCheck")));
        assertEquals("refusedCheck", failures.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void tokenExpiresAfterLongUptime() throws Exception {
        // past 2^31 ms of uptime (about 25 days) an int cast before the division made every token look valid
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        AuthCenterImpl authCenter = new AuthCenterImpl(TestSdk.APP_ID, TestSdk.SECRET, MRGServiceImpl.getInstance().getHost());
        // authorize fetches a token before returning, so the center counts as authorized at once.
        assertNotNull(authCenter.authorize().accessToken);
        assertTrue(authCenter.isAuthorized());
        // Two hours later the same token is no longer valid and counts as soon expired, so its
        // lifetime is shorter than two hours.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertFalse(authCenter.isAuthorized());
        assertTrue(authCenter.isSoonExpired());
    }

    @Test
    public void storedQueueIsSentAtTheNextStart() throws Exception {
        // Builds a request the way the queue stores one: legacy URL with the action, a JSON body
        // and the action params.
        HttpRequest stored = new HttpRequest.Builder()
                .url(MRGServiceImpl.getInstance().getHost().makeLegacyUrl(TestSdk.APP_ID, new MRGSMap("action", "restoredCheck")))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, "{\"stored\":true}"))
                .params(new MRGSMap("action", "restoredCheck"))
                .build();
        // Written straight into the persisted queue, as if left over from an earlier run.
        new RequestStorage().write(Collections.singletonList(stored));

        // Opening the buffer reads the stored queue and sends what it holds.
        TransferManager.openSendingBuffer();

        StandInServer.Received received = server.awaitAction("restoredCheck", 20_000);
        assertNotNull(received);
        assertTrue(received.bodyObject().getBoolean("stored"));
    }

    @Test
    public void multipartValuesGoAsUtf8() throws Exception {
        MRGSRestClient client = new MRGSRestClient("http://" + server.host() + "/upload/");
        // Letters outside ASCII show whether the value is encoded as UTF-8.
        client.AddParam("name", "Zoë Ünal");
        client.Execute(MRGSRestClient.RequestMethod.POST);
        assertEquals(404, client.getResponseCode()); // the stand-in has no such endpoint, but keeps the body
        StandInServer.Received upload = null;
        for (StandInServer.Received received : server.received()) {
            if (received.path.equals("/upload/")) upload = received;
        }
        // The value must appear between the part headers' blank line and the closing CRLF exactly
        // as written.
        assertTrue(upload.body, upload.body.contains("\r\n\r\nZoë Ünal\r\n"));
    }
}
