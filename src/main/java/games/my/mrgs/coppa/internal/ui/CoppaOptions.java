/*
 * Carries the COPPA dialog's configuration from the caller into CoppaDialog's arguments. The
 * Builder collects optional values, and build() checks the two localizations and fills in the
 * bundled asset paths. The resulting immutable object is written into a Parcel, so the fragment
 * gets the same options after recreation. The field order in writeToParcel and CREATOR must match
 * exactly.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * What the COPPA dialog shows: the four page files, whether the restrict page is used, and the
 * texts for the pages and the dialog's messages.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaOptions implements Parcelable {
    @Nullable
    public final String appId;
    @NonNull
    public final String birthdayFile;
    @NonNull
    public final String emailFile;
    @NonNull
    public final String checkFile;
    @NonNull
    public final String restrictFile;
    /**
     * When false, an unaccepted check keeps the user on the check page, and the restrict file is
     * never loaded.
     */
    public final boolean restrictEnabled;
    @NonNull
    public final Localization htmlLocalization;
    @NonNull
    public final UiLocalization uiLocalization;

    private CoppaOptions(@Nullable String appId, @NonNull String birthdayFile, @NonNull String emailFile,
                         @NonNull String checkFile, @NonNull String restrictFile, boolean restrictEnabled,
                         @NonNull Localization htmlLocalization, @NonNull UiLocalization uiLocalization) {
        this.appId = appId;
        this.birthdayFile = birthdayFile;
        this.emailFile = emailFile;
        this.checkFile = checkFile;
        this.restrictFile = restrictFile;
        this.restrictEnabled = restrictEnabled;
        this.htmlLocalization = htmlLocalization;
        this.uiLocalization = uiLocalization;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        @Nullable
        private String appId;
        @Nullable
        private String birthdayFile;
        @Nullable
        private String emailFile;
        @Nullable
        private String checkFile;
        @Nullable
        private String restrictFile;
        /**
         * Defaults to false, so the restrict page is off unless requested.
         */
        private boolean restrictEnabled;
        @Nullable
        private Localization htmlLocalization;
        @Nullable
        private UiLocalization uiLocalization;

        private Builder() {
        }

        @NonNull
        public Builder setAppId(@Nullable String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public Builder setBirthdayFile(@Nullable String file) {
            birthdayFile = file;
            return this;
        }

        @NonNull
        public Builder setEmailFile(@Nullable String file) {
            emailFile = file;
            return this;
        }

        @NonNull
        public Builder setCheckFile(@Nullable String file) {
            checkFile = file;
            return this;
        }

        @NonNull
        public Builder setRestrictFile(@Nullable String file) {
            restrictFile = file;
            return this;
        }

        @NonNull
        public Builder setRestrictEnabled(boolean enabled) {
            restrictEnabled = enabled;
            return this;
        }

        @NonNull
        public Builder setHtmlLocalization(@Nullable Localization localization) {
            htmlLocalization = localization;
            return this;
        }

        @NonNull
        public Builder setUiLocalization(@Nullable UiLocalization localization) {
            uiLocalization = localization;
            return this;
        }

        /**
         * Empty page files become the bundled coppa/ pages. Throws IllegalStateException when a
         * localization is missing.
         */
        @NonNull
        public CoppaOptions build() {
            // Localizations have no fallback, unlike the page files, so building fails at once
            // instead of the dialog failing later.
            if (htmlLocalization == null) {
                throw new IllegalStateException("HtmlLocalization cannot be null.");
            }
            if (uiLocalization == null) {
                throw new IllegalStateException("UiLocalization cannot be null.");
            }
            return new CoppaOptions(appId,
                    orDefault(birthdayFile, "coppa/mrgscoppa_birthday.html"),
                    orDefault(emailFile, "coppa/mrgscoppa_email.html"),
                    orDefault(checkFile, "coppa/mrgscoppa_check.html"),
                    orDefault(restrictFile, "coppa/mrgscoppa_restrict.html"),
                    restrictEnabled, htmlLocalization, uiLocalization);
        }

        @NonNull
        private static String orDefault(@Nullable String file, @NonNull String defaultFile) {
            // For example, setEmailFile(null), or never calling it, gives
            // coppa/mrgscoppa_email.html.
            return MRGSStringUtils.isEmpty(file) ? defaultFile : file;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // appId is written first and may be null; Parcel's writeString and readString round-trip a
        // null value.
        dest.writeString(appId);
        dest.writeString(birthdayFile);
        dest.writeString(emailFile);
        dest.writeString(checkFile);
        dest.writeString(restrictFile);
        // The boolean is written as the int 1 or 0, and the reader treats exactly 1 as true.
        dest.writeInt(restrictEnabled ? 1 : 0);
        // The nested parcelables are read back in CREATOR with each class's own class loader.
        dest.writeParcelable(htmlLocalization, flags);
        dest.writeParcelable(uiLocalization, flags);
    }

    public static final Creator<CoppaOptions> CREATOR = new Creator<CoppaOptions>() {
        @Override
        public CoppaOptions createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, in the write order: appId, the birthday,
            // email, check and restrict files, the flag, then the two localizations.
            return new CoppaOptions(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt() == 1,
                    in.readParcelable(Localization.class.getClassLoader()),
                    in.readParcelable(UiLocalization.class.getClassLoader()));
        }

        @Override
        public CoppaOptions[] newArray(int size) {
            return new CoppaOptions[size];
        }
    };
}
