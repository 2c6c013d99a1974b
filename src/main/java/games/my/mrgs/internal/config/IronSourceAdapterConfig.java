/*
 * Reads a single loadWhileShow switch from a JSON object into an immutable holder that can only be
 * built through from().
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class IronSourceAdapterConfig {

    private static final String J_LOAD_WHILE_SHOW = "loadWhileShow";

    private final boolean isLoadWhileShow;

    private IronSourceAdapterConfig(@NonNull JSONObject src) {
        // Only the integer 1 turns it on; a missing key, 0, 2 or a non-numeric value all give
        // false.
        isLoadWhileShow = src.optInt(J_LOAD_WHILE_SHOW) == 1;
    }

    @NonNull
    public static IronSourceAdapterConfig from(@NonNull JSONObject src) {
        return new IronSourceAdapterConfig(src);
    }

    public boolean isLoadWhileShow() {
        return isLoadWhileShow;
    }

    @Override
    public String toString() {
        return "IronSourceAdapterConfig{" +
                "isLoadWhileShow=" + isLoadWhileShow +
                '}';
    }
}
