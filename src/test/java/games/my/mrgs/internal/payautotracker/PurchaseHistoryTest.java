/*
 * Tests the in-app billing wrapper against a BillingClient whose purchase history the test sets up
 * front. The first test checks that ending the billing proxy activity after the SDK start sends
 * the history as a historyPurchase request. The others query the wrapper directly: a record
 * reported once is not reported again by a new wrapper, and a saved history file that is not a
 * JSON array does not stop the query.
 */
package games.my.mrgs.internal.payautotracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.PurchaseHistoryRecord;

import games.my.mrgs.MRGS;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.stub.StandInServer;
import games.my.mrgs.utils.MRGSFileManager;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

    /**
     * Builds a history record using the given token as the purchase token and in the signature,
     * with a fixed purchase time.
     */
    private static PurchaseHistoryRecord record(String token) throws Exception {
        return new PurchaseHistoryRecord("{\"productId\":\"gems\",\"purchaseToken\":\"" + token
                + "\",\"purchaseTime\":1700000000000}", "sig-" + token);
    }

    /**
     * The query waits for the billing connection, which is made in the background.
     */
    private static Set<InAppHistoryPurchase> query(InAppGoogleBillingClientWrapper wrapper) throws InterruptedException {
        // Stays null until the callback runs, which is what idleUntil waits for.
        AtomicReference<Set<InAppHistoryPurchase>> result = new AtomicReference<>();
        wrapper.getPurchaseHistory(purchases -> {
            result.set(purchases);
            return Unit.INSTANCE;
        });
        // Fails the test if the connection and query do not finish within 5 s.
        assertTrue(TestSdk.idleUntil(() -> result.get() != null, 5000));
        return result.get();
    }

    @Test
    public void billingActivityEndSendsHistoryPurchases() throws Exception {
        // Set before the SDK starts so any history query it runs sees this record.
        BillingClient.setPurchaseHistory(BillingClient.ProductType.INAPP, Collections.singletonList(record("tok-1")));
        StandInServer server = TestSdk.start();
        // The activity end is driven only once the remote config has loaded.
        assertTrue("config loaded", TestSdk.idleUntil(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null, 10000));

        // Creating and destroying the proxy activity stands for a billing flow ending, which leads
        // to the history being sent.
        Robolectric.buildActivity(ProxyBillingActivity.class).setup().destroy();

        StandInServer.Received sent = server.awaitAction("historyPurchase", 10000);
        assertNotNull(sent);
        JSONObject purchase = sent.bodyObject().getJSONObject("purchase");
        // The record's original JSON is passed as a string inside the purchase object, so it is
        // parsed again to read the token.
        assertEquals("tok-1", new JSONObject(purchase.getString("jsonOriginalPurchaseInfo")).getString("purchaseToken"));
    }

    @Test
    public void sentPurchasesAreNotSentAgainAfterRestart() throws Exception {
        TestSdk.server();
        BillingClient.setPurchaseHistory(BillingClient.ProductType.INAPP, Collections.singletonList(record("tok-2")));
        InAppGoogleBillingClientWrapper first = new InAppGoogleBillingClientWrapper();
        first.initialize(RuntimeEnvironment.getApplication());
        // The first wrapper reports the one record.
        assertEquals(1, query(first).size());

        InAppGoogleBillingClientWrapper restarted = new InAppGoogleBillingClientWrapper();
        restarted.initialize(RuntimeEnvironment.getApplication());
        // A new wrapper over the same saved state reports nothing, so sent tokens persist beyond
        // the wrapper instance.
        assertEquals(0, query(restarted).size());
    }

    @Test
    public void savedHistoryThatIsNotAJsonArrayDoesNotStopTheStart() throws Exception {
        TestSdk.server();
        // The file is encoded with the same key and Base64 steps the wrapper reads back, but its
        // content is "{}", an object rather than the expected array.
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes(StandardCharsets.UTF_8);
        byte[] saved = MRGS.encode(Base64.encode("{}".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), key);
        MRGSFileManager.writeFile(saved, MRGSFileManager.getWritableAppPath() + "savedHistoryPurchases.dat");
        BillingClient.setPurchaseHistory(BillingClient.ProductType.INAPP, Collections.singletonList(record("tok-3")));
        InAppGoogleBillingClientWrapper wrapper = new InAppGoogleBillingClientWrapper();
        wrapper.initialize(RuntimeEnvironment.getApplication());
        // The unreadable history is ignored and the record is still reported.
        assertEquals(1, query(wrapper).size());
    }
}
