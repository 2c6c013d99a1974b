/*
 * Decides whether the COPPA age dialog is needed and hands that decision to
 * CoppaAgreementConsumer. setUp must run before showJaldaRixIfNeed. That method gathers the
 * registered listener and an optional callback into one ResultHandler, lazily creates
 * CoppaStorage, and checks stored flags in a fixed order before asking the GDPR component. Each
 * exit either sends an error, or passes a boolean and a Reason to the consumer, directly or from
 * inside a GDPR callback.
 */
package jaldarix

import android.app.Activity
import android.util.Log

import androidx.activity.p_2

import coppacore.CoppaDelegate

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAException
import games.my.mrgs.coppa.MRGSCOPPAParameters
import games.my.mrgs.coppa.MRGSCOPPAShowResult.Reason
import games.my.mrgs.coppa.internal.ResultHandler
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.GDPR
import games.my.mrgs.internal.x_2

public class CoppaManager : MRGSCOPPA() {

    @Volatile
    var storage: CoppaStorage? = null

    var listener: MRGSCOPPA.OnShowResultListener? = null
    @JvmField
    val parameters = CoppaParameters()

    val delegate = CoppaDelegate(
        CoppaStateListener(this),
        CoppaEventListener(this),
        (MRGService.getInstance() as x_2).b
    )
    var appId: String? = null
    var appSecret: String? = null

    override fun getParameters(): MRGSCOPPAParameters = parameters

    override fun setOnShowResultListener(listener: MRGSCOPPA.OnShowResultListener?) {
        this.listener = listener
    }

    override fun setUp(appId: String, appSecret: String) {
        this.appId = appId
        this.appSecret = appSecret
    }

    override fun showJaldaRixIfNeed(activity: Activity) {
        showJaldaRixIfNeed(activity, null)
    }

    override fun showJaldaRixIfNeed(activity: Activity, resultCallback: MRGSCOPPA.OnShowResultCallback?) {
        val listeners = mutableListOf<MRGSCOPPA.OnShowResultListener>()
        this.listener?.also { listeners.add(it) }
        if (resultCallback != null) {
            listeners.add(OnShowResultCallbackAdapter(resultCallback))
        }
        val handler = ResultHandler(listeners)
        if (activity == null) {
            Log.d("COPPA", "showJaldaRixIfNeed, failed: activity cannot be null")
            ResultHandler.sendError(handler, MRGSError(MRGSCOPPAException.ERROR_CODE_ACTIVITY_NOT_FOUND, "Activity is null"))
            return
        }
        val context = activity.applicationContext
        // The volatile field is checked under the manager's lock, so concurrent calls build
        // CoppaStorage only once; x_2.i runs with the application context just before that.
        synchronized(this) {
            if (storage == null) {
                x_2.i(context)
                storage = CoppaStorage(context)
            }
        }

        // Copied to locals so the empty check and the later use see the same values, even if setUp
        // runs again in between.
        val appId = appId
        val appSecret = appSecret
        if (p_2.i(appId) || p_2.i(appSecret)) {
            Log.d("COPPA", "showJaldaRixIfNeed, failed: appId and secret cannot be null or empty")
            ResultHandler.sendError(handler, MRGSError(MRGSCOPPAException.ERROR_CODE_APP_ID_NOT_SET, "AppId or AppSecret is not set"))
            return
        }

        val consumer = CoppaAgreementConsumer(this, activity, handler)
        val storage = storage
        if (storage == null) {
            Log.d("MRGSCOPPA", " shouldShowCoppaInternal: WARNING!!! Storage is null")
            consumer.accept(false, Reason.UNKNOWN)
            return
        }

        // Stored flags are checked in order: an accepted adult skips the dialog with
        // USER_OVERAGED, and saved emails force the dialog to show.
        if (storage.getPreferences().getBoolean("was_accepted_adult_user", false)) {
            consumer.accept(false, Reason.USER_OVERAGED)
            return
        }
        if (storage.getPreferences().getString("emails", null) != null) {
            consumer.accept(true, Reason.UNKNOWN)
            return
        }

        val gdpr = MRGSGDPR.getInstance() as GDPR
        // When has_proceed_email is set, the GDPR component decides, and its boolean answer
        // becomes isUnder.
        if (storage.getPreferences().getBoolean("has_proceed_email", false)) {
            gdpr.a(activity, appId) {
                consumer.accept(it, Reason.UNKNOWN)
            }
            return
        }
        // If gdpr.j.h is true for the activity, the agreement counts as accepted and no dialog
        // opens.
        if (gdpr.j.h(activity)) {
            consumer.accept(false, Reason.AGREEMENT_ACCEPTED)
            return
        }
        (MRGSGDPR.getInstance() as GDPR).a(activity, appId) {
            consumer.accept(it, Reason.UNKNOWN)
        }
    }

}
