package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSLog;

/**
 * Hands the game's facts to the mobile attribution SDKs linked into the game (AppsFlyer).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSMobTrackingDispatcher {

    /**
     * AppsFlyer reports its events under this customer user id from now on.
     */
    public static void dispatchUserId(@NonNull String userId) {
        try {
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        } catch (NoClassDefFoundError e) {
            // the game does not ship AppsFlyer
            MRGSLog.d("MRGSMobTrackingDispatcher#dispatchUserId, AppsFlyer not found: " + e.getMessage());
        }
    }

    private MRGSMobTrackingDispatcher() {
    }
}
