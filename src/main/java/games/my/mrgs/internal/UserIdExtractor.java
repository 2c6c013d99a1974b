/*
 * Function that reads the "userId" entry of a user-info map and casts it to String.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.optional.Function;

public final class UserIdExtractor implements Function<MRGSMap, String> {

    @Override
    public String apply(MRGSMap userInfo) {
        return (String) userInfo.get("userId");
    }

}
