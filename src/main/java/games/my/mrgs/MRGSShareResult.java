/*
 * Outcome of a share: a status, plus the package of the chosen target when it is known.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of {@link MRGSApplication#share}.
 */
public interface MRGSShareResult {

    @NonNull
    Status getStatus();

    /**
     * @return the package the user picked in the chooser, when the system tells it.
     */
    @Nullable
    String getChosenTarget();

    enum Status {
        SHARED,
        NOT_SHARED,
        UNKNOWN
    }
}
