/*
 * Null-tolerant emptiness checks, and a masker that hides secrets in reports.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(@Nullable CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * Keeps the first and last two characters of a secret, e.g. for a report: "ab***yz".
     */
    @NonNull
    public static String cutCredentials(@Nullable String value) {
        // A value of four characters or fewer would show most of itself, so it becomes just "***".
        // For example "abcdefg" gives "ab***fg" and "abcd" gives "***".
        if (value == null || value.length() <= 4) {
            return "***";
        }
        return value.substring(0, 2) + "***" + value.substring(value.length() - 2);
    }
}
