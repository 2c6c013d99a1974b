/*
 * Turns one localization entry into page text: the constructor keeps the whole JSON and its
 * language, fill swaps every key's placeholder in a page, and the Parcelable methods carry the
 * entry as its JSON string so it can travel in a Bundle.
 */
package games.my.mrgs.coppa.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One entry of coppa/mrgscoppa_langs.json: its "language" and the texts that replace the pages'
 * {{key}} placeholders.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Localization implements Parcelable {
    @NonNull
    private final JSONObject texts;
    @NonNull
    private final String language;

    /**
     * Throws when the entry has no "language".
     */
    public Localization(@NonNull JSONObject json) throws JSONException {
        // The whole entry is kept, language included, so fill also replaces a {{language}}
        // placeholder.
        texts = json;
        language = json.getString("language");
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    /**
     * Replaces each {{key}} of the page with the entry's text for key.
     */
    @NonNull
    public String fill(@NonNull String html) {
        Iterator<String> keys = texts.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Placeholders with no matching key stay as they are; with {"language": "en", "title":
            // "Hi"}, "<b>{{title}}</b>" becomes "<b>Hi</b>".
            html = html.replace("{{" + key + "}}", texts.optString(key));
        }
        return html;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(texts.toString());
    }

    public static final Creator<Localization> CREATOR = new Creator<Localization>() {
        @Override
        public Localization createFromParcel(Parcel in) {
            try {
                return new Localization(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // Rewrapped as IllegalStateException, since createFromParcel cannot throw a
                // checked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Localization[] newArray(int size) {
            return new Localization[size];
        }
    };
}
