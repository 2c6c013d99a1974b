/*
 * Converts an HttpRequest into the MRGSMap form that older delegate callbacks take, copying only
 * the url, the method and the params.
 */
package games.my.mrgs.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TransferUtils {

    private TransferUtils() {
    }

    /**
     * The legacy map view of a request, handed to MRGSTransferManagerDelegate.uploadFailed:
     * {"url": String, "method": String, "params": HttpRequest.params()}, e.g. "params" is
     * {action: "userLogin"}; it is absent when the request has none.
     */
    @NonNull
    public static MRGSMap toMRGSMap(@NonNull HttpRequest request) {
        MRGSMap map = new MRGSMap();
        // url() and method() are turned into strings, so those two keys hold plain text, not
        // request objects.
        map.put("url", request.url().toString());
        map.put("method", request.method().toString());
        // The params key is left out rather than set to null, so a consumer can use its presence
        // to tell whether the request had params.
        if (request.params() != null) {
            map.put("params", request.params());
        }
        return map;
    }
}
