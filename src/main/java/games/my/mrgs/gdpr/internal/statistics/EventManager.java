/*
 * Names what GDPR reports: an open when the page is shown, an accept with country and contact
 * choice, and a later resend of earlier failures.
 */
package games.my.mrgs.gdpr.internal.statistics;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Reports what the user did with the agreement to the server.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface EventManager {

    /**
     * Sends again the events that failed before.
     */
    void resendUnsentEvents();

    /**
     * @param sendEmail whether the user allowed advertising (contact) on the page
     */
    void sendAcceptAgreementEvent(@NonNull String appId, int version, @NonNull String country, boolean sendEmail);

    /**
     * GDPR calls this right after the dialog is shown, with the center's current agreement
     * version.
     */
    void sendOpenAgreementEvent(@NonNull String appId, int version);
}
