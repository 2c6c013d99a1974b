/*
 * Immutable share settings (title, subject, text, file paths, email recipients) that can pass
 * through a Parcel. BuilderImpl collects the values, and build() turns null lists into empty ones
 * before the constructor copies them. The stored lists are therefore non-null, and the getters
 * hand out fresh copies so callers cannot change them. writeToParcel and the Parcel constructor
 * must read and write the fields in the same order.
 */
package games.my.mrgs.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSShareOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Options which are used to configure the sharing action.
 */
@SuppressWarnings("unused")
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShareOptionsImpl extends MRGSShareOptions {

    /**
     * The builder is mutable and keeps its values after build(), so one builder can produce
     * several objects.
     */
    public static final class BuilderImpl implements Builder {

        private String title;
        private String subject;
        private String text;
        private List<String> files;
        private List<String> emailRecipients;

        @Override
        public @NonNull Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }

        @Override
        public @NonNull Builder setSubject(@Nullable String subject) {
            this.subject = subject;
            return this;
        }

        @Override
        public @NonNull Builder setText(@Nullable String text) {
            this.text = text;
            return this;
        }

        @Override
        public @NonNull Builder setFiles(@Nullable List<String> files) {
            // The caller's list reference is held only until build(), where the constructor copies
            // it.
            this.files = files;
            return this;
        }

        @Override
        public @NonNull Builder setEmailRecipients(List<String> recipients) {
            this.emailRecipients = recipients;
            return this;
        }

        @Override
        public @NonNull MRGSShareOptions build() {
            // Needed because the constructor's new ArrayList<>(builder.files) throws on null.
            if (files == null) {
                files = new ArrayList<>();
            }

            if (emailRecipients == null) {
                emailRecipients = new ArrayList<>();
            }

            return new ShareOptionsImpl(this);
        }

    }

    /**
     * Android looks this static field up by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ShareOptionsImpl> CREATOR = new Parcelable.Creator<ShareOptionsImpl>() {
        @Override
        public ShareOptionsImpl createFromParcel(Parcel in) {
            return new ShareOptionsImpl(in);
        }

        @Override
        public ShareOptionsImpl[] newArray(int size) {
            return new ShareOptionsImpl[size];
        }
    };

    @Nullable
    private final String title;
    @Nullable
    private final String subject;
    @Nullable
    private final String text;
    @NonNull
    private final List<String> files;
    @NonNull
    private final List<String> emailRecipients;

    @VisibleForTesting
    public ShareOptionsImpl(@NonNull BuilderImpl builder) {
        this.title = builder.title;
        this.subject = builder.subject;
        this.text = builder.text;
        // Copied, so later edits to the list passed to the builder do not reach this object.
        this.files = new ArrayList<>(builder.files);
        this.emailRecipients = new ArrayList<>(builder.emailRecipients);
    }

    private ShareOptionsImpl(Parcel in) {
        // Reads fields in the exact order writeToParcel writes them.
        title = in.readString();
        subject = in.readString();
        text = in.readString();
        files = in.createStringArrayList();
        emailRecipients = in.createStringArrayList();
    }

    @NonNull
    @Override
    public List<String> getEmailRecipients() {
        // Returns a copy, so changes by the caller never reach the stored list.
        return new ArrayList<>(emailRecipients);
    }

    @NonNull
    @Override
    public List<String> getFiles() {
        return new ArrayList<>(files);
    }

    @Nullable
    @Override
    public String getSubject() {
        return subject;
    }

    @Nullable
    @Override
    public String getText() {
        return text;
    }

    @Nullable
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MRGSShareOptions{");
        builder.append("title='").append(title).append('\'');
        builder.append(", subject='").append(subject).append('\'');
        builder.append(", text='").append(text).append('\'');
        builder.append(", files=").append(files);
        builder.append(", emailRecipients=").append(emailRecipients);
        builder.append('}');
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subject);
        dest.writeString(text);
        dest.writeStringList(files);
        dest.writeStringList(emailRecipients);
    }

}
