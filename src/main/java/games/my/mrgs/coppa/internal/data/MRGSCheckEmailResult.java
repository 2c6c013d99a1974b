/*
 * Reduces the check request's JSON array to the emails marked accepted, held in a read-only list
 * that tells whether any parent agreed.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server's answer to the check: which of the parents' emails were accepted.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSCheckEmailResult {
    @NonNull
    private final List<String> acceptedEmails;

    private MRGSCheckEmailResult(@NonNull List<String> acceptedEmails) {
        // Wraps the fresh list built by from, so callers can read but not change it.
        this.acceptedEmails = Collections.unmodifiableList(acceptedEmails);
    }

    /**
     * Reads [{"email": ..., "accepted": true|false}, ...]; entries that are not objects are skipped.
     */
    @NonNull
    public static MRGSCheckEmailResult from(@NonNull JSONArray array) {
        List<String> accepted = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            // A missing "accepted" counts as false, and an accepted entry without "email" adds an
            // empty string. For [{"email":"A","accepted":true},{"email":"B"},"x"] only A is kept.
            if (entry != null && entry.optBoolean("accepted", false)) {
                accepted.add(entry.optString("email"));
            }
        }
        return new MRGSCheckEmailResult(accepted);
    }

    @NonNull
    public List<String> getAcceptedEmails() {
        return acceptedEmails;
    }

    public boolean hasAcceptedEmail() {
        return !acceptedEmails.isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSCheckEmailResult{acceptedEmails=" + acceptedEmails + "}";
    }
}
