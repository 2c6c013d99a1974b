/*
 * Keeps one OpenUDID per process and lets only one fetch run at a time. retrieveOpenUDID tries the
 * in-memory value first, then OpenUdidCache. If both are empty it queues the callback, and only
 * the first queued caller asks MRGSOpenUdidClient. onRetrieved then picks the other apps' id or a
 * device id, stores it in the cache and in memory, and drains the queue under the lock that also
 * guards isRetrieving.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.List;

import openudid.OpenUdidCache;

/**
 * The OpenUDID: one id shared by the apps with this SDK on a device. The first app to need one
 * asks the others' MRGSOpenUDIDService (through MRGSOpenUdidClient) and takes the id most of them
 * give; when none answers it makes its own from the device id. The id is then kept, and this
 * app's service gives it to the others.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class OpenUDID {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final OpenUDID instance = new OpenUDID();

    /**
     * Callers that arrive while the other apps are being asked; guards isRetrieving.
     */
    private final List<Consumer<String>> pendingCallbacks = new ArrayList<>();
    /**
     * True while one request to MRGSOpenUdidClient is out; callers arriving then only join
     * pendingCallbacks.
     */
    private boolean isRetrieving = false;
    /**
     * Volatile, so a value written by onRetrieved on one thread is seen by the lock-free fast path
     * of retrieveOpenUDID on another.
     */
    @Nullable
    private volatile String openUdid = null;
    @Nullable
    private MRGSOpenUdidClient client = null;

    @NonNull
    public static OpenUDID getInstance() {
        return instance;
    }

    /**
     * The Android id, or, where it is missing or anonymization is on, a random id kept for the
     * install.
     */
    @NonNull
    public String generateDeviceIdDefault(@NonNull Context context) {
        String androidId = DeviceUtils.getAndroidId();
        // A null or empty Android id falls through to the id kept in OpenUdidCache.
        if (MRGSStringUtils.isNotEmpty(androidId)) {
            return androidId;
        }
        return OpenUdidCache.getDeviceUuid();
    }

    /**
     * Gives the kept id at once on the calling thread; otherwise after the other apps answered,
     * on the main thread, or at once when none can be asked.
     */
    public void retrieveOpenUDID(@NonNull Context context, @NonNull Consumer<String> callback) {
        // Copied into a local so the null check and the callback see the same value even if
        // onRetrieved writes the field meanwhile.
        String udid = openUdid;
        if (udid == null) {
            // On the first call in a process this loads the id saved by an earlier run; once the
            // field is set the cache is no longer read.
            udid = OpenUdidCache.getUdid();
            openUdid = udid;
        }
        if (udid != null) {
            callback.accept(udid);
            return;
        }

        MRGSOpenUdidClient client;
        synchronized (pendingCallbacks) {
            // The callback is queued before isRetrieving is checked, so a caller arriving during a
            // request is answered by that request instead of being dropped.
            pendingCallbacks.add(callback);
            if (isRetrieving) {
                return;
            }
            isRetrieving = true;
            // The client is made once and reused by later requests.
            if (this.client == null) {
                this.client = MRGSOpenUdidClient.getClient(context);
            }
            client = this.client;
        }

        // Called outside the lock, so other callers can still queue while the client works.
        client.getOpenUDID(new MRGSOpenUdidClient.ResultCallback() {
            @Override
            public void onSuccess(@Nullable String openUDID) {
                onRetrieved(context, openUDID);
            }

            @Override
            public void onFailure(@NonNull Exception error) {
                MRGSLog.d("OpenUDID: other apps give no id, cause: " + error.getMessage());
                onRetrieved(context, null);
            }
        });
    }

    private void onRetrieved(@NonNull Context context, @Nullable String fromOtherApps) {
        // A null or empty answer counts as none, and the device id is used instead.
        String udid = MRGSStringUtils.isNotEmpty(fromOtherApps) ? fromOtherApps : generateDeviceIdDefault(context);
        // Saved before the callbacks run, so the next process finds it in OpenUdidCache.
        OpenUdidCache.saveUdid(udid);
        openUdid = udid;

        List<Consumer<String>> callbacks;
        synchronized (pendingCallbacks) {
            // Copies and clears the queue under the lock, then calls the callbacks outside it. A
            // callback that calls retrieveOpenUDID again therefore neither changes the list being
            // iterated nor waits on the lock.
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            // Reset so a later request could start again, although with openUdid now set the fast
            // path answers first.
            isRetrieving = false;
        }
        for (Consumer<String> callback : callbacks) {
            callback.accept(udid);
        }
    }

    private OpenUDID() {
    }
}
