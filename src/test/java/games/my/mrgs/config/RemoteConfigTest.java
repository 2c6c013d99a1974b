/*
 * Remote config tests. Starting the SDK requests the config; a later updateConfig must reach
 * registered listeners with the server's current values, and a fresh RemoteConfigImpl must read
 * back the last config saved. uploadFinished is also fed replies directly to show that only a
 * complete config reply changes the kept config.
 */
package games.my.mrgs.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void startAsksForConfigListenersHearItAndStorageKeepsIt() throws Exception {
        StandInServer server = TestSdk.start();
        // the start asked for the config
        assertNotNull(server.awaitAction("config", 10000));

        server.set("config.billingVersion", "2");
        // A CopyOnWriteArrayList lets the waiting thread stream the list while listener calls add
        // to it.
        List<MRGSConfig> heard = new CopyOnWriteArrayList<>();
        MRGSRemoteConfig.OnUpdateConfigListener listener = heard::add;
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(listener);
        MRGSRemoteConfig.getInstance().updateConfig();
        // (the start's own reply may still come first)
        assertTrue(TestSdk.idleUntil(() -> heard.stream().anyMatch(MRGSConfig::isNewBillingAvailable), 15000));
        MRGSRemoteConfig.getInstance().removeOnUpdateConfigListener(listener);
        // After the listener is removed, the server value is put back so it does not carry into
        // other requests.
        server.set("config.billingVersion", "1");

        // a later run, before any reply, reads the saved config back
        MRGSConfig saved = new RemoteConfigImpl().getLatestConfig();
        // The saved config must match the JSON of the last config the listener heard, not of the
        // first.
        assertEquals(heard.get(heard.size() - 1).getOriginalJson(), saved.getOriginalJson());
    }

    @Test
    public void replyWithoutResponseKeepsConfig() throws Exception {
        TestSdk.start();
        RemoteConfigImpl config = new RemoteConfigImpl();
        // Only the first reply raises billingVersion to 2. The assertion below shows that the
        // empty response, the missing response and the reply without an action leave it that way.
        config.uploadFinished("{\"action\":\"config\",\"response\":{\"billingVersion\":2}}", null);
        config.uploadFinished("{\"action\":\"config\",\"response\":{}}", null);
        config.uploadFinished("{\"action\":\"config\"}", null);
        config.uploadFinished("{\"response\":{\"billingVersion\":1}}", null);
        assertTrue(config.getConfig().isNewBillingAvailable());
    }
}
