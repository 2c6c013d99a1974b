/*
 * Keeps the COPPA dialog's answers in a private SharedPreferences file: a one-way adult flag, a
 * JSON array of parents' emails awaiting acceptance, and an accepted flag whose setting also drops
 * that array. Every read goes to the preferences and writes use apply, so later reads see a change
 * at once.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * What the COPPA dialog learnt: an adult user, the parents' emails still waiting for acceptance
 * ("emails", a JSON array) and whether a parent accepted ("has_proceed_email").
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaStorage {
    private static final String PREFERENCES_NAME = "mrgscoppa";
    private static final String KEY_ADULT_USER = "was_accepted_adult_user";
    private static final String KEY_EMAILS = "emails";
    private static final String KEY_ACCEPTED_EMAIL = "has_proceed_email";

    @NonNull
    private final SharedPreferences preferences;

    public CoppaStorage(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean wasAcceptedAdultUser() {
        return preferences.getBoolean(KEY_ADULT_USER, false);
    }

    public void acceptAdultUser() {
        preferences.edit().putBoolean(KEY_ADULT_USER, true).apply();
    }

    public boolean hasSavedPendingEmails() {
        // Checks only that the key exists: any stored array counts, and it stops counting after
        // acceptEmail or clear.
        return preferences.getString(KEY_EMAILS, null) != null;
    }

    @NonNull
    public List<String> getPendingEmails() {
        List<String> emails = new ArrayList<>();
        try {
            // A missing key reads as an empty array, so the result is an empty list, never null.
            JSONArray array = new JSONArray(preferences.getString(KEY_EMAILS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                emails.add(array.getString(i));
            }
        } catch (JSONException e) {
            // a broken value counts as no email
        }
        return emails;
    }

    /**
     * Synchronized because it is read, change, write: two concurrent calls could each overwrite
     * the other's email. Adding A to [A] stores [A] again.
     */
    public synchronized void addPendingEmail(@NonNull String email) {
        List<String> emails = getPendingEmails();
        if (!emails.contains(email)) {
            emails.add(email);
        }
        preferences.edit().putString(KEY_EMAILS, new JSONArray(emails).toString()).apply();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        return preferences.getBoolean(KEY_ACCEPTED_EMAIL, false);
    }

    /**
     * A parent accepted: the waiting emails are no longer needed.
     */
    public void acceptEmail() {
        preferences.edit().putBoolean(KEY_ACCEPTED_EMAIL, true).remove(KEY_EMAILS).apply();
    }

    public void clear() {
        // Removes every key, the adult flag included.
        preferences.edit().clear().apply();
    }
}
