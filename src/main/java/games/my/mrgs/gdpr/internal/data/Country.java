/*
 * Immutable value that pairs an optional country with an optional region, both nullable, and
 * treats the two parts case-insensitively. Codes that differ only in letter case compare as the
 * same location, and hashCode lowercases both parts with a fixed locale so that equal instances
 * hash alike.
 */
package games.my.mrgs.gdpr.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Country {

    @Nullable
    private final String country;
    @Nullable
    private final String region;

    public Country(@Nullable String country, @Nullable String region) {
        this.country = country;
        this.region = region;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Country country1 = (Country) o;

        // A part matches when both sides are null, or when both are non-null and equal ignoring
        // case. For example, ("DE", "BY") equals ("de", "by") but not ("DE", null).
        if (country != null ? !country.equalsIgnoreCase(country1.country) : country1.country != null)
            return false;
        return region != null ? region.equalsIgnoreCase(country1.region) : country1.region == null;
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    @Nullable
    public String getRegion() {
        return region;
    }

    @Override
    public int hashCode() {
        // Case-insensitive, to stay consistent with equals()
        int result = country != null ? country.toLowerCase(Locale.ROOT).hashCode() : 0;
        result = 31 * result + (region != null ? region.toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Country{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
