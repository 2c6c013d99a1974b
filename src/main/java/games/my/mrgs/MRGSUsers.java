/*
 * Abstract user manager with one MRGSUsersImpl per process, created lazily on the first
 * getInstance. Games set or clear the current user id and read it back as a nullable string, an
 * Optional or a full MRGSUser record.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's users: the current user id, its login record and the data sent about it.
 */
public abstract class MRGSUsers {

    private static final class Holder {
        static final MRGSUsers INSTANCE = new MRGSUsersImpl();
    }

    @NonNull
    public static MRGSUsers getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A new random identifier the game may use as a user id.
     */
    public abstract String generateUserIdentifier();

    @Nullable
    public abstract MRGSUser getCurrentUser();

    @Nullable
    public abstract String getCurrentUserId();

    /**
     * Empty instead of null when no user is set, so callers can use orElse, as MRGSServerData does
     * with "".
     */
    @NonNull
    public abstract Optional<String> getCurrentUserIdOptional();

    public abstract void setUserId(@Nullable String userId);

    public abstract void logoutCurrentUser();

    public abstract void sendUserJsonData(String jsonData);

    /**
     * want and have are passed on as given; the other overload adds a free-text comment.
     */
    public abstract void markUserAsCheater(int want, int have);

    public abstract void markUserAsCheater(int want, int have, String comment);

    /**
     * Sends the user's email now when a user id is set, else after the next setUserId.
     */
    public abstract void setEmail(String email);
}
