/*
 * Makes the event that marks a shown agreement page; builder() is the only way to get one.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The agreement page was shown to the user (action "mrgsgdpr_open").
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OpenAgreementEvent extends Event {
    public static final String ACTION = "mrgsgdpr_open";

    private OpenAgreementEvent() {
        super(ACTION);
    }

    @NonNull
    public static Event.Builder builder() {
        return new Event.Builder(new OpenAgreementEvent());
    }
}
