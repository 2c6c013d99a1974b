/*
 * Keeps the GDPR events that could not be sent yet, so they can be retried later. load and save
 * each replace the whole list at once, and removeEvent edits a loaded list in memory before it is
 * saved back. Both load and save lock the instance, so two threads sharing one EventStorage don't
 * interleave them.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gdpr.internal.statistics.events.Event;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The GDPR events still to send, kept as a JSON array of Event.toJson strings in the preferences
 * "mrgsgdpr_events" (apart from "mrgsgdpr", which the GDPR reset clears).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventStorage {
    private static final String PREFS = "mrgsgdpr_events";
    private static final String KEY_EVENTS = "events";

    @NonNull
    private final Context context;

    public EventStorage(@NonNull Context context) {
        this.context = context;
    }

    /**
     * An unreadable store gives an empty list.
     */
    @NonNull
    public synchronized ArrayList<Event> load() {
        ArrayList<Event> events = new ArrayList<>();
        try {
            // A missing key reads as "[]", so an empty store gives an empty list.
            JSONArray array = new JSONArray(prefs().getString(KEY_EVENTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // If reading an entry throws JSONException, the loop stops, but the events read
                // before it are still returned.
                events.add(Event.fromJson(array.getString(i)));
            }
        } catch (JSONException e) {
            MRGSLog.error("MRGSGDPR couldn't read stored events", e);
        }
        return events;
    }

    public synchronized void save(@NonNull ArrayList<Event> events) {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            array.put(event.toJson());
        }
        // The whole list is rewritten each time. apply changes the in-memory preferences at once
        // and writes to disk in the background.
        prefs().edit().putString(KEY_EVENTS, array.toString()).apply();
    }

    /**
     * Removes the events of the same action and agreement version: the other params (time, ids)
     * of the same event differ between the stored copy and the one being sent.
     */
    public static void removeEvent(@NonNull ArrayList<Event> events, @NonNull Event event) {
        Iterator<Event> i = events.iterator();
        while (i.hasNext()) {
            Event stored = i.next();
            // Every matching copy is removed, not only the first one.
            if (stored.getAction().equals(event.getAction())
                    && agreementVersion(stored).equals(agreementVersion(event))) {
                i.remove();
            }
        }
    }

    @NonNull
    private static String agreementVersion(@NonNull Event event) {
        // String.valueOf turns a missing version into "null", so two events without a version
        // count as the same version.
        return String.valueOf(event.getGetParams().get(Event.GET_PARAM_AGREEMENT_VERSION));
    }

    @NonNull
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
