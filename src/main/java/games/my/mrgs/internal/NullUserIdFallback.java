/*
 * Supplier used as getCurrentUserId's fallback; it logs that no user exists and returns null.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Supplier;

public final class NullUserIdFallback implements Supplier<String> {

    @Override
    public String get() {
        MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
        return null;
    }

}
