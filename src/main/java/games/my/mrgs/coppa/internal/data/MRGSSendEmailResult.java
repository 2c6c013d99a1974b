/*
 * Wraps the server's JSON answer to a sent parent email in an immutable value. CoppaDialog reads
 * it: an accepted answer ends the flow, and any other answer stores the email as pending.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

/**
 * The server's answer to a sent parent's email: the email kept, and whether that parent had
 * already accepted.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSSendEmailResult {
    @NonNull
    private final String email;
    private final boolean accepted;

    private MRGSSendEmailResult(@NonNull String email, boolean accepted) {
        this.email = email;
        this.accepted = accepted;
    }

    @NonNull
    public static MRGSSendEmailResult from(@NonNull JSONObject json) {
        // A missing "email" key gives an empty string, not null. A missing "accepted" key gives
        // false, so a partial answer reads as not yet accepted.
        return new MRGSSendEmailResult(json.optString("email"), json.optBoolean("accepted", false));
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    public boolean isAccepted() {
        return accepted;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSSendEmailResult{email=" + email + ", accepted=" + accepted + "}";
    }
}
