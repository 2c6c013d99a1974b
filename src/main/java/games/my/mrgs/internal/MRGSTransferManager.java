package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;

/**
 * Queues the older map requests {GET: {action, ...}, POST: {...}, SENDING_PARAMS: {SEND_NOW}}: each
 * becomes an HttpRequest for TransferManager, whose GET map comes back to the delegates as info.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String body, MRGSMap info);

        void uploadFailed(MRGSMap request, String error, MRGSMap info);
    }

    public static class MRGSTransferException extends Exception {
        public MRGSTransferException(String message) {
            super(message);
        }
    }

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(@NonNull MRGSRequest request) {
        addToSendingBuffer(request.toMap());
    }

    public static void addToSendingBuffer(@NonNull MRGSMap request) {
        final MRGSMap get = (MRGSMap) request.get("GET");
        final MRGSMap post = (MRGSMap) request.get("POST");
        final MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
        final String url = MRGServiceImpl.getInstance().getHost().makeLegacyUrl(MRGSApplication.getInstance().getAppId(), get);
        final HttpRequest.Builder builder = new HttpRequest.Builder().url(url).params(get);
        if (post != null) {
            builder.post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, post.asJsonString()));
        }
        if (sendingParams != null && Boolean.TRUE.equals(sendingParams.get("SEND_NOW"))) {
            TransferManager.sendNow(builder.build());
        } else {
            TransferManager.addRequestToBuffer(builder.build());
        }
    }
}
