/*
 * Stamps a user-info map with the current Unix time under "loginTime"; applied to the stored
 * record when the same user logs in again.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.optional.Consumer;

public final class LoginTimeUpdater implements Consumer<MRGSMap> {

    @Override
    public void accept(MRGSMap userInfo) {
        userInfo.setObject("loginTime", MRGS.timeUnix());
    }

}
