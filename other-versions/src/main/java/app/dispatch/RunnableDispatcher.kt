/*
 * Runs one of about thirty small tasks picked by kind, applied to the two values captured at
 * construction. Most branches cast first and second and pass them to a single call. Several
 * branches skip their work when CrashGuard.isCrashing reports the named class, and hand any
 * Throwable to CrashGuard.handle. Others use try/finally, a synchronized hand-off, or success and
 * failure paths on a Deferred. An argument of the wrong type for its kind throws
 * ClassCastException when run.
 */
package app.dispatch

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView

import com.applovin.impl.sdk.ae
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.mediation.MaxError
import com.applovin.mediation.adapters.AppLovinAdapterAdViewListener
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinBidTokenCollectionListener
import com.applovin.sdk.AppLovinSdk
import com.facebook.FacebookSdk
import com.facebook.appevents.AccessTokenAppIdPair
import com.facebook.internal.y0_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.FirebaseMessaging
import com.ironsource.ld

import callbacks.Callback
import components.Holder
import consent.ConsentView
import crashguard.CrashGuard
import deferred.Deferred
import indexing.EventReporter
import indexing.IndexingJob
import outcomes.Result
import supply.Supplier
import tracking.Watcher

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

// Runs one of several small tasks, chosen by kind, on the two captured arguments.
class RunnableDispatcher(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Runnable {

    /**
     * Stores the latch as first and the task as second under kind 26, the branch that runs the
     * task and then the latch step.
     */
    constructor(task: Runnable, latch: CountDownLatch) : this(26, latch, task)

    override fun run() {
        when (kind) {
            0 -> {
                val releaser = first as ScopedLock.Releaser
                val block = second as Runnable
                try {
                    block.run()
                } finally {
                    // The releaser runs in finally, so the lock is released even when the block
                    // throws.
                    releaser.release()
                }
            }
            1 -> (first as fonts.FontLoader.Callback).onFontLoaded(second as Typeface)
            2 -> com.applovin.exoplayer2.b.g_2.a_2.d(
                first as com.applovin.exoplayer2.b.g_2.a_2,
                second as Exception
            )
            3 -> com.applovin.exoplayer2.b.g_2.a_2.i(
                first as com.applovin.exoplayer2.b.g_2.a_2,
                second as com.applovin.exoplayer2.c.e_2
            )
            4 -> com.applovin.exoplayer2.m.n_2.a_2.g(
                first as com.applovin.exoplayer2.m.n_2.a_2,
                second as com.applovin.exoplayer2.c.e_2
            )
            5 -> com.applovin.impl.adview.activity.b.a_2.k(
                first as com.applovin.impl.adview.p_2,
                second as Runnable
            )
            6 -> com.applovin.impl.adview.activity.b.a_2.a(
                first as com.applovin.impl.adview.activity.b.a_2,
                second as String
            )
            7 -> com.applovin.impl.adview.b_2.n(first as com.applovin.impl.adview.b_2, second as AppLovinAd)
            8 -> com.applovin.impl.adview.s_2.f(first as com.applovin.impl.adview.s_2, second as AppLovinAd)
            9 -> com.applovin.impl.mediation.d.e_2.m(first as com.applovin.impl.mediation.d.e_2, second as MaxError)
            10 -> com.applovin.impl.sdk.a.b_2.g(first as com.applovin.impl.sdk.a.b_2, second as String)
            11 -> ae.a(first as ae, second as WebView)
            12 -> com.applovin.impl.sdk.n_2.g(
                first as com.applovin.impl.sdk.n_2,
                second as AppLovinSdk.SdkInitializationListener
            )
            13 -> com.applovin.impl.sdk.p_2.a(
                first as com.applovin.impl.sdk.p_2,
                second as AppLovinBidTokenCollectionListener
            )
            // The order is swapped here: second is the Uri and first is the ImageView.
            14 -> ImageViewUtils.g(second as Uri, first as ImageView)
            15 -> com.applovin.impl.sdk.utils.l_2.J(first as AppLovinAdVideoPlaybackListener, second as AppLovinAd)
            16 -> com.applovin.impl.sdk.utils.l_2.T(first as AppLovinAdClickListener, second as AppLovinAd)
            17 -> AppLovinAdapterAdViewListener.a(first as AppLovinAdapterAdViewListener, second as AppLovinAd)
            18 -> {
                val accessTokenAppId = first as AccessTokenAppIdPair
                val appEvents = second as com.facebook.appevents.n_2
                // Skipped while the crash guard has disabled this class
                if (!CrashGuard.isCrashing(com.facebook.appevents.f_2::class.java)) {
                    try {
                        com.facebook.appevents.g_2.a(accessTokenAppId, appEvents)
                    } catch (e: Throwable) {
                        CrashGuard.handle(com.facebook.appevents.f_2::class.java, e)
                    }
                }
            }
            19 -> {
                val watcher = second as Watcher
                if (!CrashGuard.isCrashing(Watcher::class.java)) {
                    try {
                        // A first value that is not an EditText is ignored silently rather than
                        // cast.
                        if (first is EditText) watcher.onEditText(first)
                    } catch (e: Throwable) {
                        CrashGuard.handle(Watcher::class.java, e)
                    }
                }
            }
            20 -> {
                val eventName = first as String
                val parameters = second as Bundle
                // The Facebook context is read inside the guarded block, so a failure there also
                // reaches CrashGuard.handle.
                if (!CrashGuard.isCrashing(EventReporter::class.java)) {
                    try {
                        val context = FacebookSdk.a()
                        com.facebook.appevents.i_2(context, null).d(parameters, eventName)
                    } catch (e: Throwable) {
                        CrashGuard.handle(EventReporter::class.java, e)
                    }
                }
            }
            21 -> {
                val job = first as IndexingJob
                val indexingTask = second as TimerTask
                if (!CrashGuard.isCrashing(IndexingJob::class.java)) {
                    try {
                        try {
                            // Cancelling the old timer first keeps a single schedule alive;
                            // without it, every run would add another timer firing each second.
                            job.timer?.cancel()
                            job.pendingTask = null
                            val timer = Timer()
                            // A delay of 0 starts the task immediately, and it then repeats every
                            // 1000 ms until the timer is cancelled.
                            timer.scheduleAtFixedRate(indexingTask, 0, 1000L)
                            job.timer = timer
                        } catch (e: Exception) {
                            // Exceptions are only logged here. Errors are not Exceptions, so they
                            // pass this catch and reach the outer CrashGuard handler.
                            android.util.Log.e(IndexingJob.TAG, "Error scheduling indexing job", e)
                        }
                    } catch (e: Throwable) {
                        CrashGuard.handle(IndexingJob::class.java, e)
                    }
                }
            }
            22 -> {
                val node = first as y0_2.c_2
                val comparator = second as y0_2
                // The trailing call on the second value is in finally, so it still happens when
                // the node's task throws.
                try { node.a.run() } finally { comparator.b(node) }
            }
            23 -> {
                val holder = first as Holder
                val supplier = second as Supplier
                // State is compared by identity with UNSET, so a second provide on the same holder
                // throws before anything changes.
                if (holder.state !== Holder.UNSET) throw IllegalStateException("provide() can be called only once.")
                val delegate: com.applovin.exoplayer2.a0_2?
                synchronized(holder) {
                    delegate = holder.delegate
                    holder.delegate = null
                    holder.state = supplier
                }
                // Hands the supplier to the waiting delegate; fails when no delegate was set
                delegate!!.a(supplier)
            }
            24 -> {
                val callable = first as Callable<*>
                val resolver = second as Deferred.Resolver
                try {
                    // Exceptions from the callable reject the owner. An Error is not caught here
                    // and propagates out of run.
                    val result = callable.call()
                    resolver.owner.resolve(result)
                } catch (e: Exception) {
                    resolver.owner.reject(e)
                }
            }
            25 -> FirebaseMessaging.i(first as FirebaseMessaging, second as TaskCompletionSource<Void>)
            26 -> { // second is the Runnable
                second as Runnable
                second.run()
                // This step runs only after the task returns. If the task throws, the latch step
                // is skipped.
                androidx.activity.k_2(first as CountDownLatch, 25).run()
            }
            27 -> {
                val bridge = first as ld
                val js = second as String
                // The "javascript:" prefix makes the WebView run the string as script. The string
                // is not escaped.
                bridge.c.loadUrl("javascript:$js")
            }
            28 -> (first as Callback).onSuccess(second as Result)
            else -> {
                val view = first as ConsentView
                val url = second as String
                // The listener is called only when the URL contains checkboxAgree. The second flag
                // depends on checkboxContact, so "...checkboxAgree" alone gives
                // onConsentChanged(true, false).
                if (url.contains("checkboxAgree")) {
                    view.listener.onConsentChanged(true, url.contains("checkboxContact"))
                }
            }
        }
    }
}
