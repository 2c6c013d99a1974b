/*
 * Runs the COPPA flow: it decides from stored email state and GDPR compliance data whether the
 * COPPA dialog must be shown, shows it with HTML and UI localizations, and sends email check and
 * create requests through CoppaApi. setUp must store the app id and secret before
 * showJaldaRixIfNeed, which rejects empty ones; storage is created lazily by initStorageOnce. The
 * decision in shouldShowCoppaInternal goes to a callback that may run at once or after a
 * compliance request, and the outcome reaches ResultHandler directly or through the dialog. Email
 * requests run in the background and report back on the UI thread.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import coppa.AppIdSupplier;
import coppa.AppSecretSupplier;
import coppa.ShowResultCallbackAdapter;

import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult.Reason;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaIml extends MRGSCOPPA {

    private static final String ASSETS_FILE_LOCALIZATION = "coppa/mrgscoppa_langs.json";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String KOREAN_LANGUAGE = "ko";
    private static final int ERROR_NETWORK_REQUEST = 4;
    /**
     * Filled by the caller through getParameters; showJaldaRixIfNeed reads its file names and
     * restrict setting each time it builds the dialog options.
     */
    private final MRGSCOPPAParameters parameters = new COPPAParameters();
    @NonNull
    private final CoppaApi api;
    /**
     * Kept across calls and notified together with any per-call callback of showJaldaRixIfNeed.
     */
    @Nullable
    private OnShowResultListener listener;
    /**
     * Created once by initStorageOnce; volatile so the unlocked null checks see the write made
     * under the lock.
     */
    @Nullable
    private volatile CoppaStorage storage;
    @Nullable
    private String appId;
    @Nullable
    private String appSecret;

    /**
     * The suppliers get this instance rather than the credentials; at this point appId and
     * appSecret are still null, as only setUp assigns them. The host comes from the running
     * MRGService, which must be an MRGServiceImpl for the cast to succeed.
     */
    public CoppaIml() {
        api = new CoppaApiImpl(
                new AppIdSupplier(this),
                new AppSecretSupplier(this),
                ((MRGServiceImpl) MRGService.getInstance()).getHost()
        );
    }

    /**
     * Hands the request to the API with a CheckEmailCallback, which posts the outcome to the UI
     * thread; reached through checkEmails, which moves the work off the caller's thread.
     */
    @WorkerThread
    private void checkEmailsInternal(@NonNull List<String> emails, @Nullable OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(
                emails,
                new CheckEmailCallback(callback)
        );
    }

    /**
     * Reads a JSON array of localizations from assets, keyed by language. A bad entry is logged
     * and skipped; a missing, empty or unparsable file is logged and yields an empty map. If two
     * entries share a language, the later one replaces the earlier.
     */
    @NonNull
    private Map<String, Localization> getSupportedLocalizations(@NonNull Context context) {
        Map<String, Localization> localizations = new HashMap<>();

        try {
            InputStream stream = context.getAssets().open(ASSETS_FILE_LOCALIZATION);
            String json = MRGSStreamUtils.streamToString(stream);

            if (MRGSStringUtils.isEmpty(json)) {
                throw new IllegalStateException(ASSETS_FILE_LOCALIZATION + " is broken.");
            }

            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                try {
                    Localization loc = new Localization(array.getJSONObject(i));
                    localizations.put(loc.getLanguage(), loc);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't parse localization, cause: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't open localizations: " + ASSETS_FILE_LOCALIZATION, e);
        }

        return localizations;
    }

    /**
     * Synchronized so concurrent first calls create only one CoppaStorage; the app context is
     * handed to MRGServiceImpl before the storage is built.
     */
    private synchronized void initStorageOnce(@NonNull Context context) {
        if (storage == null) {
            MRGServiceImpl.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    private void forwardCheckEmailsInternal(List list, OnResponseCallback callback) {
        checkEmailsInternal(list, callback);
    }

    private void forwardSendEmailInternal(String email, String birthday, OnResponseCallback callback) {
        sendEmailInternal(email, birthday, callback);
    }

    @WorkerThread
    private void sendEmailInternal(@NonNull String email, @NonNull String birthday, @Nullable OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(
                email,
                birthday,
                new SendEmailCallback(callback)
        );
    }

    /**
     * Checks run in order and stop at the first that applies: no storage gives false with UNKNOWN;
     * an accepted adult gives USER_OVERAGED; pending emails show the dialog; an accepted email
     * shows it only if GDPR reports a new agreement version or publisher after a compliance
     * request; an agreement accepted once gives AGREEMENT_ACCEPTED; otherwise the COPPA flag from
     * compliance decides. The first three branches and the agreement branch answer synchronously.
     */
    private void shouldShowCoppaInternal(@NonNull Context context, @NonNull BiConsumer<Boolean, Reason> callback) {
        if (storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            callback.accept(false, Reason.UNKNOWN);
            return;
        }

        if (storage.wasAcceptedAdultUser()) {
            callback.accept(false, Reason.USER_OVERAGED);
            return;
        }

        if (storage.hasSavedPendingEmails()) {
            callback.accept(true, Reason.UNKNOWN);
            return;
        }

        GDPR instanceGdpr = (GDPR) MRGSGDPR.getInstance();

        if (storage.hasAtLeastOneAcceptedEmail()) {
            instanceGdpr.checkCompliance(context, appId, info -> {
                if (instanceGdpr.hasNewAgreementVersion(context) || instanceGdpr.hasNewPublisher(context)) {
                    callback.accept(true, Reason.UNKNOWN);
                } else {
                    callback.accept(false, Reason.NO_AGREEMENT_UPDATES);
                }
            });

        } else if (instanceGdpr.hasAgreementAcceptedAtLeastOnce(context)) {
            callback.accept(false, Reason.AGREEMENT_ACCEPTED);

        } else {
            // Example: compliance says the user is not under COPPA, so the callback gets false
            // with OUTSIDE_SCOPE_COPPA and no dialog is shown.
            isUnderCoppa(context, under -> callback.accept(under, under ? Reason.UNKNOWN : Reason.OUTSIDE_SCOPE_COPPA));
        }
    }

    public void checkEmails(@NonNull List<String> emails, @NonNull OnResponseCallback<MRGSCheckEmailResult> callback) {
        MRGSThreadUtil.invokeInBackground(() -> forwardCheckEmailsInternal(emails, callback));
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getAppSecret() {
        return appSecret;
    }

    @Nullable
    public CoppaStorage getEmailStorage() {
        return storage;
    }

    @NonNull
    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    public void isUnderCoppa(@NonNull Context context, @NonNull Consumer<Boolean> callback) {
        GDPR instanceGdpr = (GDPR) MRGSGDPR.getInstance();
        instanceGdpr.checkCompliance(context, appId, info -> {
            // A null compliance result counts as not under COPPA.
            boolean isUnderCoppa = info != null && info.isUnderCOPPA();
            Log.d(TAG, "isUnderCOPPA: " + isUnderCoppa);
            callback.accept(isUnderCoppa);
        });
    }

    /**
     * Creates the storage if needed, so this works before any dialog call; true once at least one
     * email has been accepted.
     */
    public boolean isUnderageUser(@NonNull Context context) {
        if (storage == null) {
            initStorageOnce(context);
        }
        return storage != null && storage.hasAtLeastOneAcceptedEmail();
    }

    /**
     * Does nothing if storage was never created; appId, appSecret and the listener are kept.
     */
    public void reset() {
        if (storage != null) {
            storage.clear();
        }
    }

    public void sendEmail(@NonNull String email, @NonNull String birthday, @NonNull OnResponseCallback<MRGSSendEmailResult> callback) {
        MRGSThreadUtil.invokeInBackground(() -> forwardSendEmailInternal(email, birthday, callback));
    }

    @Override
    public void setOnShowResultListener(@Nullable OnShowResultListener listener) {
        this.listener = listener;
    }

    /**
     * Stored without checks. showJaldaRixIfNeed rejects null or empty values.
     */
    @Override
    public void setUp(@NonNull String appId, @NonNull String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Storage is ensured first, because with no storage shouldShowCoppaInternal answers false; the
     * reason is dropped here.
     */
    public void shouldShowCoppa(@NonNull Context context, @NonNull Consumer<Boolean> callback) {
        initStorageOnce(context);
        shouldShowCoppaInternal(context, (show, reason) -> callback.accept(show));
    }

    @Override
    public void showJaldaRixIfNeed(@NonNull Activity context) {
        showJaldaRixIfNeed(context, null);
    }

    @Override
    public void showJaldaRixIfNeed(@NonNull Activity context, @Nullable OnShowResultCallback callback) {
        // The stored listener comes first, then the per-call callback wrapped in
        // ShowResultCallbackAdapter; the list may be empty.
        List<OnShowResultListener> allListeners = new ArrayList<>();
        if (listener != null) {
            allListeners.add(listener);
        }
        if (callback != null) {
            allListeners.add(new ShowResultCallbackAdapter(callback));
        }
        ResultHandler handler = new ResultHandler(allListeners);

        if (context == null) {
            Log.d("COPPA", "showJaldaRixIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(handler, MRGSCOPPAException.activityNotFound());
            return;
        }

        // Storage is created before the credentials check, so it exists even when this call then
        // fails with appIdNotSet.
        initStorageOnce(context.getApplicationContext());

        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showJaldaRixIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(handler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        shouldShowCoppaInternal(context, (showCoppa, reason) -> {
            if (showCoppa) {
                MRGSGDPRAgreement agreement = ((GDPR) MRGSGDPR.getInstance()).getAgreement(context);
                Log.d("COPPA", "agreement: " + agreement);

                Map<String, Localization> supported = getSupportedLocalizations(context);

                // Korean only when the agreement's regulation is PIPA and the asset holds a ko
                // entry; for example PIPA with no ko entry, or any other regulation, gives en.
                String lang = agreement.getRegulation() == MRGSGDPRRegulation.PIPA
                        && supported.containsKey(KOREAN_LANGUAGE) ? KOREAN_LANGUAGE : DEFAULT_LANGUAGE;

                // Null if the chosen language is absent from the map, as when the asset failed to
                // load.
                Localization localization = supported.get(lang);
                UiLocalization uiLocalization = UiLocalization.fromLanguage(lang);

                CoppaOptions coppaOptions = CoppaOptions.builder()
                        .setAppId(appId)
                        .setBirthdayFile(parameters.getBirthdayFile())
                        .setEmailFile(parameters.getEmailFile())
                        .setCheckFile(parameters.getCheckFile())
                        .setRestrictFile(parameters.getRestrictFile())
                        .setRestrictEnabled(parameters.isRestrictEnabled())
                        .setHtmlLocalization(localization)
                        .setUiLocalization(uiLocalization)
                        .build();

                CoppaDialog.show(
                        context,
                        coppaOptions,
                        handler
                );

            } else {
                // No dialog: the reason from the decision, such as USER_OVERAGED, goes straight to
                // the handler.
                ResultHandler.sendResult(handler, reason);
            }
        });
    }
}
