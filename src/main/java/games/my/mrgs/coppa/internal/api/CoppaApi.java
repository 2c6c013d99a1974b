package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import java.util.List;

/**
 * The COPPA email requests. They run on the calling thread, which must not be the UI thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface CoppaApi {
    /**
     * Gives the callback a JSONArray with one {"email", "accepted"} object for each email.
     */
    @WorkerThread
    void checkEmail(@NonNull List<String> emails, @NonNull Callback callback);

    /**
     * Sends the parent's email with the child's birthday (yyyy-MM-dd); gives the callback a
     * JSONObject {"email", "accepted"}.
     */
    @WorkerThread
    void createEmail(@NonNull String email, @NonNull String birthday, @NonNull Callback callback);
}
