/*
 * The outcome passed to OnShowResultListener. The reason tells whether a dialog appeared and what
 * the user did, and the accepted agreement lets the caller read the consent without another call.
 */
package games.my.mrgs.gdpr

/**
 * What came of MRGSGDPR.showAgreementIfNeed: why it ended, and the agreement accepted by then (null
 * while none was ever accepted).
 */
interface MRGSGDRPShowResult {
    val reason: Reason

    /**
     * Can be non-null even for ERROR or AGREEMENT_DECLINED, when an acceptance from earlier is
     * stored.
     */
    fun getAcceptedAgreement(): MRGSGDPRAcceptedAgreement?

    enum class Reason {
        /** The dialog was shown and the user accepted the agreement. */
        AGREEMENT_ACCEPTED,
        /** The dialog was shown and closed without acceptance (back, or the page failed to load). */
        AGREEMENT_DECLINED,
        /** The user already accepted the current version and publisher, so no dialog was shown. */
        NO_AGREEMENT_UPDATES,
        /** The user is under neither GDPR nor PIPA, so no dialog was shown. */
        OUTSIDE_SCOPE,
        /** The compliance couldn't be fetched or the page couldn't be found, so no dialog was shown. */
        ERROR
    }
}
