/*
 * Small view helpers for the agreement dialog: full-screen mode for its window, and show or hide
 * through visibility.
 */
package games.my.mrgs.gdpr.internal.utils

import android.app.DialogFragment
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RestrictTo

/**
 * Stretches the dialog's window over the screen and hides the status and navigation bars until
 * the user swipes them in.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@Suppress("DEPRECATION")
internal fun applyFullScreenMode(fragment: DialogFragment) {
    // If the dialog has no window yet, nothing is changed, so this only has an effect once the
    // dialog has been created.
    val window = fragment.dialog?.window ?: return
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // The LAYOUT flags let the content draw under the bars, HIDE_NAVIGATION and FULLSCREEN hide
    // them, and IMMERSIVE_STICKY shows them only briefly after a swipe.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

internal fun View.hide() {
    // GONE also frees the view's space in the layout, unlike INVISIBLE.
    visibility = View.GONE
}

internal fun View.show() {
    visibility = View.VISIBLE
}
