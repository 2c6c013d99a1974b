/*
 * Chooses the vendor id client anew on every call from the SDK's current params, so a call made
 * before the SDK starts and one made after it may return different clients.
 */
package games.my.mrgs.internal.identifier;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;

/**
 * The vendor id client of the platform the game is built for: Huawei's ODID for
 * MRGSPlatform.HUAWEI, Google's App Set id otherwise (also before the SDK is started).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class VendorIdClientWrapper {

    @NonNull
    public static IdClient getClient() {
        MRGServiceParams params = MRGServiceImpl.getInstance().getParams();
        // Params are null before the SDK is started, and that case falls through to Google's
        // client.
        if (params != null && params.getPlatform() == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        }
        return GoogleVendorIdClient.getClient();
    }

    private VendorIdClientWrapper() {
    }
}
