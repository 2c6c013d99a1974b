/*
 * Immutable outcome of a COPPA show request: a single Reason, given whether the dialog was skipped
 * or ended.
 */
package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

/**
 * Why the COPPA dialog was not shown, or how it ended.
 */
public final class MRGSCOPPAShowResult {

    /**
     * ResultHandler carries a Reason by name() and rebuilds it with valueOf, so each constant
     * crosses the result Bundle as its name.
     */
    public enum Reason {
        UNKNOWN,
        /** The user is an adult (stored, or given in the dialog). */
        USER_OVERAGED,
        /** A parent accepted before and the agreement has not changed. */
        NO_AGREEMENT_UPDATES,
        /** The GDPR agreement was accepted. */
        AGREEMENT_ACCEPTED,
        /** The compliance server puts the user outside COPPA. */
        OUTSIDE_SCOPE_COPPA,
        /** The dialog ended with the parent's acceptance. */
        EMAIL_ACCEPTED,
        /** The dialog ended on the restrict page: the parent has not accepted yet. */
        USER_RESTRICTED
    }

    @NonNull
    private final Reason reason;

    public MRGSCOPPAShowResult(@NonNull Reason reason) {
        this.reason = reason;
    }

    @NonNull
    public Reason getReason() {
        return reason;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the reason, for example MRGSCOPPAShowResult{reason=USER_OVERAGED}.
        return "MRGSCOPPAShowResult{reason=" + reason + "}";
    }
}
