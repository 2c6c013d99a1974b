/*
 * Names the calls between the agreement dialog and its presenter. The presenter loads the page and
 * hands its content, MIME type and encoding to the view, while the view passes on back presses and
 * detach. The presenter also receives the web page's callbacks as a GdprWebViewProcessor listener.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context

import androidx.annotation.RestrictTo

/**
 * The agreement dialog (View) and its GdprPresenter.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal interface Contract {

    interface View {
        fun onShowContent(content: String, mimeType: String, encoding: String)
        fun closeDialog()
        fun hideLoader()
        /**
         * The return type allows null, so a caller has to handle the case where no activity is
         * available.
         */
        fun getActivity(): Activity?
    }

    interface Presenter : GdprWebViewProcessor.OnProcessorListener {
        val backgroundColor: Int
        fun loadContent(context: Context)
        fun onBackPressed()
        fun onDetach()
    }
}
