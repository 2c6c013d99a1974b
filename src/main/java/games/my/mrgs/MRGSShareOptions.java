/*
 * Abstract, Parcelable set of share fields, built through the nested builder that newBuilder
 * returns. Being Parcelable lets the options travel inside an Intent or a Bundle.
 */
package games.my.mrgs;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.ShareOptionsImpl;

import java.util.List;

/**
 * What {@link MRGSApplication#share} shares: a chooser title, a subject, a text, files and email recipients.
 */
public abstract class MRGSShareOptions implements Parcelable {

    /**
     * @return a builder with no field set.
     */
    @NonNull
    public static Builder newBuilder() {
        return new ShareOptionsImpl.BuilderImpl();
    }

    @Nullable
    public abstract String getTitle();

    @Nullable
    public abstract String getSubject();

    @Nullable
    public abstract String getText();

    /**
     * @return absolute paths of the files to share; the app's FileProvider must cover them.
     */
    @NonNull
    public abstract List<String> getFiles();

    /**
     * Declared non-null even though setEmailRecipients accepts null.
     */
    @NonNull
    public abstract List<String> getEmailRecipients();

    public interface Builder {
        @NonNull
        Builder setTitle(@Nullable String title);

        @NonNull
        Builder setSubject(@Nullable String subject);

        @NonNull
        Builder setText(@Nullable String text);

        /**
         * Takes absolute file paths; getFiles states what the app must provide for them.
         */
        @NonNull
        Builder setFiles(@Nullable List<String> files);

        @NonNull
        Builder setEmailRecipients(@Nullable List<String> recipients);

        @NonNull
        MRGSShareOptions build();
    }
}
