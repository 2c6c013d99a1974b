/*
 * Singleton cache of the current user's server-side data. loadData registers a reply delegate for
 * its action once, then queues a request carrying the user id in the transfer manager's buffer.
 * When a reply holds a response map, the delegate replaces the cached map, which getData returns
 * to any thread.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;

/**
 * The data the server keeps for the game's current user. Loaded after each setUserId.
 */
public final class MRGSServerData {
    private static final String ACTION = "serverData";
    private static final MRGSServerData instance = new MRGSServerData();

    /**
     * volatile so that a map stored by the delegate is seen by readers on other threads.
     */
    @Nullable
    private volatile MRGSMap data;
    /**
     * Guarded by the lock on this in loadData.
     */
    private boolean isDelegateRegistered = false;

    private final MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
        @Override
        public void uploadFinished(String body, MRGSMap info) {
            // The reply is {"action":"serverData","response":{...}}.
            MRGSMap reply = MRGSJson.mapWithString(body);
            Object response = reply != null ? reply.get("response") : null;
            // A body that can't be parsed, or a reply without a response map, leaves the previous
            // data in place.
            if (response instanceof MRGSMap) {
                data = (MRGSMap) response;
            }
        }

        @Override
        public void uploadFailed(MRGSMap request, String error, MRGSMap info) {
            // A failure only logs; the last loaded data stays available.
            MRGSLog.d("MRGSServerData#loadData failed: " + error);
        }
    };

    private MRGSServerData() {
    }

    @NonNull
    public static MRGSServerData getInstance() {
        return instance;
    }

    /**
     * The data of the last successful load, or null before one.
     */
    @Nullable
    public MRGSMap getData() {
        return data;
    }

    /**
     * Queues the request for the current user's data; the reply replaces {@link #getData()}.
     */
    public void loadData() {
        synchronized (this) {
            // Registration happens at most once per process, however often loadData runs.
            if (!isDelegateRegistered) {
                MRGServiceImpl.getInstance().registerTransferManagerDelegate(ACTION, delegate);
                isDelegateRegistered = true;
            }
        }

        MRGSMap post = new MRGSMap();
        // With no current user the request carries an empty userId.
        post.addObject("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));

        MRGSMap request = new MRGSMap();
        // The action goes in the GET part and the user id in the POST part of the queued request.
        request.put("GET", new MRGSMap("action", ACTION));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
