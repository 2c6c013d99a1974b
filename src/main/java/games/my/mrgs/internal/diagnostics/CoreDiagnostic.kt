/*
 * Runs timed self-checks of SDK startup: each start hook records a flag and posts a delayed check
 * on the main-thread Handler, and the matching completion hook cancels that check. If a check is
 * not cancelled in time, it collects every recorded flag into a nested map and passes it to
 * onTestFailedListener. The three checks are core initialization, lifecycle subscription and
 * applicationRun. The flags are only ever set to true, so the report reflects everything observed
 * since this object was created.
 */
package games.my.mrgs.internal.diagnostics

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import androidx.annotation.RestrictTo
import games.my.mrgs.internal.lifecycle.LifecycleWatcher

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CoreDiagnostic(val onTestFailedListener: (SelfDiagnostics.Tests, String, Map<String, Any>) -> Unit) {
    /**
     * Delayed checks are posted here, and removeCallbacks with the same Runnable instance drops
     * every pending post of that check.
     */
    private var checkRunner: Handler = Handler(Looper.getMainLooper())
    /**
     * The flags are never reset; only collectDiagnostic reads them, to describe how far startup
     * got.
     */
    private var hasWatcherMissedOneEvent: Boolean = false
    private var hasWatcherMissedTwoEvents: Boolean = false
    private var hasWatcherMissedEventBlocked: Boolean = false
    private var noWatcherMissedEvent: Boolean = false
    private var isApplicationRunWithDeviceIdCalled: Boolean = false
    private var isApplicationRunCalled: Boolean = false
    private var isApplicationRunRequestCalled: Boolean = false
    private var isApplicationRunResponseFailed: Boolean = false
    private var isApplicationRunResponseSuccess: Boolean = false
    private var isSubscribeOnLifecycleCalled: Boolean = false
    private var isCoreInitializationCalled: Boolean = false
    private var isCoreInitializationFinished: Boolean = false
    private var isInitProviderCalled: Boolean = false
    private var isInitProviderCalledWithApp: Boolean = false
    private var isInitProviderInitializedWatcher: Boolean = false
    private var isOnActivityResumeCalled: Boolean = false
    private var isOnAppStartCalled: Boolean = false
    /**
     * The Runnables are kept as fields so the very same instance can later be passed to
     * removeCallbacks; inside the lambda, this is the enclosing CoreDiagnostic.
     */
    private val testCoreInitialization = Runnable {
        runCoreInitializationTest(
            this
        )
    }
    private val testSubscribeOnLifecycle = Runnable {
        runSubscribeOnLifecycleTest(
            this
        )
    }
    private val testApplicationRun = Runnable {
        runApplicationRunTest(
            this
        )
    }

    @Suppress("unused")
    fun missedOneEvent() {
        hasWatcherMissedOneEvent =  true
    }

    @Suppress("unused")
    fun missedTwoEvents() {
        hasWatcherMissedTwoEvents = true
    }

    @Suppress("unused")
    fun missedEventBlocked() {
        hasWatcherMissedEventBlocked =  true
    }

    @Suppress("unused")
    fun noMissedEvent() {
        noWatcherMissedEvent = true
    }

    fun onApplicationRunCalled() {
        // Only the first call arms the check, so repeated applicationRun calls neither post it
        // again nor push back its deadline.
        if (!isApplicationRunCalled) {
            isApplicationRunCalled = true
            checkRunner.postDelayed(testApplicationRun, SelfDiagnostics.Tests.APPLICATION_RUN.checkTime)
        }
    }

    fun onApplicationRunWithDeviceIdCalled() {
        isApplicationRunWithDeviceIdCalled = true
    }

    fun onApplicationRunRequestCalled() {
        if (!isApplicationRunRequestCalled) {
            isApplicationRunRequestCalled = true
            // The first request cancels the pending applicationRun check; later requests change
            // nothing.
            checkRunner.removeCallbacks(testApplicationRun)
        }
    }

    fun onApplicationRunResponseSuccess() {
        isApplicationRunResponseSuccess = true
    }

    fun onApplicationRunResponseFailed() {
        isApplicationRunResponseFailed = true
    }

    fun onSubscribeOnLifecycleCalled() {
        isSubscribeOnLifecycleCalled = true
        // There is no guard here, so each call posts another check; a single onAppStartCalled
        // removes all of them.
        checkRunner.postDelayed(testSubscribeOnLifecycle, SelfDiagnostics.Tests.TRACKING_SESSIONS.checkTime)
    }

    fun onCoreInitializationCalled() {
        isCoreInitializationCalled = true
        // The check fires after CORE_INITIALIZATION.checkTime unless onCoreInitializationFinished
        // removes it first.
        checkRunner.postDelayed(testCoreInitialization, SelfDiagnostics.Tests.CORE_INITIALIZATION.checkTime)
    }

    fun onCoreInitializationFinished() {
        isCoreInitializationFinished = true
        // This only finds a check to cancel if onCoreInitializationCalled has already posted one.
        checkRunner.removeCallbacks(testCoreInitialization)
    }

    fun onInitProviderCalled() {
        isInitProviderCalled = true
    }

    fun onInitProviderCalledWithApp() {
        isInitProviderCalledWithApp = true
    }

    fun initProviderInitializedWatcher() {
        isInitProviderInitializedWatcher = true
    }

    fun onAppStartCalled() {
        isOnAppStartCalled = true
        // A check arms when onSubscribeOnLifecycleCalled is called, and this call disarms it.
        checkRunner.removeCallbacks(testSubscribeOnLifecycle)
    }

    @Suppress("unused")
    fun onActivityResumeCalled() {
        isOnActivityResumeCalled = true
    }

    /**
     * Builds a fresh snapshot each time a check fails, with four groups keyed by startup stage,
     * all boolean flags, plus the lifecycle watcher's dump taken at that moment.
     */
    @SuppressLint("RestrictedApi")
    private fun collectDiagnostic(): MutableMap<String, Any> = mutableMapOf(
        Pair("init_provider", mutableMapOf(
            Pair("init_called", isInitProviderCalled),
            Pair("with_application", isInitProviderCalledWithApp),
            Pair("session_watcher_initialization_called", isInitProviderInitializedWatcher)
        )),
        Pair("session_watcher", mutableMapOf(
            Pair("no_missed_event", noWatcherMissedEvent),
            Pair("missed_one_event", hasWatcherMissedOneEvent),
            Pair("missed_two_events", hasWatcherMissedTwoEvents),
            Pair("missed_event_blocked", hasWatcherMissedEventBlocked),
            Pair("dump", LifecycleWatcher.getInstance().dump())
        )),
        Pair("core", mutableMapOf(
            Pair("initialization_called", isCoreInitializationCalled),
            Pair("initialization_finished", isCoreInitializationFinished),
            Pair("session_tracking_subscribed", isSubscribeOnLifecycleCalled),
            Pair("on_app_start_called", isOnAppStartCalled),
            Pair("on_activity_resume_called", isOnActivityResumeCalled)
        )),
        Pair("application_run", mutableMapOf(
            Pair("called", isApplicationRunCalled),
            Pair("with_device_id", isApplicationRunWithDeviceIdCalled),
            Pair("request_called", isApplicationRunRequestCalled),
            Pair("response_success", isApplicationRunResponseSuccess),
            Pair("response_failed", isApplicationRunResponseFailed)
        )))

    private fun testApplicationRunFailed(reason: String? = null) {
        val test = SelfDiagnostics.Tests.APPLICATION_RUN
        val diagnostic = collectDiagnostic()
        // A reason of null or "" leaves the map unchanged; any other text, e.g. "500", is added
        // under application_run_server_response.
        if (reason != null && reason.isNotEmpty()) {
            diagnostic["application_run_server_response"] = reason
        }

        // The message is the same whether or not a reason was attached.
        onTestFailedListener(test, "applicationRun was not sent", diagnostic)
    }

    private fun testSubscribeOnLifecycleFailed() {
        val test = SelfDiagnostics.Tests.TRACKING_SESSIONS
        val diagnostic = collectDiagnostic()
        onTestFailedListener(test, "tracking session is broken", diagnostic)
    }

    private fun testCoreInitializationFailed() {
        val test = SelfDiagnostics.Tests.CORE_INITIALIZATION
        val diagnostic = collectDiagnostic()
        onTestFailedListener(test, "core initialization was not finished", diagnostic)
    }

    private companion object {
        /**
         * Each helper only forwards to the private failure method of the given instance; the field
         * Runnables call these.
         */
        fun runApplicationRunTest(diagnostic: CoreDiagnostic)
                = diagnostic.run { testApplicationRunFailed() }
        fun runCoreInitializationTest(diagnostic: CoreDiagnostic)
                = diagnostic.run { testCoreInitializationFailed() }
        fun runSubscribeOnLifecycleTest(diagnostic: CoreDiagnostic)
                = diagnostic.run { testSubscribeOnLifecycleFailed() }
    }
}
