/*
 * Checked exception with a fixed message and no cause, so a handler that logs getMessage, as
 * OpenUDID's failure path does, shows only that text.
 */
package games.my.mrgs.internal.identifier;

import androidx.annotation.RestrictTo;

/**
 * No other app's OpenUDID service could be asked, or it went away before it answered.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class OpenUDIDServicesNotAvailableException extends Exception {
    public OpenUDIDServicesNotAvailableException() {
        super("No OpenUDID service is available.");
    }
}
