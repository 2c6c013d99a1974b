/*
 * Forwards the agreement page's JavaScript console output to logcat at debug level, together with
 * the source and line.
 */
package games.my.mrgs.gdpr.internal.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import androidx.annotation.RestrictTo

/**
 * Writes the page's console messages to the log under the tag.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class WebViewLogger(private val tag: String) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d(tag, "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
        // Returning true marks the message as handled, so WebView does not report it again on its
        // own.
        return true
    }
}
