/*
 * Receives the age decision from CoppaManager and either sends the given reason straight to the
 * ResultHandler or shows the agreement dialog. For the dialog it builds CoppaOptions from the
 * manager's appId and parameters, filling unset page paths with bundled HTML assets. It picks
 * Korean or English texts from a JSON asset of localizations. It then adds a CoppaDialogFragment
 * whose argument bundle carries the options under coppa_options and the ResultHandler under
 * callback.
 */
package jaldarix

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.activity.p_2

import coppaui.CoppaDialogFragment

import games.my.mrgs.coppa.MRGSCOPPAShowResult.Reason
import games.my.mrgs.coppa.internal.ResultHandler
import games.my.mrgs.coppa.internal.data.Localization
import games.my.mrgs.coppa.internal.data.UiLocalization
import games.my.mrgs.coppa.internal.ui.CoppaOptions
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRRegulation
import games.my.mrgs.gdpr.internal.GDPR
import games.my.mrgs.gdpr.internal.b_2
import games.my.mrgs.gdpr.internal.f_2
import games.my.mrgs.utils.optional.BiConsumer

import ioutils.StreamUtils

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class CoppaAgreementConsumer(
    val manager: CoppaManager,
    val activity: Activity,
    val resultHandler: ResultHandler
) : BiConsumer<Boolean, Reason> {

    override fun accept(isUnder: Boolean, reason: Reason) {
        if (isUnder) {
            activity.showCoppaAgreement(manager, resultHandler)
        } else {
            ResultHandler.sendResult(resultHandler, reason)
        }
    }

    private fun Activity.showCoppaAgreement(manager: CoppaManager, callback: ResultHandler) {
        val gdpr = MRGSGDPR.getInstance() as GDPR
        // An empty JSON object is used when the stored fields come back null, so b_2 always gets
        // an input.
        val fields = gdpr.j.g(this) ?: f_2(JSONObject())
        val agreement = b_2(fields).also {
            Log.d("COPPA", "agreement: $it")
        }

        val localizations = loadLocalizations(this)

        // Korean is chosen only when the regulation is PIPA and the asset holds a ko entry; for
        // example, PIPA without ko, or GDPR with ko, both give en.
        val isKorean = agreement.regulation == MRGSGDPRRegulation.PIPA && localizations.containsKey("ko")
        val code = if (isKorean) "ko" else "en"

        // This may be null when the asset has no entry for code, and then the null check further
        // down throws an IllegalStateException instead of opening the dialog.
        val localization = localizations[code]
        // Falls back to the English UI texts when the language has none
        val uiLocalizationsByLang = UiLocalization.n
        val uiLocalization = uiLocalizationsByLang[code]?.value ?: uiLocalizationsByLang["en"]!!.value
        val builder = CoppaOptions.b_2().apply {
            a = manager.appId
            manager.parameters.also { params ->
                b = params.birthdayPage
                d = params.emailPage
                c = params.checkPage
                e = params.restrictPage
                f = params.dialogBackgroundColor
            }
            g = localization
            h = uiLocalization
            // Each page path that p_2.i flags is replaced by the default file under the coppa
            // asset folder.
            if (p_2.i(b)) {
                b = "coppa/mrgscoppa_birthday.html"
            }
            if (p_2.i(c)) {
                c = "coppa/mrgscoppa_check.html"
            }
            if (p_2.i(d)) {
                d = "coppa/mrgscoppa_email.html"
            }
            if (p_2.i(e)) {
                e = "coppa/mrgscoppa_restrict.html"
            }
            if (g == null) {
                throw IllegalStateException("HtmlLocalization cannot be null.")
            }
            if (h == null) {
                throw IllegalStateException("UiLocalization cannot be null.")
            }
        }
        val options = CoppaOptions(builder)

        val bundle = Bundle()
        bundle.putParcelable("coppa_options", options)
        bundle.putParcelable("callback", callback)
        val dialog: Fragment = CoppaDialogFragment()
        dialog.arguments = bundle
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, at the cost of the fragment possibly not being restored.
        fragmentManager.beginTransaction().add(dialog, "MRGSCoppaDialog").commitAllowingStateLoss()
    }

    /**
     * Parses the language array from the asset and keys each entry by its language, so a duplicate
     * language keeps the last entry. A bad entry is logged and skipped. A file that is missing,
     * empty or not a JSON array leaves the map empty, and an empty map makes the options build
     * throw.
     */
    private fun loadLocalizations(context: Context): HashMap<String, Localization> {
        val localizations = HashMap<String, Localization>()
        try {
            val json = StreamUtils.readString(context.assets.open("coppa/mrgscoppa_langs.json"))
            if (p_2.i(json)) {
                throw IllegalStateException("coppa/mrgscoppa_langs.json is broken.")
            }
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                try {
                    val localization = Localization(array.getJSONObject(i))
                    localizations[localization.language] = localization
                } catch (e: Exception) {
                    Log.e("MRGSCOPPA", "Couldn't parse localization, cause: " + e.message, e)
                }
            }
        } catch (e: Exception) {
            Log.e("MRGSCOPPA", "Couldn't open localizations: coppa/mrgscoppa_langs.json", e)
        }
        return localizations
    }

}
