/*
 * Runs the COPPA age gate as a full-screen DialogFragment holding one WebView, whose pages are
 * asset HTML files named by CoppaOptions. show() packs the options and ResultHandler into the
 * arguments, and onCreate restores them together with the saved page and birthday. onViewCreated
 * loads the first page, and every form submit returns through shouldOverrideUrlLoading into
 * onSubmit, which dispatches on the current page. Network steps go through CoppaIml and record
 * progress in CoppaStorage, so a later launch with pending emails starts on the check page. The
 * finished flag lets only the first finish or error reach the handler; after it, submits and page
 * loads are ignored.
 */
package games.my.mrgs.coppa.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult.Reason;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.OnResponseCallback;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.InputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The COPPA pages in a WebView: birthday, then for a child the parent's email, then the check of
 * the parent's acceptance, and the restrict page when enabled. Each page is a plain GET form: the
 * page is loaded at about:blank, so a submit navigates to about:blank?name=value, which is read
 * here. The page's {{key}} placeholders get the localization's texts, {{message}} the dialog's.
 * Back ends the dialog with the user-closed error.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaDialog extends DialogFragment {
    private static final String DIALOG_TAG = "MRGSCoppaDialog";
    private static final String ARG_OPTIONS = "coppa_options";
    private static final String ARG_CALLBACK = "callback";
    /**
     * These bundle keys keep the page and the birthday across recreation. Without a birthday,
     * onEmail sends the user back to the birthday page.
     */
    private static final String STATE_PAGE = "page";
    private static final String STATE_BIRTHDAY = "birthday";
    /**
     * COPPA covers children under 13.
     */
    private static final int ADULT_AGE = 13;

    /**
     * The steps run in this order: BIRTHDAY leads to EMAIL for a child, EMAIL leads to CHECK when
     * the parent has not accepted, and CHECK leads to RESTRICT when that page is enabled. Adults
     * and accepted emails finish the dialog.
     */
    private enum Page { BIRTHDAY, EMAIL, CHECK, RESTRICT }

    private CoppaOptions options;
    private ResultHandler handler;
    private WebView webView;
    @Nullable
    private Page page;
    @Nullable
    private String birthday;
    /**
     * Set by finish or finishWithError. Once true, showPage and onSubmit do nothing, so the
     * handler receives at most one outcome.
     */
    private boolean finished;

    public static void show(@NonNull Activity activity, @NonNull CoppaOptions options, @NonNull ResultHandler handler) {
        Bundle bundle = new Bundle();
        // The handler is parcelled beside the options, so onCreate of a recreated fragment can
        // read both back.
        bundle.putParcelable(ARG_OPTIONS, options);
        bundle.putParcelable(ARG_CALLBACK, handler);
        CoppaDialog dialog = new CoppaDialog();
        dialog.setArguments(bundle);
        // The answer that opens the dialog may come after the activity saved its state
        activity.getFragmentManager().beginTransaction().add(dialog, DIALOG_TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = getArguments().getParcelable(ARG_OPTIONS);
        handler = getArguments().getParcelable(ARG_CALLBACK);
        // Only a recreated fragment has saved state. A fresh one leaves page null, so
        // onViewCreated chooses the start page.
        if (savedInstanceState != null) {
            page = (Page) savedInstanceState.getSerializable(STATE_PAGE);
            birthday = savedInstanceState.getString(STATE_BIRTHDAY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Overriding onBackPressed catches back here and reports the user-closed error. A plain
        // dialog would just close without calling the handler.
        return new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                finishWithError(MRGSCOPPAException.userClosed());
            }
        };
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page is loaded with a null base URL, so its form submits target about:blank
                // with a query; any other URL is a real link for the system. Returning true in
                // both cases stops the WebView from navigating, so the current page stays until
                // showPage replaces it.
                if (url.startsWith("about:blank")) {
                    onSubmit(readQuery(url));
                } else {
                    openLink(url);
                }
                return true;
            }
        });
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (page == null) {
            // Pending emails in storage mean a parent was mailed in an earlier run. The flow
            // therefore resumes at the check step instead of asking for the birthday again.
            page = storage().hasSavedPendingEmails() ? Page.CHECK : Page.BIRTHDAY;
        }
        // Also runs after recreation and reloads the restored page. A message shown before
        // recreation is not restored.
        showPage(page, null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_PAGE, page);
        outState.putString(STATE_BIRTHDAY, birthday);
    }

    private void showPage(@NonNull Page page, @Nullable String message) {
        // Network callbacks can arrive after the fragment was detached or finished. Loading a page
        // then would need a missing activity or would reopen a closed flow.
        if (!isAdded() || finished) {
            return;
        }
        String file = fileOf(page);
        String html;
        try (InputStream stream = getActivity().getAssets().open(file)) {
            html = MRGSStreamUtils.streamToString(stream);
        } catch (Exception e) {
            MRGSLog.error(MRGSCOPPA.TAG + " couldn't read " + file, e);
            // An unreadable asset ends the whole dialog with an error instead of showing an empty
            // page.
            finishWithError(MRGSCOPPAException.fileNotFound(file));
            return;
        }
        // The page changes only after a successful read, so onSubmit dispatches on the page
        // actually on screen.
        this.page = page;
        // The message is HTML-escaped, so characters such as < or & in it show literally instead
        // of acting as markup.
        html = html.replace("{{message}}", message == null ? "" : TextUtils.htmlEncode(message));
        webView.loadDataWithBaseURL(null, options.htmlLocalization.fill(html), "text/html", "utf-8", null);
    }

    @NonNull
    private String fileOf(@NonNull Page page) {
        // BIRTHDAY is handled by the default branch, so every value maps to some file.
        switch (page) {
            case EMAIL:
                return options.emailFile;
            case CHECK:
                return options.checkFile;
            case RESTRICT:
                return options.restrictFile;
            default:
                return options.birthdayFile;
        }
    }

    private void onSubmit(@NonNull Map<String, String> form) {
        // Drops submits that come after the flow finished or before any page was chosen.
        if (page == null || finished) {
            return;
        }
        switch (page) {
            case BIRTHDAY:
                onBirthday(form.get("birthday"));
                break;
            case EMAIL:
                onEmail(form.get("email"));
                break;
            case CHECK:
                onCheck();
                break;
            case RESTRICT:
                // Any submit of the restrict page ends the flow, whatever fields it sends.
                finish(Reason.USER_RESTRICTED);
                break;
        }
    }

    private void onBirthday(@Nullable String value) {
        int age = ageOf(value);
        if (age < 0) {
            // A result of -1 covers empty, malformed and future dates, and each of them redisplays
            // the birthday page with the invalid-birthday text.
            showPage(Page.BIRTHDAY, options.uiLocalization.invalidBirthday);
        } else if (age >= ADULT_AGE) {
            // Adults finish here without any request from this class.
            storage().acceptAdultUser();
            finish(Reason.USER_OVERAGED);
        } else {
            // The birthday is kept only for a child and only after it parsed, so onEmail has a
            // valid value to send.
            birthday = value;
            showPage(Page.EMAIL, null);
        }
    }

    private void onEmail(@Nullable String email) {
        // A null birthday sends the user back to the birthday page instead of sending an email
        // without one. An empty or badly formed address reloads the email page with the
        // invalid-email text.
        if (MRGSStringUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches() || birthday == null) {
            showPage(birthday == null ? Page.BIRTHDAY : Page.EMAIL, options.uiLocalization.invalidEmail);
            return;
        }
        coppa().sendEmail(email, birthday, new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(@NonNull MRGSSendEmailResult result) {
                // A parent who already accepted ends the flow at once. Otherwise the address is
                // stored as pending before the check page is shown, so a restart resumes at CHECK.
                if (result.isAccepted()) {
                    storage().acceptEmail();
                    finish(Reason.EMAIL_ACCEPTED);
                } else {
                    storage().addPendingEmail(email);
                    showPage(Page.CHECK, null);
                }
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                // A failed send keeps the user on the email page, so submitting again retries the
                // request.
                showPage(Page.EMAIL, options.uiLocalization.networkError);
            }
        });
    }

    private void onCheck() {
        // All pending emails, from this run and earlier ones, are checked in one request, and one
        // acceptance is enough.
        List<String> emails = storage().getPendingEmails();
        coppa().checkEmails(emails, new OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(@NonNull MRGSCheckEmailResult result) {
                if (result.hasAcceptedEmail()) {
                    storage().acceptEmail();
                    finish(Reason.EMAIL_ACCEPTED);
                } else if (options.restrictEnabled) {
                    showPage(Page.RESTRICT, null);
                } else {
                    showPage(Page.CHECK, options.uiLocalization.notAcceptedYet);
                }
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                showPage(Page.CHECK, options.uiLocalization.networkError);
            }
        });
    }

    private void finish(@NonNull Reason reason) {
        // This guard makes finish and finishWithError one-shot and mutually exclusive: whichever
        // runs first decides the result.
        if (!finished) {
            finished = true;
            ResultHandler.sendResult(handler, reason);
            // Results often come from network callbacks, which may run after the activity saved
            // its state, so the dismiss must allow state loss.
            dismissAllowingStateLoss();
        }
    }

    private void finishWithError(@NonNull MRGSError error) {
        if (!finished) {
            finished = true;
            ResultHandler.sendError(handler, error);
            dismissAllowingStateLoss();
        }
    }

    private void openLink(@NonNull String url) {
        try {
            // Links other than about:blank open in an external app. When no app can open one, the
            // click is only logged and the page stays.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            MRGSLog.error(MRGSCOPPA.TAG + " nothing opens " + url);
        }
    }

    @NonNull
    private static CoppaIml coppa() {
        // The cast requires the MRGSCOPPA singleton to be a CoppaIml; any other type throws
        // ClassCastException here.
        return (CoppaIml) MRGSCOPPA.getInstance();
    }

    @NonNull
    private CoppaStorage storage() {
        CoppaStorage storage = coppa().getEmailStorage();
        // When CoppaIml has no storage, a new CoppaStorage is built on the application context, so
        // the flow always has one to read and write.
        return storage != null ? storage : new CoppaStorage(getActivity().getApplicationContext());
    }

    /**
     * Full years from a yyyy-MM-dd birthday to today; -1 for a missing, bad or future date.
     */
    private static int ageOf(@Nullable String value) {
        if (MRGSStringUtils.isEmpty(value)) {
            return -1;
        }
        Date date;
        try {
            // A new formatter is made on each call. Locale.US keeps the pattern's digits fixed,
            // and non-lenient parsing rejects impossible days such as a 30th of February instead
            // of rolling them over.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            date = format.parse(value);
        } catch (ParseException e) {
            return -1;
        }
        Calendar born = Calendar.getInstance();
        born.setTime(date);
        Calendar today = Calendar.getInstance();
        // A future birthday is rejected, while a birthday of today gives age 0.
        if (born.after(today)) {
            return -1;
        }
        // The age is the year difference, minus one if this year's birthday hasn't come yet.
        // Example: born in May and today is March ten years later, so 10 minus one gives 9 because
        // the month difference is -2. Same month, with today's day 3 and the birth day 15, also
        // drops a year.
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) - born.get(Calendar.MONTH);
        if (month < 0 || month == 0 && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    /**
     * The form's fields from "about:blank?a=1&b=2" (that URI is opaque, so Uri can't read it).
     */
    @NonNull
    private static Map<String, String> readQuery(@NonNull String url) {
        Map<String, String> form = new HashMap<>();
        // The query is everything after the first ?. A plain about:blank gives an empty map, which
        // the page handlers treat as missing fields.
        int start = url.indexOf('?');
        if (start < 0) {
            return form;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            try {
                // A pair without = has eq -1, and a pair with an empty name has eq 0, so both are
                // dropped. A pair such as "a=" is kept with an empty value.
                if (eq > 0) {
                    // URLDecoder turns + into a space, as HTML forms encode it. A repeated name
                    // keeps its last value.
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (Exception e) {
                // a broken field is left out
            }
        }
        return form;
    }
}
