/*
 * Immutable two-value holder. Equality and the hash come from both fields through Objects.equals
 * and Objects.hash, so pairs with equal parts, nulls included, match as map keys. toString gives
 * "(first, second)".
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> pair = (MRGSPair<?, ?>) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @NonNull
    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
