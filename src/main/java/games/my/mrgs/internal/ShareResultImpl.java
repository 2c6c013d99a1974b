/*
 * Immutable outcome of a share action: a required status and an optional chosen target, both
 * printed by toString for logging.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSShareResult;

/**
 * SDK implementation of MRGSShareResult.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShareResultImpl implements MRGSShareResult {

    @NonNull
    private final Status status;

    @Nullable
    private final String chosenTarget;

    public ShareResultImpl(@NonNull Status status, @Nullable String chosenTarget) {
        this.status = status;
        // Values are stored as given; the status is not checked for null.
        this.chosenTarget = chosenTarget;
    }

    @Nullable
    @Override
    public String getChosenTarget() {
        return chosenTarget;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MRGSShareResult{");
        builder.append("status=").append(status);
        // A null target prints as 'null' inside the quotes.
        builder.append(", chosenTarget='").append(chosenTarget).append('\'');
        builder.append('}');
        return builder.toString();
    }

}
