/*
 * The public entry point for privacy-agreement consent: a lazily created, process-wide singleton
 * whose implementation is the internal GDPR class. showAgreementIfNeed drives the page flow and
 * reports through OnShowResultListener. The Context-taking methods read or change the stored
 * state: getters for the offered and accepted agreements, setAgreedVersion for an acceptance made
 * outside the page, and reset to clear it.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.gdpr.internal.GDPR;

/**
 * The user's agreement to the privacy policy (GDPR, or PIPA in Korea): shows the agreement page
 * when the server has something new for the user to accept and keeps what was accepted.
 */
public abstract class MRGSGDPR {

    /**
     * Receives the outcome of showAgreementIfNeed on the UI thread.
     */
    public interface OnShowResultListener {
        void onShowResult(@NonNull MRGSGDRPShowResult result);
    }

    /**
     * The volatile field and the double-checked lock in getInstance give every thread the same
     * fully built GDPR instance.
     */
    private static volatile MRGSGDPR instance;

    @NonNull
    public static MRGSGDPR getInstance() {
        if (instance == null) {
            synchronized (MRGSGDPR.class) {
                if (instance == null) {
                    instance = new GDPR();
                }
            }
        }
        return instance;
    }

    /**
     * Asks the server for the compliance of appId and shows the agreement page over the activity
     * when the user is under GDPR or PIPA and has not accepted the current agreement and publisher.
     * Without a dialog, the listener is told why.
     */
    public abstract void showAgreementIfNeed(@NonNull Activity activity,
                                             @NonNull String appId,
                                             @NonNull MRGSGDPRShowParams params,
                                             @Nullable OnShowResultListener listener);

    /**
     * The agreement from the latest compliance, fetched or stored; no request is made.
     */
    @NonNull
    public abstract MRGSGDPRAgreement getAgreement(@NonNull Context context);

    /**
     * Null until an agreement is accepted, either on the page or through setAgreedVersion.
     */
    @Nullable
    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(@NonNull Context context);

    public abstract boolean hasNewAgreementVersion(@NonNull Context context);

    public abstract boolean hasNewPublisher(@NonNull Context context);

    public abstract boolean hasAgreementAcceptedAtLeastOnce(@NonNull Context context);

    /**
     * Stores an agreement the game had the user accept by itself. A null publisher or advertising
     * choice keeps the stored one.
     */
    public abstract void setAgreedVersion(@NonNull Context context,
                                          int version,
                                          @Nullable String publisher,
                                          @Nullable Boolean advertisingAccepted);

    /**
     * Forgets the accepted agreement and the stored compliance, and the CCPA and COPPA choices.
     */
    public abstract void reset(@NonNull Context context);
}
