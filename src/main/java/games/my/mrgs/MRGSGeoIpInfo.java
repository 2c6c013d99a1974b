/*
 * Immutable value holding the country the server resolved for the device's IP address.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Where the server locates the device by its IP address. Got through
 * {@link MRGSDevice#getGeoIpInfo}.
 */
public final class MRGSGeoIpInfo {
    @NonNull
    private final String country;

    /**
     * Restricted to the library group, so only SDK code builds instances.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public MRGSGeoIpInfo(@NonNull String country) {
        this.country = country;
    }

    /**
     * Upper-case ISO 3166-1 alpha-2 code, e.g. "DE"; "" when the server does not know it.
     */
    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGeoIpInfo{country='" + country + "'}";
    }
}
