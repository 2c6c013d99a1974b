/*
 * Chooses the advertising id client anew on every call from the SDK's current params, so calls
 * made before and after the SDK starts can get different clients.
 */
package games.my.mrgs.internal.identifier;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;

/**
 * The advertising id client of the platform the game is built for: Huawei's for
 * MRGSPlatform.HUAWEI, Google's otherwise (also before the SDK is started).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AdvertisingIdClientWrapper {

    @NonNull
    public static IdClient getClient() {
        MRGServiceParams params = MRGServiceImpl.getInstance().getParams();
        // Params are null before the SDK is started, and that case falls through to Google's
        // client.
        if (params != null && params.getPlatform() == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        }
        return GoogleAdvertisingIdClient.getClient();
    }

    private AdvertisingIdClientWrapper() {
    }
}
