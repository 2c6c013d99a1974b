/*
 * Plain store behind MRGSCOPPAParameters: each setter overwrites one field and the matching getter
 * returns it as given, with no check that the asset path exists.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class COPPAParameters implements MRGSCOPPAParameters {
    /**
     * Fields are volatile so values set on one thread are seen by reads on any other thread.
     */
    @Nullable
    private volatile String birthdayFile;
    @Nullable
    private volatile String emailFile;
    @Nullable
    private volatile String checkFile;
    @Nullable
    private volatile String restrictFile;
    /**
     * Starts false, so the restrict page is off until setRestrictEnabled(true); the file fields
     * start null.
     */
    private volatile boolean restrictEnabled;

    @Nullable
    @Override
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @Override
    public void setBirthdayFile(@Nullable String file) {
        birthdayFile = file;
    }

    @Nullable
    @Override
    public String getEmailFile() {
        return emailFile;
    }

    @Override
    public void setEmailFile(@Nullable String file) {
        emailFile = file;
    }

    @Nullable
    @Override
    public String getCheckFile() {
        return checkFile;
    }

    @Override
    public void setCheckFile(@Nullable String file) {
        checkFile = file;
    }

    @Nullable
    @Override
    public String getRestrictFile() {
        return restrictFile;
    }

    @Override
    public void setRestrictFile(@Nullable String file) {
        restrictFile = file;
    }

    @Override
    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    @Override
    public void setRestrictEnabled(boolean enabled) {
        restrictEnabled = enabled;
    }
}
