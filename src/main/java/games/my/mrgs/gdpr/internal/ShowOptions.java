/*
 * Carries the agreement page settings from GDPR to the dialog as an immutable Parcelable, so they
 * survive being stored in fragment arguments and restored. The Parcel constructor must read the
 * fields in exactly the order and types that writeToParcel writes them.
 */
package games.my.mrgs.gdpr.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.gdpr.MRGSGDPRLocalization;

/**
 * What the agreement dialog shows, handed to it in its arguments under "show_options".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShowOptions implements Parcelable {
    /**
     * An ARGB colour int, passed through unchanged from the show params.
     */
    @ColorInt
    private final int backgroundColor;
    @NonNull
    private final String fileName;
    @NonNull
    private final String projectId;
    @Nullable
    private final String publisher;
    @NonNull
    private final String host;
    @Nullable
    private final MRGSGDPRLocalization localization;
    /**
     * Travels in the parcel as an int, 1 for true and 0 for false.
     */
    private final boolean externalLinksInWebViewAllowed;

    public ShowOptions(@ColorInt int backgroundColor,
                       @NonNull String fileName,
                       @NonNull String projectId,
                       @Nullable String publisher,
                       @NonNull String host,
                       @Nullable MRGSGDPRLocalization localization,
                       boolean externalLinksInWebViewAllowed) {
        this.backgroundColor = backgroundColor;
        this.fileName = fileName;
        this.projectId = projectId;
        this.publisher = publisher;
        this.host = host;
        this.localization = localization;
        this.externalLinksInWebViewAllowed = externalLinksInWebViewAllowed;
    }

    /**
     * Reads in the same order as writeToParcel. Swapping two readString calls would silently swap
     * fields such as fileName and projectId, because both are plain strings.
     */
    private ShowOptions(@NonNull Parcel in) {
        backgroundColor = in.readInt();
        fileName = in.readString();
        projectId = in.readString();
        publisher = in.readString();
        host = in.readString();
        // The class loader of MRGSGDPRLocalization lets the parcel rebuild that type. A null
        // written by writeParcelable comes back as null.
        localization = in.readParcelable(MRGSGDPRLocalization.class.getClassLoader());
        // Any nonzero int reads as true, which matches the 1 or 0 written below.
        externalLinksInWebViewAllowed = in.readInt() != 0;
    }

    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @NonNull
    public String getFileName() {
        return fileName;
    }

    @NonNull
    public String getProjectId() {
        return projectId;
    }

    @Nullable
    public String getPublisher() {
        return publisher;
    }

    @NonNull
    public String getHost() {
        return host;
    }

    @Nullable
    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public boolean isExternalLinksInWebViewAllowed() {
        return externalLinksInWebViewAllowed;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeString(fileName);
        dest.writeString(projectId);
        dest.writeString(publisher);
        dest.writeString(host);
        // The flags are passed on to the localization's own writeToParcel.
        dest.writeParcelable(localization, flags);
        dest.writeInt(externalLinksInWebViewAllowed ? 1 : 0);
    }

    @NonNull
    public static final Creator<ShowOptions> CREATOR = new Creator<ShowOptions>() {
        @Override
        public ShowOptions createFromParcel(Parcel in) {
            return new ShowOptions(in);
        }

        @Override
        public ShowOptions[] newArray(int size) {
            return new ShowOptions[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // backgroundColor and the external-links flag are left out of this text.
        return "ShowOptions{fileName='" + fileName + "', projectId='" + projectId + "', publisher='" + publisher
                + "', host='" + host + "', localization=" + localization + '}';
    }
}
