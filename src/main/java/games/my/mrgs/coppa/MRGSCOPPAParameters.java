/*
 * Settings read by the COPPA dialog: four page file paths, each nullable, and the restrict flag.
 */
package games.my.mrgs.coppa;

import androidx.annotation.Nullable;

/**
 * The dialog's page files (paths in the assets; empty means the bundled coppa/ pages) and whether
 * a child whose parent has not accepted yet gets the restrict page.
 */
public interface MRGSCOPPAParameters {
    /**
     * Each getter returns what its setter last stored.
     */
    @Nullable
    String getBirthdayFile();

    void setBirthdayFile(@Nullable String file);

    @Nullable
    String getEmailFile();

    void setEmailFile(@Nullable String file);

    @Nullable
    String getCheckFile();

    void setCheckFile(@Nullable String file);

    @Nullable
    String getRestrictFile();

    void setRestrictFile(@Nullable String file);

    /**
     * COPPAParameters starts this false.
     */
    boolean isRestrictEnabled();

    void setRestrictEnabled(boolean enabled);
}
