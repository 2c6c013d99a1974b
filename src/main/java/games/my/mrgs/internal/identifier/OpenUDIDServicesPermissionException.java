/*
 * Checked exception with a fixed message and no cause; a handler that logs getMessage sees only
 * that text.
 */
package games.my.mrgs.internal.identifier;

import androidx.annotation.RestrictTo;

/**
 * The app does not hold its own "<package>.permission.OPEN_UDID", so other apps are not asked.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class OpenUDIDServicesPermissionException extends Exception {
    public OpenUDIDServicesPermissionException() {
        super("The app has no OPEN_UDID permission.");
    }
}
