/*
 * Builds a chat-message tracker event aimed at the "/event/chat/add/" endpoint, holding a message
 * and a list of recipients. getEventParams starts from the parent's parameters, adds the fixed
 * event name "chat" and the message, and always adds a JSON array built from each recipient's
 * toJson result. Recipient keeps every field inside one JSONObject, so its getters, setters and
 * toJson all read or write that same object.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Событие отправки сообщения в чате.
 */
@SuppressWarnings("unused")
@Deprecated
public class MRGSTrackerChatMessageEvent extends MRGSTrackerEvent {

    private static final String DEFAULT_ENDPOINT = "/event/chat/add/";
    private static final String DEFAULT_EVENT_NAME = "chat";
    private static final String PARAM_EVENT_NAME = "eventName";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_RECIPIENTS = "recipients";

    private final String message;
    private final List<Recipient> recipients;

    /**
     * The one-argument form passes an immutable empty list, so getRecipients returns a list that
     * rejects additions and the event serializes an empty recipients array.
     */
    public MRGSTrackerChatMessageEvent(@NonNull String message) {
        this(message, Collections.emptyList());
    }

    @Override
    public Map<String, Object> getEventParams() {
        Map<String, Object> params = super.getEventParams();
        TrackerUtils.putIfNotNull(PARAM_EVENT_NAME, DEFAULT_EVENT_NAME, params);
        TrackerUtils.putIfNotNull(PARAM_MESSAGE, message, params);
        JSONArray recipientsJson = new JSONArray();
        // A null list, possible despite the annotation, yields an empty array rather than a
        // missing key, because the put below is unconditional.
        if (this.recipients != null) {
            for (Recipient recipient : this.recipients) {
                recipientsJson.put(recipient.toJson());
            }
        }
        params.put(PARAM_RECIPIENTS, recipientsJson);
        return params;
    }

    public String getMessage() {
        return message;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    /**
     * The list is stored as given, not copied, so changes the caller makes to it before
     * getEventParams runs show up in the sent recipients.
     */
    public MRGSTrackerChatMessageEvent(@NonNull String message, @NonNull List<Recipient> recipients) {
        super(DEFAULT_ENDPOINT);
        this.message = message;
        this.recipients = recipients;
    }

    public static class Recipient {

        public static final String PARAM_DEVICE_ID = "deviceId";
        public static final String PARAM_IDFA = "idfa";
        public static final String PARAM_IDFV = "idfv";
        public static final String PARAM_MY_GAMES_USER_ID = "myGamesUserId";
        public static final String PARAM_USER_ID = "userId";
        /**
         * Backing store for all recipient fields; the getters use optString, which returns an
         * empty string for an absent key, which is why they can be annotated non-null.
         */
        private final JSONObject params;

        public Recipient(@NonNull String userId) {
            this.params = new JSONObject();
            try {
                params.putOpt(PARAM_USER_ID, userId);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        @NonNull
        public String getDeviceId() {
            return params.optString(PARAM_DEVICE_ID);
        }

        @NonNull
        public String getIdfa() {
            return params.optString(PARAM_IDFA);
        }

        @NonNull
        public String getIdfv() {
            return params.optString(PARAM_IDFV);
        }

        @NonNull
        public String getMyGamesUserId() {
            return params.optString(PARAM_MY_GAMES_USER_ID);
        }

        @NonNull
        public String getUserId() {
            return params.optString(PARAM_USER_ID);
        }

        /**
         * putOpt ignores a null value, so passing null leaves any earlier device id in place
         * rather than clearing it; the same holds for the other setters. JSON errors are logged,
         * not thrown.
         */
        public void setDeviceId(@Nullable String deviceId) {
            try {
                params.putOpt(PARAM_DEVICE_ID, deviceId);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public void setIdfa(@Nullable String idfa) {
            try {
                params.putOpt(PARAM_IDFA, idfa);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public void setIdfv(@Nullable String idfv) {
            try {
                params.putOpt(PARAM_IDFV, idfv);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public void setMyGamesUserId(@Nullable String myGamesUserId) {
            try {
                params.putOpt(PARAM_MY_GAMES_USER_ID, myGamesUserId);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public void setUserId(@NonNull String userId) {
            try {
                params.putOpt(PARAM_USER_ID, userId);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        /**
         * Returns the live backing object, not a copy, so edits made through the returned object
         * change this recipient's fields.
         */
        @NonNull
        public JSONObject toJson() {
            return params;
        }
    }

}
