/*
 * Holds two event-name constants that Tracker maps to fixed endpoints, plus two deprecated
 * MRGSTrackerEvent subclasses: ComposableEvent sends caller-supplied parameters to a caller-chosen
 * endpoint, and CustomEvent targets "/event/custom/add/" and adds its event name to the
 * parameters.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class MRGSTrackerEvents {

    public static final String AGREEMENT_ACCEPTED = "mrgs_agreement_accepted";
    public static final String CHAT_MESSAGE = "mrgs_chat_message";

    @SuppressWarnings("unused")
    @Deprecated
    public static class ComposableEvent extends MRGSTrackerEvent {

        @SuppressWarnings("WeakerAccess")
        public ComposableEvent(@NonNull String endpoint, @Nullable Map<String, Object> params) {
            super(endpoint, params);
        }

        /**
         * Exposes the endpoint inherited from MRGSTrackerEvent, the value Tracker groups and sends
         * this event under.
         */
        public String getEndpoint() {
            return endpoint;
        }
    }

    @Deprecated
    public static class CustomEvent extends MRGSTrackerEvent {

        private static final String DEFAULT_ENDPOINT = "/event/custom/add/";
        private static final String DEFAULT_EVENT_NAME = "not_set";
        private static final String PARAM_EVENT_NAME = "eventName";

        private final String eventName;

        public CustomEvent(@NonNull String eventName) {
            super(DEFAULT_ENDPOINT);
            // An empty name falls back to "not_set", so CustomEvent("") reports eventName
            // "not_set" and getEventName stays non-empty.
            this.eventName = MRGSStringUtils.isNotEmpty(eventName) ? eventName : DEFAULT_EVENT_NAME;
        }

        @NonNull
        public String getEventName() {
            return eventName;
        }

        @Override
        public Map<String, Object> getEventParams() {
            Map<String, Object> params = super.getEventParams();
            TrackerUtils.putIfNotNull(PARAM_EVENT_NAME, eventName, params);
            return params;
        }
    }

}
