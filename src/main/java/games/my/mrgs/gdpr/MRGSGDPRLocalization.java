/*
 * An immutable map of page texts for one language that can travel in a Parcel. The constructor
 * copies the given map, and getTexts returns a read-only view of the copy. writeToParcel and
 * CREATOR serialize it as the language, a count, and then that many key-value pairs.
 */
package games.my.mrgs.gdpr;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The texts of the agreement page in one language ("en", "pt", "pt-BR"...). Each text fills the
 * page token of the same name, {{name:default}}; a token with no text keeps its default.
 */
public final class MRGSGDPRLocalization implements Parcelable {
    @NonNull
    private final String language;
    @NonNull
    private final Map<String, String> texts;

    public MRGSGDPRLocalization(@NonNull String language, @NonNull Map<String, String> texts) {
        this.language = language;
        // Copied so that later changes to the caller's map don't alter this localization.
        this.texts = new HashMap<>(texts);
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    @NonNull
    public Map<String, String> getTexts() {
        // This is a live read-only view, not a snapshot, though nothing in this class changes
        // texts after construction.
        return Collections.unmodifiableMap(texts);
    }

    @Nullable
    public String getText(@NonNull String name) {
        return texts.get(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(language);
        // The size is written first so CREATOR knows how many pairs to read; an empty map writes
        // just the language and 0.
        dest.writeInt(texts.size());
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @NonNull
    public static final Creator<MRGSGDPRLocalization> CREATOR = new Creator<MRGSGDPRLocalization>() {
        @Override
        public MRGSGDPRLocalization createFromParcel(Parcel in) {
            String language = in.readString();
            int size = in.readInt();
            Map<String, String> texts = new HashMap<>();
            for (int i = 0; i < size; i++) {
                // Key, then value, in the written order. Keys came from a map, so no duplicate
                // overwrites an earlier one.
                texts.put(in.readString(), in.readString());
            }
            // The constructor copies the map again, so the one built here is not kept.
            return new MRGSGDPRLocalization(language, texts);
        }

        @Override
        public MRGSGDPRLocalization[] newArray(int size) {
            return new MRGSGDPRLocalization[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // Only the keys are printed, which keeps long texts out of logs.
        return "MRGSGDPRLocalization{language='" + language + "', texts=" + texts.keySet() + '}';
    }
}
