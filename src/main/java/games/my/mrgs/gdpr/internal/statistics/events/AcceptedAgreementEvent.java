/*
 * Makes builders for accept events: a fresh event through builder(), or more params added to a
 * stored one through builder(Event).
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The user accepted the agreement (action "mrgsgdpr").
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AcceptedAgreementEvent extends Event {
    public static final String ACTION = "mrgsgdpr";

    /**
     * Private, so new accept events are only made through builder().
     */
    private AcceptedAgreementEvent() {
        super(ACTION);
    }

    @NonNull
    public static Event.Builder builder() {
        return new Event.Builder(new AcceptedAgreementEvent());
    }

    /**
     * Adds to an accept event loaded back from storage, where it is a plain Event.
     */
    @NonNull
    public static Event.Builder builder(@NonNull Event event) {
        // The given event is wrapped as it is, keeping its action and existing params.
        return new Event.Builder(event);
    }
}
