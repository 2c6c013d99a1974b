/*
 * Holds one GDPR statistics request as three parameter maps: query (GET), POST body and headers,
 * with the action kept as a query parameter. Builder fills those maps through named setters.
 * toJson and fromJson turn an event into a JSON object keyed by the three section names and back,
 * so an event can round-trip through a string. Getters return the live maps, so changes made
 * through them alter the event itself.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Event {

    /**
     * These are the section keys of the JSON form written by toJson and read by fromJson; a string
     * saved under different keys would load as an empty event.
     */
    private static final String J_GET_PARAMS = "get_params";
    private static final String J_POST_PARAMS = "post_params";
    private static final String J_HEADER_PARAMS = "header_params";

    /**
     * Query parameter names. ACTION is set by the public constructor and read back by getAction.
     */
    public static final String GET_PARAM_ACTION = "action";
    public static final String GET_PARAM_AGREEMENT_VERSION = "agreementVersion";
    public static final String GET_PARAM_APP_ID = "appId";
    public static final String GET_PARAM_APP_NAME = "appName";
    public static final String GET_PARAM_APP_VERSION = "appVersion";
    public static final String GET_PARAM_COUNTRY = "country";
    public static final String GET_PARAM_DIALOG = "dialog";
    public static final String GET_PARAM_HASH = "hash";
    public static final String GET_PARAM_LANGUAGE = "language";
    public static final String GET_PARAM_SEND_EMAIL = "sendEmail";
    public static final String GET_PARAM_TIME = "time";

    /**
     * POST parameter names, filled only by withIdfa and withOpenUdid.
     */
    public static final String POST_PARAM_IDFA = "idfa";
    public static final String POST_PARAM_OPEN_UDID = "openUDID";

    public static final String HEADER_PARAM_USER_AGENT = "User-Agent";

    /**
     * The builder holds no copy: each with-call writes straight into the wrapped event's maps, and
     * build returns that same instance, so a builder over an existing event changes it in place.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final class Builder {
        @NonNull private final Event event;

        public Builder(@NonNull Event event) {
            this.event = event;
        }

        @NonNull
        public Event build() {
            return event;
        }

        @NonNull
        public Builder withAgreementVersion(int agreementVersion) {
            event.getParams.addObject(GET_PARAM_AGREEMENT_VERSION, agreementVersion); return this;
        }

        @NonNull
        public Builder withAppId(@NonNull String appId) {
            event.getParams.addObject(GET_PARAM_APP_ID, appId); return this;
        }

        @NonNull
        public Builder withAppName(@NonNull String appName) {
            event.getParams.addObject(GET_PARAM_APP_NAME, appName); return this;
        }

        @NonNull
        public Builder withAppVersion(@NonNull String appVersion) {
            event.getParams.addObject(GET_PARAM_APP_VERSION, appVersion); return this;
        }

        @NonNull
        public Builder withCountry(@NonNull String country) {
            event.getParams.addObject(GET_PARAM_COUNTRY, country); return this;
        }

        @NonNull
        public Builder withDialog(int dialog) {
            event.getParams.addObject(GET_PARAM_DIALOG, dialog); return this;
        }

        @NonNull
        public Builder withHash(@NonNull String hash) {
            event.getParams.addObject(GET_PARAM_HASH, hash); return this;
        }

        @NonNull
        public Builder withIdfa(@NonNull String idfa) {
            event.postParams.addObject(POST_PARAM_IDFA, idfa); return this;
        }

        @NonNull
        public Builder withLanguage(@NonNull String language) {
            event.getParams.addObject(GET_PARAM_LANGUAGE, language); return this;
        }

        @NonNull
        public Builder withOpenUdid(@NonNull String openUdid) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID, openUdid); return this;
        }

        @NonNull
        public Builder withSendEmail(int sendEmail) {
            event.getParams.addObject(GET_PARAM_SEND_EMAIL, sendEmail); return this;
        }

        @NonNull
        public Builder withTime(int time) {
            event.getParams.addObject(GET_PARAM_TIME, time); return this;
        }

        @NonNull
        public Builder withUserAgent(@NonNull String userAgent) {
            // User-Agent is the only header value the builder sets.
            event.headerParams.addObject(HEADER_PARAM_USER_AGENT, userAgent); return this;
        }
    }

    @NonNull
    public static Event fromJson(@NonNull String json) {
        // When mapWithString returns null, the event comes back with three empty maps, so
        // getAction yields an empty string.
        Event ev = new Event();
        MRGSMap map = MRGSJson.mapWithString(json);
        if (map == null) return ev;
        // A missing section leaves its map empty. Present sections are copied entry by entry into
        // the event's own maps, so the result does not hold the parsed map object itself.
        if (map.containsKey(J_GET_PARAMS)) {
            Map<String, Object> params = (Map<String, Object>) map.get(J_GET_PARAMS, new MRGSMap());
            ev.getParams.putAll(params);
        }
        if (map.containsKey(J_POST_PARAMS)) {
            Map<String, Object> params = (Map<String, Object>) map.get(J_POST_PARAMS, new MRGSMap());
            ev.postParams.putAll(params);
        }
        if (map.containsKey(J_HEADER_PARAMS)) {
            Map<String, Object> params = (Map<String, Object>) map.get(J_HEADER_PARAMS, new MRGSMap());
            ev.headerParams.putAll(params);
        }
        return ev;
    }

    private final MRGSMap getParams = new MRGSMap();
    private final MRGSMap postParams = new MRGSMap();
    private final MRGSMap headerParams = new MRGSMap();

    /**
     * Called only by fromJson, which leaves the action out of the query map unless the JSON
     * supplies it.
     */
    private Event() {}

    public Event(@NonNull String action) {
        getParams.addObject(GET_PARAM_ACTION, action);
    }

    @NonNull
    public String getAction() {
        // Falls back to an empty string when no action is set, so the resend loop can compare it
        // with equals without a null check.
        return (String) getGetParams().get(GET_PARAM_ACTION, "");
    }

    @NonNull
    public MRGSMap getGetParams() {
        return getParams;
    }

    @NonNull
    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    @NonNull
    public MRGSMap getPostParams() {
        return postParams;
    }

    @NonNull
    public String toJson() {
        // Nests the three maps under the section keys that fromJson reads. For example, an event
        // with an action and an appId produces a get_params object holding both.
        MRGSMap json = new MRGSMap();
        json.addObject(J_GET_PARAMS, getParams);
        json.addObject(J_POST_PARAMS, postParams);
        json.addObject(J_HEADER_PARAMS, headerParams);
        return json.asJsonString();
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }
}
