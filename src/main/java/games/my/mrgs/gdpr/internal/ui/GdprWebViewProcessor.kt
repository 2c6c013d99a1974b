/*
 * A WebViewClient that watches the consent page's navigations. A jump to about:blank is read as
 * the form's submit: after a 128 ms delay, markers in that URL decide whether acceptance is
 * reported. Other URLs go to the listener as external links. Load errors report a decline, and the
 * page-finished event is forwarded so the loader can be hidden.
 */
package games.my.mrgs.gdpr.internal.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GdprWebViewProcessor(
    private val listener: OnProcessorListener
) : WebViewClient() {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set when the about:blank submit is seen. After that, every navigation is blocked and none
     * reaches the listener.
     */
    private var isFinishing = false

    private fun dismissIfNeeded(url: String) {
        // These are plain substring checks. "about:blank?checkboxAgree&checkboxContact" reports
        // acceptance with contact allowed, while a URL without checkboxAgree reports nothing here.
        val agreement: Boolean = url.contains("checkboxAgree")
        val contactAllowed: Boolean = url.contains("checkboxContact")

        if (agreement) {
            listener.onAgreementResult(accepted = true, contactAllowed = contactAllowed)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener.onPageFinished()
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onReceivedError: $description ($errorCode)")
        // A load error counts as a decline, which makes the presenter send the result and close
        // the dialog.
        listener.onAgreementResult(accepted = false)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (isFinishing) {
            return true
        } else if (url.startsWith("about:blank")) {
            isFinishing = true
            handler.postDelayed({ dismissIfNeeded(url) }, 128L)
            // the page navigated to about:blank, the form result is in the url
            return true
        }

        return listener.onOpenExternalLink(url)
    }

    interface OnProcessorListener {
        fun onAgreementResult(accepted: Boolean, contactAllowed: Boolean = false)
        fun onOpenExternalLink(link: String): Boolean
        fun onPageFinished()
    }
}
