/*
 * A DialogFragment that hosts the consent page in a full-screen WebView, with a progress bar
 * centred above it. show() packs the options and the ResultReceiver into the fragment arguments,
 * and onCreate turns them into a GdprPresenter. The back key, the WebView client and content
 * loading all depend on that presenter, so it must exist before onCreateView runs. Content loads
 * in onViewCreated. The WebView stays hidden until the page finishes, when the presenter calls
 * hideLoader. onDestroyView detaches and drops the presenter.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.MainThread
import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.utils.applyFullScreenMode
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class MRGSGDPRDialog : DialogFragment(), Contract.View {

    private val handler: Handler = Handler(Looper.getMainLooper())

    private var presenter: Contract.Presenter? = null
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * When the fragment has no Dialog, showsDialog is turned off so the dismissal does not act on
     * a missing dialog. Dismissing with state loss allows closing even after the host activity has
     * saved its state.
     */
    @MainThread
    override fun closeDialog() {
        webView.stopLoading()
        if (dialog == null) {
            showsDialog = false
        }
        dismissAllowingStateLoss()
    }

    override fun hideLoader() {
        // Waits 50 ms before swapping the spinner for the WebView.
        handler.postDelayed({
            progressBar.hide()
            webView.show()
        }, 50L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onCreate")

        // Both arguments are required and only show() sets them. If either is absent, creation
        // fails here.
        val options = requireNotNull(arguments.getParcelable<ShowOptions>("show_options"))
        val receiver = requireNotNull(arguments.getParcelable<ResultReceiver>("receiver"))

        presenter = GdprPresenter(this, options, receiver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The back key reports a decline through the presenter instead of dismissing directly, and
        // the presenter's once-only guard prevents a duplicate result.
        return object : Dialog(activity!!, R.style.GDPRTheme) {
            override fun onBackPressed() {
                presenter!!.onBackPressed()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: FrameLayout = FrameLayout(inflater.context)
        view.setBackgroundColor(presenter!!.backgroundColor)
        // Full-screen mode is reapplied on every window focus change.
        view.viewTreeObserver.addOnWindowFocusChangeListener { applyFullScreenMode(this) }

        webView = WebView(view.context).apply {
            // The WebView starts invisible and is revealed by hideLoader once the page has
            // finished loading.
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false

            // The presenter is passed in as the processor's listener, so submit, error, link and
            // finish events feed straight into it.
            webViewClient = GdprWebViewProcessor(presenter!!)
            webChromeClient = WebViewLogger("MRGSGDPR")

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // A minimum of 1 keeps the WebView from enlarging the page's own small font sizes.
                minimumFontSize = 1
                minimumLogicalFontSize = 1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = false
                }
            }
        }
        view.addView(webView)

        progressBar = ProgressBar(view.context).apply {
            visibility = View.VISIBLE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        view.addView(progressBar)

        return view
    }

    override fun onDestroyView() {
        presenter?.onDetach()
        presenter = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // no op
    }

    override fun onShowContent(content: String, mimeType: String, encoding: String) {
        // A null base URL loads the built HTML string directly. Navigations from it are handled by
        // GdprWebViewProcessor.
        webView.loadDataWithBaseURL(null, content, mimeType, encoding, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Loading waits until the view exists because onShowContent writes into webView, which is
        // assigned in onCreateView.
        presenter!!.loadContent(activity!!)
    }

    companion object {

        fun show(activity: Activity, showOptions: ShowOptions, receiver: ResultReceiver) {
            val dialog = MRGSGDPRDialog()
            val bundle = Bundle()
            bundle.putParcelable("receiver", receiver)
            bundle.putParcelable("show_options", showOptions)
            dialog.arguments = bundle
            // The dialog is added through the activity's framework fragment manager under the tag
            // "MRGSGDPR".
            dialog.show(activity.fragmentManager, "MRGSGDPR")
        }
    }
}
