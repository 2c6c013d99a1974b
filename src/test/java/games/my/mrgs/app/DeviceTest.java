package games.my.mrgs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests share one StandInServer, and most also share one SDK start for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails the test if the condition does not hold within 20 seconds.
        assertTrue("timed out", TestSdk.idleUntil(condition, 20000));
    }

    private static int count(StandInServer server, String action) {
        int count = 0;
        // received() holds every request the shared server got during the run.
        for (StandInServer.Received received : server.received()) {
            if (action.equals(received.action)) count++;
        }
        return count;
    }

    @Test
    public void sendDictionaryHasTheDeviceFactsOnceTheOpenUdidIsKnown() throws Exception {
        TestSdk.start();
        MRGSDevice device = MRGSDevice.getInstance();
        assertTrue(device instanceof DeviceImpl);
        List<Object> maps = new ArrayList<>();
        // The map arrives through a callback, once the OpenUDID is known.
        device.getSendDictionary(maps::add);
        await(() -> maps.size() == 1);
        games.my.mrgs.MRGSMap map = (games.my.mrgs.MRGSMap) maps.get(0);
        assertEquals(device.getModel(), map.get("model"));
        assertEquals(device.getTimeZone(), map.get("timeZone"));
        // The time zone is a sign and four digits, for example +0300.
        assertTrue(device.getTimeZone().matches("[+-]\\d{4}"));
        assertTrue(((String) map.get("openUDID")).length() > 0);
    }

    @Test
    public void geoIpFailureIsNotKeptAndTheNextLoadAsksTheServerOnce() throws Exception {
        StandInServer server = TestSdk.start();
        List<MRGSGeoIpInfo> infos = new ArrayList<>();
        List<MRGSError> errors = new ArrayList<>();
        // Status 400 makes the next geoip request fail.
        server.set("status.geoip", "400");
        MRGSDevice.getInstance().getGeoIpInfo((info, error) -> {
            infos.add(info);
            errors.add(error);
        });
        await(() -> errors.size() == 1);
        // The failure delivers a null info together with a non-null error.
        assertNull(infos.get(0));
        assertNotNull(errors.get(0));

        // The failure status is cleared and the server now answers with the country de.
        server.set("status.geoip", null).set("country", "de");
        // Three loads in a row after the failure, which must share one request.
        for (int i = 0; i < 3; i++) {
            MRGSDevice.getInstance().getGeoIpInfo((info, error) -> {
                infos.add(info);
                errors.add(error);
            });
        }
        // Four errors in all: one from the failed load plus one from each of these three loads.
        await(() -> errors.size() == 4);
        MRGSDevice.getInstance().getGeoIpInfo((info, error) -> infos.add(info));
        await(() -> infos.size() == 5);
        // The country comes back upper-cased: the server says de and the info says DE.
        for (int i = 1; i < 5; i++) assertEquals("DE", infos.get(i).getCountry());
        // Index 3 belongs to the last of the three loads, which succeeded, so its error is null.
        assertNull(errors.get(3));
        // Two requests in total: the failed one, and one shared by the three loads. The fifth load
        // is answered from the kept result.
        await(() -> count(server, "geoip") == 2); // the failed load and one shared load
        // A short wait catches any late extra request before the count is checked again.
        Thread.sleep(200);
        assertEquals(2, count(server, "geoip"));
    }

    @Test
    public void accountChooserResultComesBackThroughTheActivityResult() throws Exception {
        TestSdk.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> names = new ArrayList<>();
        MRGSDevice.getInstance().getGoogleAccountAsync(activity, names::add);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 10012, the code the results below
        // must carry.
        assertEquals(10012, chooser.requestCode);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());

        // Request code 1 does not match the chooser's code, so nothing is delivered.
        MRGService.getInstance().onActivityResult(activity, 1, Activity.RESULT_OK, new Intent());
        MRGService.getInstance().onActivityResult(activity, 10012, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        // A second result for the same request is dropped, so only one name arrives.
        MRGService.getInstance().onActivityResult(activity, 10012, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "late@example.com"));
        assertEquals(1, names.size());
        assertEquals("player@example.com", names.get(0));

        MRGSDevice.getInstance().getGoogleAccountAsync(activity, names::add);
        // A cancelled result with no data delivers an empty string.
        MRGService.getInstance().onActivityResult(activity, 10012, Activity.RESULT_CANCELED, null);
        assertEquals("", names.get(1));
    }

    @Test
    public void sendDictionaryWithoutAnAppContextSaysNotReachable() throws Exception {
        TestSdk.server();
        // The field is private, so reflection is used to clear it.
        Field appContext = MRGServiceImpl.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null); // as before the game's start
        try {
            List<Object> maps = new ArrayList<>();
            MRGSDevice.getInstance().getSendDictionary(maps::add);
            await(() -> maps.size() == 1);
            // Without a context the reachability entry is 0.
            assertEquals(0, ((MRGSMap) maps.get(0)).get("reachability"));
        } finally {
            TestSdk.server(); // the app context back
        }
    }
}
