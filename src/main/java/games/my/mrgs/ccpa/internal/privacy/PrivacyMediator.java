/*
 * Switches AppsFlyer's partner sharing filter: preventShareData blocks all partners,
 * allowShareData lifts the block.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSLog;

/**
 * Stops and resumes the sharing of the user's data by the outside SDKs the project has. AppsFlyer
 * is the only one: its sharing filter for all partners is its own call for this.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PrivacyMediator {
    /**
     * Filter values setSharingFilterForPartners takes: every partner blocked, or none.
     */
    private static final String ALL_PARTNERS = "all";
    private static final String NO_PARTNERS = "none";

    @NonNull
    private final AppsFlyerLib appsFlyer;

    /**
     * Takes the AppsFlyerLib singleton once; both methods act on that shared object, so the filter
     * holds for every use of AppsFlyer in the app.
     */
    public PrivacyMediator(@NonNull Context context) {
        appsFlyer = AppsFlyerLib.getInstance();
    }

    public void preventShareData(@NonNull Context context) {
        MRGSLog.d("PrivacyMediator: AppsFlyer stops sharing data with all partners");
        appsFlyer.setSharingFilterForPartners(ALL_PARTNERS);
    }

    public void allowShareData(@NonNull Context context) {
        MRGSLog.d("PrivacyMediator: AppsFlyer shares data with partners again");
        // "none" clears the filter set above
        appsFlyer.setSharingFilterForPartners(NO_PARTNERS);
    }
}
