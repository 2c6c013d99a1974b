/*
 * Wraps the private SharedPreferences file that holds the stored CCPA flags and hands it out for
 * reading and writing.
 */
package ccpa;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The stored CCPA state: ccpa_user_preference, is_under_ccpa and has_disabled_external_sdks.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CcpaState {
    private static final String PREFERENCES_NAME = "mrgsccpa";

    @NonNull
    private final SharedPreferences preferences;

    public CcpaState(@NonNull Context context) {
        // The application context is used so that an Activity passed in is not kept alive by this
        // holder.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public SharedPreferences preferences() {
        return preferences;
    }
}
