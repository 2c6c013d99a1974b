/*
 * Holds an immutable user record read from an MRGSMap under the keys userId, loginTime and
 * registerTime. toMap writes it back under the same keys, so its output can be passed to from
 * again.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSUserImpl implements MRGSUser {

    public static @NonNull MRGSUser from(@NonNull MRGSMap map) {
        return new MRGSUserImpl(map);
    }

    @VisibleForTesting
    public MRGSUserImpl(@NonNull MRGSMap map) {
        // A missing time key defaults to 0. A value of any type other than Integer makes the cast
        // throw ClassCastException, and a missing userId leaves the field null.
        this.userId = (String) map.get("userId");
        this.loginTime = (Integer) map.get("loginTime", 0);
        this.registrationTime = (Integer) map.get("registerTime", 0);
    }

    private final String userId;
    private final int loginTime;
    private final int registrationTime;

    @Override
    public int getLoginTime() {
        return loginTime;
    }

    @Override
    public int getRegistrationTime() {
        return registrationTime;
    }

    @Override
    public @NonNull String getUserId() {
        return userId;
    }

    @Override
    public @NonNull MRGSMap toMap() {
        MRGSMap map = new MRGSMap();
        map.addObject("userId", userId);
        map.addObject("loginTime", loginTime);
        map.addObject("registerTime", registrationTime);
        return map;
    }

    @Override
    public @NonNull String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", loginTime=" + loginTime +
                ", registrationTime=" + registrationTime +
                '}';
    }
}
