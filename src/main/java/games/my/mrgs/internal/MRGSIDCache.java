package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.UUID;

/**
 * Ids the SDK makes for itself and keeps in the user defaults.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSIDCache {
    private static final String GDPR_HASH_KEY = "MRGSIDCache.gdprHash";

    /**
     * The hash that marks this install in the GDPR agreement events, if one was made.
     */
    @NonNull
    public static Optional<String> getGDPRHash() {
        String hash = MRGS.getUserDefaults(GDPR_HASH_KEY, "");
        return MRGSStringUtils.isNotEmpty(hash) ? Optional.of(hash) : Optional.<String>empty();
    }

    /**
     * The kept hash, made (md5 of a random UUID) and kept on first call. Callers evaluate it
     * eagerly as getGDPRHash().orElse(generateGDRPHash()), so it never replaces a kept hash.
     */
    @NonNull
    public static synchronized String generateGDRPHash() {
        String hash = MRGS.getUserDefaults(GDPR_HASH_KEY, "");
        if (MRGSStringUtils.isEmpty(hash)) {
            hash = MRGS.md5(UUID.randomUUID().toString());
            MRGS.setUserDefaults(GDPR_HASH_KEY, hash);
        }
        return hash;
    }

    private MRGSIDCache() {
    }
}
