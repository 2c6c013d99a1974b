/*
 * Opens a private SharedPreferences file through the SDK's app context. A call made before
 * MRGService has a context fails with IllegalStateException instead of returning null.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;

public final class MRGSSharedPreferences {

    private MRGSSharedPreferences() {
    }

    /**
     * The app's SharedPreferences file of that name.
     */
    @NonNull
    public static SharedPreferences newInstance(@NonNull String name) {
        Context context = MRGService.getAppContext();
        if (context == null) {
            throw new IllegalStateException("MRGService has no context yet");
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
