/*
 * Reads a consent HTML page from the app's assets, fills it in through HtmlPageBuilder with the
 * project, publisher, host and localization values, and hands it to the view to display. A read
 * failure, a back press and a choice made on the page all go through onAgreementResult. That
 * method sends to the ResultReceiver at most once and then closes the view on the main thread.
 * onDetach drops the view, so later view calls do nothing.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.internal.HtmlPageBuilder
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity

import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GdprPresenter(
    private var view: Contract.View?,
    private val showOptions: ShowOptions,
    private val resultReceiver: ResultReceiver
) : Contract.Presenter {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * compareAndSet flips this once, so a second result (for example a back press after the page
     * already accepted) is dropped and the receiver gets exactly one send.
     */
    private var isDialogDismissed = AtomicBoolean(false)

    override val backgroundColor: Int
        get() = showOptions.backgroundColor

    override fun loadContent(context: Context) {
        try {
            // Because the read sits inside the try, a missing asset, an empty file or a builder
            // exception all end as a declined result rather than a dialog stuck on its loader.
            val html = context.assets.open(showOptions.fileName)
                .bufferedReader(charset = Charsets.UTF_8)
                .use { it.readText() }
            check(html.isNotEmpty()) { "html is empty" }

            val htmlData = HtmlPageBuilder(
                projectId = showOptions.projectId,
                publisher = showOptions.publisher,
                html = html,
                host = showOptions.host,
                localization = showOptions.localization
            ).buildHtml()

            view?.onShowContent(htmlData, "text/html", "utf-8")
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't read html file from assets: ${showOptions.fileName}", e)
            onAgreementResult(accepted = false)
        }
    }

    override fun onAgreementResult(accepted: Boolean, contactAllowed: Boolean) {
        if (isDialogDismissed.compareAndSet(false, true)) {
            // The send runs on the main looper whatever thread reported the result. Declines use
            // the default contactAllowed of false, so the bundle flag is false for them.
            handler.post {
                val resultCode = if (accepted) Activity.RESULT_OK else Activity.RESULT_CANCELED
                val bundle = Bundle()
                bundle.putBoolean("ADVERTISING_ACCEPT_RESULT", contactAllowed)
                resultReceiver.send(resultCode, bundle)
                view?.closeDialog()
            }
        }
    }

    override fun onBackPressed() {
        onAgreementResult(accepted = false)
    }

    override fun onDetach() {
        view = null
    }

    override fun onOpenExternalLink(link: String): Boolean {
        Log.d("MRGSGDPR", "MRGSGDPRDialog - Opening external URL - $link")
        // Every branch returns true, so the WebView itself never navigates away from the consent
        // page. Without an activity, the link is simply swallowed.
        val activity = view?.getActivity() ?: return true
        if (showOptions.isExternalLinksInWebViewAllowed) {
            MRGSWebViewActivity.start(activity, "GDPR", link)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            // When no installed app handles ACTION_VIEW for the link, it falls back to the in-app
            // web view activity.
            if (intent.resolveActivity(activity.packageManager) == null) {
                MRGSWebViewActivity.start(activity, "GDPR", link)
            } else {
                activity.startActivity(intent)
            }
        }
        return true
    }

    override fun onPageFinished() {
        view?.hideLoader()
    }
}
