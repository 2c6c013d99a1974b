/*
 * Asks up to three OpenUDID services exported by other installed apps for an identifier, and
 * settles on the one reported most often. getOpenUDID checks permission and discovers services
 * lazily through isServiceAvailable and findServices. It then queues the callback and, unless a
 * round is already running, sends one message to each service through ApiCall. Each reply or
 * failure counts down runningCalls, and the last one picks popularUdid and delivers the result to
 * all queued callbacks on the UI thread. After a round ends, isRequestingCompleted makes later
 * requests answer from that cached result, and getOpenUDIDBlocking wraps the same path in a single
 * worker thread with a timeout.
 */
package games.my.mrgs.internal.identifier

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Message
import androidx.annotation.RestrictTo
import androidx.core.content.ContextCompat
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class MRGSOpenUdidClient private constructor(internal val application: Application) {

    /**
     * Filled once by findServices with at most three components, never including this app's own
     * package.
     */
    private val availableServices: MutableList<ComponentName> = ArrayList()
    private val isFindingServicesCompleted: AtomicBoolean = AtomicBoolean(false)
    private val isRequestingCompleted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Synchronized because callers add to it from any thread while notifyAboutResult drains it.
     */
    private val callbacks: MutableList<ResultCallback> = Collections.synchronizedList(ArrayList())
    /**
     * Counts reports per udid: the first report stores 0 and each later one adds 1, so replies A,
     * A, B give A=1, B=0. maxByOrNull returns the first maximum in insertion order, so a tie goes
     * to the udid reported first.
     */
    private val ratedUdids: MutableMap<String, Int> = LinkedHashMap()
    /**
     * Set to the service count when a round starts; the call that brings it to zero ends the
     * round.
     */
    private val runningCalls: AtomicInteger = AtomicInteger(0)
    /**
     * Keeps to one round at a time, so callers arriving during a round only queue their callbacks.
     */
    private val isRunning: AtomicBoolean = AtomicBoolean(false)

    /**
     * Used only by getOpenUDIDBlocking, so blocking requests run one after another.
     */
    private val executorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the latest service failure, which is reported only when no udid was chosen.
     */
    private var lastError: Exception? = null
    private var popularUdid: String? = null

    /**
     * Setting the flag before the permission check makes the scan run at most once per client,
     * even if permission is granted later. Synchronized, so a concurrent caller waits for the list.
     */
    @Synchronized
    private fun findServices() {
        if (!isFindingServicesCompleted.compareAndSet(false, true)) {
            return
        }

        if (!hasPermission()) {
            return
        }

        val packageManager = application.packageManager
        val intent = Intent("games.my.mrgs.intent.action.OPEN_UDID")
        val resolveInfoList = packageManager.queryIntentServices(intent, 0)
        for (resolveInfo in resolveInfoList) {
            // Skips this app's own service so the client never queries itself.
            if (resolveInfo.serviceInfo.packageName == application.packageName) {
                continue
            }
            val serviceInfo = resolveInfo.serviceInfo
            availableServices.add(ComponentName(serviceInfo.packageName, serviceInfo.name))
            if (availableServices.size >= 3) {
                break
            }
        }
    }

    private fun hasPermission(): Boolean {
        val openUdidPermission = application.packageName + ".permission.OPEN_UDID"
        // The permission name comes from the package, so "com.example.game" checks
        // "com.example.game.permission.OPEN_UDID".
        val permission = ContextCompat.checkSelfPermission(application, openUdidPermission)
        return permission == PackageManager.PERMISSION_GRANTED
    }

    private fun notifyAboutResult() {
        val listToReturn: MutableList<ResultCallback> = ArrayList()
        // Swapping the list under the lock means each callback is invoked once, and callbacks
        // added during delivery wait for a later notify.
        synchronized(callbacks) {
            listToReturn.addAll(callbacks)
            callbacks.clear()
        }
        MRGSThreadUtil.runOnUiThread {
            for (item in listToReturn) {
                val openUdid = popularUdid
                val error = lastError
                // Failure is reported only when there is no udid and some error was recorded; if
                // every reply was empty and none failed, onSuccess receives null.
                if (openUdid.isNullOrEmpty() && error != null) {
                    item.onFailure(error)
                } else {
                    item.onSuccess(openUdid)
                }
            }
        }
    }

    private fun onCallCompleted() {
        if (runningCalls.decrementAndGet() == 0) {
            isRunning.set(false)
            isRequestingCompleted.set(true)
            // the udid reported by the most services wins
            popularUdid = ratedUdids.maxByOrNull { it.value }?.key
            notifyAboutResult()
        }
    }

    @Throws(Exception::class)
    fun getOpenUDIDBlocking(): String? {
        // Turns the asynchronous callback into a blocking result by polling hasResponse every 500
        // ms; on failure the result stays null.
        return executorService.submit(object : Callable<String?> {
            @Volatile
            var result: String? = null

            val hasResponse: AtomicBoolean = AtomicBoolean(false)

            override fun call(): String? {
                getOpenUDID(object : ResultCallback {

                    override fun onSuccess(openUDID: String?) {
                        result = openUDID
                        hasResponse.set(true)
                    }

                    override fun onFailure(error: Exception) {
                        hasResponse.set(true)
                    }
                })
                while (!hasResponse.get()) {
                    Thread.sleep(500L)
                }
                return result
            }
        }).let { future ->
            // cancelled either way, so a timed-out poll does not keep the single worker thread
            try {
                // A timeout throws TimeoutException to the caller, and an exception inside call
                // arrives wrapped in ExecutionException.
                future[15, TimeUnit.SECONDS]
            } finally {
                future.cancel(true)
            }
        }
    }

    fun getOpenUDID(callback: ResultCallback) {
        // fast return cached udid
        if (isRequestingCompleted.get()) {
            callbacks.add(callback)
            notifyAboutResult()
            return
        }

        if (!hasPermission()) {
            callback.onFailure(OpenUDIDServicesPermissionException())
            return
        }

        // The first read of this property triggers the one-time service scan.
        if (!isServiceAvailable) {
            callback.onFailure(OpenUDIDServicesNotAvailableException())
            return
        }

        // Queued before the isRunning check so a caller arriving mid-round is still notified when
        // the round ends.
        callbacks.add(callback)

        if (isRunning.getAndSet(true)) {
            return
        }

        // Set before any enqueue so that an early reply cannot bring the counter to zero before
        // all calls are started.
        runningCalls.set(availableServices.size) // services are not empty
        val message = Message.obtain(null, WHAT_OPEN_UDID)
        for (componentName in availableServices) {
            val intent = Intent()
            intent.component = componentName

            val apiCall = ApiCall(this, intent, message)
            apiCall.enqueue(object : ApiCallback {

                override fun onSuccess(call: ApiCall, response: Message) {
                    // A reply without a non-empty "udid" still counts as completed but adds no
                    // rating.
                    val udid = response.data.getString("udid", null)
                    if (!udid.isNullOrEmpty()) {
                        synchronized(ratedUdids) {
                            val ratedUdidCount = ratedUdids[udid]
                            ratedUdids[udid] = if (ratedUdidCount != null) ratedUdidCount + 1 else 0
                        }
                    }
                    onCallCompleted()
                }

                override fun onFailure(call: ApiCall, error: Exception) {
                    lastError = error
                    onCallCompleted()
                }
            })
        }
    }

    /**
     * Stays false without permission, because the scan then leaves the list empty.
     */
    val isServiceAvailable: Boolean
        get() {
            findServices()
            return availableServices.isNotEmpty()
        }

    companion object {
        const val WHAT_OPEN_UDID: Int = 1

        @JvmStatic
        fun getClient(context: Context): MRGSOpenUdidClient {
            val app = context.applicationContext as Application
            return MRGSOpenUdidClient(app)
        }
    }

    internal interface ResultCallback {
        fun onSuccess(openUDID: String?)
        fun onFailure(error: Exception)
    }
}
