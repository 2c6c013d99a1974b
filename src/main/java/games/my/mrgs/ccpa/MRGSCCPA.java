/*
 * Public handle on the CCPA preference; getInstance forwards to MRGSCCPAImpl, and the abstract
 * methods read and write the user's choice and the server's verdict.
 */
package games.my.mrgs.ccpa;

import androidx.annotation.Nullable;

import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

/**
 * The user's CCPA "do not sell" preference. The instance needs an Activity, so it exists once the
 * SDK has started with one or has seen the game's first Activity.
 */
public abstract class MRGSCCPA {

    /**
     * Null until the SDK has seen an Activity.
     */
    @Nullable
    public static MRGSCCPA getInstance() {
        return MRGSCCPAImpl.getInstance();
    }

    /**
     * 1 stops the sharing of the user's data with the outside SDKs (from the next start), 0 allows
     * it. Other values become 0.
     */
    public abstract void setCCPAUserPreference(int ccpaUserPreference);

    /**
     * Reads back the value set, so by the setter's rule it is 0 or 1.
     */
    public abstract int getCCPAUserPreference();

    /**
     * True once the compliance server has said the user is under CCPA.
     */
    public abstract boolean isUnderCCPA();
}
