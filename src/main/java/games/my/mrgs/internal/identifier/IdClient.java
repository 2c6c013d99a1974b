/*
 * Common contract for the platform id clients that AdvertisingIdClientWrapper and
 * VendorIdClientWrapper return. getInfo does the blocking lookup and yields an Info, and getId and
 * hasId report what the last successful lookup kept.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * A device identifier got from a platform service (advertising id, vendor id).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface IdClient {
    /**
     * Values that stand for "no id": empty, and the all-zero id the platforms give when the user
     * opted out of ad tracking.
     */
    Collection<String> INVALID_IDS = Collections.unmodifiableList(Arrays.asList(
            "", "00000000-0000-0000-0000-000000000000"));

    /**
     * The id of the last successful getInfo, or null.
     */
    @Nullable
    String getId();

    boolean hasId();

    /**
     * Blocks; call off the main thread. Throws NoClassDefFoundError when the platform SDK is not
     * in the app.
     */
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;

    /**
     * Pairs the looked-up id with the user's limit-ad-tracking flag.
     */
    interface Info {
        @Nullable
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
