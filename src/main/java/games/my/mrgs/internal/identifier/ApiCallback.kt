/*
 * Callback contract for an ApiCall: the reply arrives as an android.os.Message on success, and a
 * failure as an Exception.
 */
package games.my.mrgs.internal.identifier

import android.os.Message
import androidx.annotation.RestrictTo

/**
 * Result of one ApiCall: exactly one of the two is called.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal interface ApiCallback {
    fun onSuccess(call: ApiCall, response: Message)

    fun onFailure(call: ApiCall, error: Exception)
}
