/*
 * Holds the showcase display options read from one JSON object: whether to hide the header, and an
 * image URL.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ShowcaseConfig {

    private final static String J_IMAGE_URL = "imageUrl";
    private final static String J_HIDE_HEADER = "hideHeader";

    private final boolean hideHeader;
    private final String imgUrl;

    private ShowcaseConfig(@NonNull JSONObject src) {
        // The header is hidden only when hideHeader is the integer 1; a missing key or any other
        // value keeps it.
        hideHeader = src.optInt(J_HIDE_HEADER, 0) == 1;
        // A missing imageUrl is stored as an empty string, not null.
        imgUrl = src.optString(J_IMAGE_URL);
    }

    @NonNull
    public static ShowcaseConfig from(@NonNull JSONObject src) {
        return new ShowcaseConfig(src);
    }

    @Nullable
    public String getImgUrl() {
        return imgUrl;
    }

    public boolean shouldHideHeader() {
        return hideHeader;
    }

    @NonNull
    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                " imgUrl=" + imgUrl +
                '}';
    }
}
