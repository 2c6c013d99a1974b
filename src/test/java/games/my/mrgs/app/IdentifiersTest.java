/*
 * Robolectric tests that start the SDK through TestSdk.start and check the device identifiers. The
 * advertising and vendor ids arrive through callbacks and must then also be readable from
 * MRGSDevice and DeviceUtils. The OpenUDID must come back unchanged on repeated requests and be
 * handed to another app through MRGSOpenUDIDService's Messenger. MRGSOpenUdidClient must report
 * OpenUDIDServicesNotAvailableException when a provider cannot be bound or disconnects, and the
 * GDPR hash must be made only once. Callbacks record into plain lists that each test polls through
 * await, so the assertions check both how many results arrived and in what order.
 */
package games.my.mrgs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.internal.identifier.MRGSOpenUDIDService;
import games.my.mrgs.internal.identifier.MRGSOpenUdidClient;
import games.my.mrgs.internal.identifier.OpenUDIDServicesNotAvailableException;
import games.my.mrgs.internal.utils.DeviceUtils;

import openudid.OpenUdidCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IdentifiersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails the test with the message "timed out" unless TestSdk.idleUntil sees the condition
     * become true within 20000 ms.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", TestSdk.idleUntil(condition, 20000));
    }

    /**
     * One recorder serves both callback interfaces. Successes and failures go into the same list
     * in order of arrival, with a failure stored as the Exception object itself, so the String
     * cast in the first test throws if a failure arrives first.
     */
    private static final class Result implements MRGSDevice.AdvertisingIdCallback, MRGSDevice.OnVendorIdCallback {
        final List<Object> values = new ArrayList<>();

        @Override
        public void onSuccess(String id) {
            values.add(id);
        }

        @Override
        public void onFailure(Exception exception) {
            values.add(exception);
        }
    }

    @Test
    public void advertisingAndVendorIdsComeFromThePlatformAndAreKept() throws Exception {
        TestSdk.start();
        MRGSDevice device = MRGSDevice.getInstance();
        Result ad = new Result();
        Result google = new Result();
        Result vendor = new Result();
        device.getAdvertisingId(app, ad);
        device.retrieveGoogleAdvertisingId(google);
        device.getVendorId(app, vendor);
        // The three lists are summed because each request is expected to answer exactly once; the
        // wait ends only when all three callbacks have reported.
        await(() -> ad.values.size() + google.values.size() + vendor.values.size() == 3);
        String advertisingId = (String) ad.values.get(0);
        assertTrue(advertisingId.length() > 0);
        // The same advertising id must be reachable four ways: through both callbacks, through the
        // MRGSDevice getter and through DeviceUtils.
        assertEquals(advertisingId, google.values.get(0));
        assertEquals(advertisingId, device.getAdvertisingId());
        assertEquals(advertisingId, DeviceUtils.getAdvertisingId());
        assertTrue(device.isAdvertisingIdSet());
        assertEquals(DeviceUtils.getVendorId(), vendor.values.get(0));
        assertTrue(device.hasVendorId());

        device.getAdvertisingId(app, ad);   // the kept id, on the main thread
        // The reused recorder appends, so the second delivery sits at index 1 behind the first
        // one.
        await(() -> ad.values.size() == 2);
        assertEquals(advertisingId, ad.values.get(1));

        List<String> agents = new ArrayList<>();
        // Only that some user agent arrives, non-null, is checked; its content is not.
        DeviceUtils.getUserAgentAsync(app, agents::add);
        await(() -> agents.size() == 1);
        assertNotNull(agents.get(0));
    }

    @Test
    public void openUdidIsKeptAndGivenToOtherApps() throws Exception {
        TestSdk.start();
        List<String> ids = new ArrayList<>();
        // Both requests are made before any wait, so the second may start before the first is
        // kept; the test still requires both to return the same id.
        MRGSDevice.getInstance().getOpenUDID(ids::add);
        MRGSDevice.getInstance().getOpenUDID(ids::add);
        await(() -> ids.size() == 2);
        assertNotNull(ids.get(0));
        assertEquals(ids.get(0), ids.get(1));
        // The blocking getter must agree with the asynchronous one.
        assertEquals(ids.get(0), DeviceUtils.getDeviceIdBlocking());

        // another game asks this app's service (this test's Application has fresh prefs: keep it again)
        OpenUdidCache.saveUdid(ids.get(0));
        // The service is built through Robolectric's lifecycle, so create runs before onBind is
        // called below.
        MRGSOpenUDIDService service = Robolectric.buildService(MRGSOpenUDIDService.class).create().get();
        List<String> replies = new ArrayList<>();
        // The reply comes back on the main looper through replyTo, and the test reads the id from
        // the Bundle key "udid".
        Message request = Message.obtain(null, 1);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(reply.getData().getString("udid"));
            }
        });
        // Wrapping the binder from onBind in a Messenger delivers the request straight to the
        // service's handler, without any ServiceConnection.
        new Messenger(service.onBind(new android.content.Intent())).send(request);
        await(() -> replies.size() == 1);
        assertEquals(ids.get(0), replies.get(0));
    }

    @Test
    public void failedBindingIsReportedAndLaterRequestsAreAnswered() throws Exception {
        TestSdk.start();
        Context context = app;
        // The client only considers providers it holds this permission for, which is formed from
        // the app's own package name.
        shadowOf(app).grantPermissions(app.getPackageName() + ".permission.OPEN_UDID");
        ComponentName other = new ComponentName("com.example.othergame", MRGSOpenUDIDService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        // The foreign service is registered with the OPEN_UDID action so the client can find it by
        // intent. Declaring it unbindable below then makes the bind fail.
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter("games.my.mrgs.intent.action.OPEN_UDID"));
        shadowOf(app).declareComponentUnbindable(other);

        MRGSOpenUdidClient client = MRGSOpenUdidClient.getClient(context);
        List<Object> results = new ArrayList<>();
        MRGSOpenUdidClient.ResultCallback callback = new MRGSOpenUdidClient.ResultCallback() {
            @Override
            public void onSuccess(String openUDID) {
                results.add(openUDID);
            }

            @Override
            public void onFailure(Exception error) {
                results.add(error);
            }
        };
        client.getOpenUDID(callback);
        await(() -> results.size() == 1);
        // The first request fails, because the only provider found cannot be bound.
        assertTrue(results.get(0) instanceof OpenUDIDServicesNotAvailableException);
        client.getOpenUDID(callback);
        // Only that the second request gets some answer is checked, not whether it is an id or an
        // error.
        await(() -> results.size() == 2);

        // a provider that takes the request and goes away before it replies
        ComponentName silent = new ComponentName("com.example.silentgame", MRGSOpenUDIDService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(silent);
        shadowOf(app.getPackageManager()).addIntentFilterForService(silent, new IntentFilter("games.my.mrgs.intent.action.OPEN_UDID"));
        // This Handler ignores every message, so the bound provider accepts requests but never
        // replies.
        shadowOf(app).setComponentNameAndServiceForBindService(silent, new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        MRGSOpenUdidClient.getClient(context).getOpenUDID(callback);
        // The client must have bound before a disconnect can be simulated.
        await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
        // The bound connections are copied first, so the loop does not walk the live list while
        // disconnect callbacks run.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(silent);
        }
        await(() -> results.size() == 3);
        // A disconnect before any reply has to reach the callback as the same failure type that a
        // failed bind produces.
        assertTrue(results.get(2) instanceof OpenUDIDServicesNotAvailableException);
    }

    @Test
    public void gdprHashIsMadeOnceThoughAskedEagerly() throws Exception {
        TestSdk.start();
        // Optional.orElse evaluates its argument eagerly, so generateGDRPHash runs even when a
        // hash is already stored. The equal results below show that generating again returns the
        // kept hash instead of making a new one.
        String first = MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash());
        String second = MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash());
        // The hash is exactly 32 characters long.
        assertEquals(32, first.length());
        assertEquals(first, second);
        assertEquals(first, MRGSIDCache.generateGDRPHash());
    }
}
