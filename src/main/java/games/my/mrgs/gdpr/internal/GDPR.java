/*
 * Runs the agreement flow for the game. showAgreementIfNeed first refreshes the app's compliance
 * through the shared ComplianceCenter. showIfNeeded then works out why the page must be shown,
 * checks that a matching HTML asset exists, and opens MRGSGDPRDialog on the UI thread with
 * ShowOptions and a ResultReceiver. The dialog's answer comes back on the main looper to
 * onDialogResult, which records an accept, and every path ends in notifyResult with one Reason.
 * The other public methods forward to the same lazily built center, and reset also clears the CCPA
 * and COPPA state when those are the library's own implementations.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.MRGSGDPRShowParams;
import games.my.mrgs.gdpr.MRGSGDPRShowReason;
import games.my.mrgs.gdpr.MRGSGDRPShowResult.Reason;
import games.my.mrgs.gdpr.internal.statistics.EventManager;
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager;
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.utils.optional.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The GDPR facade: joins ComplianceCenter (compliance, stored agreement), the agreement dialog and
 * the event manager. Both are built on the first call that brings a Context, because the game may
 * ask for the agreement before MRGService.service.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GDPR extends MRGSGDPR {

    /**
     * Null until the first call of center. It is only read and written inside the synchronized
     * center, so the center and eventManager are built once and together.
     */
    @Nullable
    private ComplianceCenter complianceCenter;
    /**
     * Set in the same step as complianceCenter and handed to its constructor, so the center and
     * this facade report through one event manager.
     */
    @Nullable
    private EventManager eventManager;

    @NonNull
    private synchronized ComplianceCenter center(@NonNull Context context) {
        if (complianceCenter == null) {
            // GDPREventManager keeps its events on the app context
            if (MRGService.getAppContext() == null) {
                MRGServiceImpl.setAppContext(context);
            }
            eventManager = new GDPREventManager();
            complianceCenter = new ComplianceCenter(new VersionHandler(), eventManager);
        }
        return complianceCenter;
    }

    @NonNull
    private synchronized EventManager events(@NonNull Context context) {
        // Called only for its side effect: it makes sure eventManager is built before it is read.
        // Both methods lock the same object, so this nested call re-enters the lock it already
        // holds.
        center(context);
        return eventManager;
    }

    @Override
    public void showAgreementIfNeed(@NonNull Activity activity,
                                    @NonNull String appId,
                                    @NonNull MRGSGDPRShowParams params,
                                    @Nullable OnShowResultListener listener) {
        // The center and storage work on the application context, while the activity is still
        // needed to host the dialog.
        Context context = activity.getApplicationContext();
        // A failed fetch ends the flow with ERROR. A fetched compliance goes on to showIfNeeded,
        // which reads the stored agreement from the center again rather than using info.
        center(context).update(context, appId, 0, (info, error) -> {
            if (info == null) {
                MRGSLog.error("MRGSGDPR couldn't get the compliance: " + error);
                notifyResult(context, listener, Reason.ERROR);
            } else {
                showIfNeeded(activity, appId, params, listener);
            }
            // The callback is a Kotlin function type returning Unit, so the Java lambda has to
            // return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    private void showIfNeeded(@NonNull Activity activity,
                              @NonNull String appId,
                              @NonNull MRGSGDPRShowParams params,
                              @Nullable OnShowResultListener listener) {
        Context context = activity.getApplicationContext();
        ComplianceCenter center = center(context);
        MRGSGDPRAgreement agreement = center.getAgreement(context);
        // With regulation NONE nothing is shown and the listener gets OUTSIDE_SCOPE, whatever was
        // accepted before.
        if (agreement.getRegulation() == MRGSGDPRRegulation.NONE) {
            notifyResult(context, listener, Reason.OUTSIDE_SCOPE);
            return;
        }

        // The order of the checks sets the priority. A user who never accepted always gets
        // INITIAL, even if the publisher or version also changed, and a new publisher outranks a
        // new version. With none of them, the flow ends with NO_AGREEMENT_UPDATES.
        MRGSGDPRShowReason reason;
        if (!center.hasAgreementAcceptedAtLeastOnce(context)) {
            reason = MRGSGDPRShowReason.INITIAL;
        } else if (center.hasNewPublisher(context)) {
            reason = MRGSGDPRShowReason.PUBLISHER_UPDATE;
        } else if (center.hasNewAgreementVersion(context)) {
            reason = MRGSGDPRShowReason.VERSION_UPDATE;
        } else {
            notifyResult(context, listener, Reason.NO_AGREEMENT_UPDATES);
            return;
        }

        // The page is chosen from the show params, the reason, the agreement and whether
        // advertising was accepted before. Null means no page fits.
        String fileName = GDPRUtilsKt.findSuitableHtmlFile(params, reason, agreement, center.isAdvertisingAccepted(context));
        // A missing page and a failed asset check both end in the same ERROR result and log line.
        // The throw only routes the null case into that shared catch.
        try {
            if (fileName == null) {
                throw new IllegalStateException("No page for " + reason);
            }
            GDPRUtilsKt.checkAssets(context, fileName);
        } catch (Exception e) {
            MRGSLog.error("MRGSGDPR couldn't show the agreement: " + e.getMessage());
            notifyResult(context, listener, Reason.ERROR);
            return;
        }

        // The current host and the localization picked from params are fixed here, at the moment
        // of showing.
        ShowOptions options = new ShowOptions(
                params.getBackgroundColor(),
                fileName,
                appId,
                agreement.getPublisher(),
                HostProvider.getInstance().getCurrentHost(),
                GDPRUtilsKt.findSuitableLocalization(params.getLocalizations()),
                params.isExternalLinksInWebViewAllowed());
        // The handler on the main looper makes onReceiveResult, and so the listener, run on the
        // main thread whatever thread sends the result.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A null bundle or a missing key counts as contact not allowed. Only RESULT_OK
                // counts as accepted; any other code is a decline.
                boolean contactAllowed = resultData != null && resultData.getBoolean("ADVERTISING_ACCEPT_RESULT", false);
                onDialogResult(context, appId, resultCode == Activity.RESULT_OK, contactAllowed, listener);
            }
        };
        MRGSLog.d("MRGSGDPR show " + fileName + " for " + reason);
        // The open event is sent only after show was called on the UI thread. It carries the
        // agreement version the center reports at that time.
        activity.runOnUiThread(() -> {
            MRGSGDPRDialog.Companion.show(activity, options, receiver);
            events(context).sendOpenAgreementEvent(appId, center.getAgreementVersion(context));
        });
    }

    private void onDialogResult(@NonNull Context context,
                                @NonNull String appId,
                                boolean accepted,
                                boolean contactAllowed,
                                @Nullable OnShowResultListener listener) {
        // Only an accept changes stored state; on a decline the center is not touched.
        if (accepted) {
            ComplianceCenter center = center(context);
            // update pages without the contact box keep the advertising consent given before
            center.acceptCurrentAgreement(context, appId, contactAllowed || center.isAdvertisingAccepted(context));
            notifyResult(context, listener, Reason.AGREEMENT_ACCEPTED);
        } else {
            notifyResult(context, listener, Reason.AGREEMENT_DECLINED);
        }
    }

    /**
     * Every end of the flow passes here. The accepted agreement is read at this point, which for
     * an accept is after acceptCurrentAgreement has run.
     */
    private void notifyResult(@NonNull Context context, @Nullable OnShowResultListener listener, @NonNull Reason reason) {
        MRGSLog.d("MRGSGDPR show result: " + reason);
        if (listener != null) {
            listener.onShowResult(new ShowResult(reason, getAcceptedAgreement(context)));
        }
    }

    /**
     * Gives the compliance of appId, or null when it couldn't be fetched. Only the first successful
     * request of the process goes to the server; later calls get the cached one at once.
     */
    public void checkCompliance(@NonNull Context context, @NonNull String appId, @NonNull Consumer<ComplianceInfo> callback) {
        // The error is dropped here, so a failed fetch reaches the callback as null.
        center(context).update(context, appId, 0, (info, error) -> {
            callback.accept(info);
            return Unit.INSTANCE;
        });
    }

    /**
     * The listener gets (info, null) after each fetched compliance, and (null, error) after a failed
     * fetch, on the UI thread; added after a fetch, it gets the cached compliance at once.
     */
    public void addOnUpdateComplianceListener(@NonNull Context context,
                                              @NonNull Function2<ComplianceInfo, Exception, Unit> listener) {
        center(context).addOnUpdateComplianceListener(listener);
    }

    public boolean removeOnUpdateComplianceListener(@NonNull Context context,
                                                    @NonNull Function2<ComplianceInfo, Exception, Unit> listener) {
        return center(context).removeOnUpdateComplianceListener(listener);
    }

    /**
     * Sends again the events that couldn't be sent before (once a process); called by the start.
     */
    public void resendUnsentEvents(@NonNull Context context) {
        events(context).resendUnsentEvents();
    }

    @NonNull
    @Override
    public MRGSGDPRAgreement getAgreement(@NonNull Context context) {
        return center(context).getAgreement(context);
    }

    @Nullable
    @Override
    public MRGSGDPRAcceptedAgreement getAcceptedAgreement(@NonNull Context context) {
        return center(context).getAcceptedAgreement(context);
    }

    @Override
    public boolean hasNewAgreementVersion(@NonNull Context context) {
        return center(context).hasNewAgreementVersion(context);
    }

    @Override
    public boolean hasNewPublisher(@NonNull Context context) {
        return center(context).hasNewPublisher(context);
    }

    @Override
    public boolean hasAgreementAcceptedAtLeastOnce(@NonNull Context context) {
        return center(context).hasAgreementAcceptedAtLeastOnce(context);
    }

    @Override
    public void setAgreedVersion(@NonNull Context context,
                                 int version,
                                 @Nullable String publisher,
                                 @Nullable Boolean advertisingAccepted) {
        center(context).setAgreedVersion(context, version, publisher, advertisingAccepted);
    }

    @Override
    public void reset(@NonNull Context context) {
        // The GDPR center is reset first, then CCPA and COPPA. The casts only run when those
        // instances are MRGSCCPAImpl and CoppaIml; any other implementation is left as it is.
        center(context).reset(context);
        MRGSCCPA ccpa = MRGSCCPA.getInstance();
        if (ccpa instanceof MRGSCCPAImpl) {
            ((MRGSCCPAImpl) ccpa).reset(context);
        }
        MRGSCOPPA coppa = MRGSCOPPA.getInstance();
        if (coppa instanceof CoppaIml) {
            ((CoppaIml) coppa).reset();
        }
    }
}
