/*
 * Read-only record of one user id, with its first and last login times in unix seconds and a map
 * form of it.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * A game user set through {@link MRGSUsers#setUserId}.
 */
public interface MRGSUser {

    /**
     * Seconds (unix time) of the last setUserId with this id.
     */
    int getLoginTime();

    /**
     * Seconds (unix time) of the first setUserId with this id.
     */
    int getRegistrationTime();

    @NonNull
    String getUserId();

    @NonNull
    MRGSMap toMap();
}
