/*
 * Reads the app id from the CoppaIml on every get, so callers see whatever value setUp stored
 * later rather than a copy taken when this supplier was built.
 */
package coppa;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.utils.optional.Supplier;

/**
 * Gives CoppaApiImpl the app id at request time, since setUp comes after construction.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AppIdSupplier implements Supplier<String> {
    @NonNull
    private final CoppaIml coppa;

    public AppIdSupplier(@NonNull CoppaIml coppa) {
        this.coppa = coppa;
    }

    @Nullable
    @Override
    public String get() {
        return coppa.getAppId();
    }
}
