/*
 * Reads the app secret from the CoppaIml on every get, so a value stored after this supplier was
 * built is still seen; nothing is cached here.
 */
package coppa;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.utils.optional.Supplier;

/**
 * Gives CoppaApiImpl the app secret at request time, since setUp comes after construction.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AppSecretSupplier implements Supplier<String> {
    @NonNull
    private final CoppaIml coppa;

    public AppSecretSupplier(@NonNull CoppaIml coppa) {
        this.coppa = coppa;
    }

    @Nullable
    @Override
    public String get() {
        return coppa.getAppSecret();
    }
}
