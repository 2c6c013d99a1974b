/*
 * Routes failed start-up checks to the tracker. CoreDiagnostic gets onTestFailed as its failure
 * callback, so each failure is logged and tracked as one event whose params nest the diagnostic
 * map under "diagnostic".
 */
package games.my.mrgs.internal.diagnostics

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.Tracker

/**
 * Holds the SDK's timed start-up checks. A check that fails sends the "mrgs_sdk_self_diagnostic"
 * event (endpoint event/stat/) with the test, its message and the flags at that moment.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object SelfDiagnostics {
    private const val SELF_DIAGNOSTIC_EVENT = "mrgs_sdk_self_diagnostic"

    /**
     * checkTime is how long, in milliseconds, a check waits for the event that cancels it.
     */
    enum class Tests(val checkTime: Long) {
        APPLICATION_RUN(10_000L),
        TRACKING_SESSIONS(15_000L),
        CORE_INITIALIZATION(5_000L)
    }

    @JvmField
    val core: CoreDiagnostic = CoreDiagnostic(::onTestFailed)

    private fun onTestFailed(test: Tests, message: String, diagnostic: Map<String, Any>) {
        MRGSLog.d("MRGSSelfDiagnostics ${test.name} failed: $message")
        Tracker.getInstance().trackEvent(
            SELF_DIAGNOSTIC_EVENT,
            mapOf("test" to test.name, "message" to message, "diagnostic" to diagnostic)
        )
    }
}
