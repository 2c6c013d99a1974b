/*
 * Keeps compliance info for the GDPR flow: update fetches it from the MRGS host in the background,
 * stores it in complianceInfo and the VersionHandler cache, then reports to a per-call callback
 * and registered listeners on the UI thread. Agreement getters prefer the fetched info and fall
 * back to VersionHandler, while the user's agreed version, publisher and advertising choice come
 * only from VersionHandler. When the first recorded acceptance is version 1, setAgreedVersion arms
 * a one-time auto-accept that onUpdated spends on the next fetched version. The request body runs
 * under one lock, and a queued call that finds info already loaded skips the request.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.internal.statistics.EventManager
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HostSwapInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RetryRequestInterceptor
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.utils.MRGSThreadUtil

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONObject

/**
 * Exposed for tests so a RestClient can be injected; each update call derives its own client from
 * it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ComplianceCenter @VisibleForTesting constructor(
        private val versionHandler: VersionHandler,
        private val eventManager: EventManager,
        private val httpClient: RestClient
) {

    /**
     * Stays null until a fetch succeeds and is never set back to null here. It is volatile so that
     * the background thread's write is seen by getters and isUpdated on other threads.
     */
    @Volatile
    var complianceInfo: ComplianceInfo? = null
        private set

    /**
     * Armed by setAgreedVersion when version 1 is the first acceptance, and spent once by
     * onUpdated to accept the fetched version automatically.
     */
    @VisibleForTesting
    var isAutoAcceptEnabled = AtomicBoolean(false)

    /**
     * These observers are notified on the UI thread after every fetch outcome, unlike the one-shot
     * callback passed to update.
     */
    private val listeners = mutableListOf<((info: ComplianceInfo?, error: Exception?) -> Unit)>()
    /**
     * Serialises the background body of update, so only one compliance request is in flight at a
     * time.
     */
    private val lock: Lock = ReentrantLock()

    /**
     * The default client uses 5-second connect and read timeouts; retry and host-swap interceptors
     * are added per update call.
     */
    constructor(versionHandler: VersionHandler, eventManager: EventManager) : this(
            versionHandler = versionHandler,
            eventManager = eventManager,
            httpClient = RestClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
    )

    /**
     * A listener added after the info has loaded is called at once on the caller's thread, and it
     * is still kept for later notifications.
     */
    fun addOnUpdateComplianceListener(listener: (info: ComplianceInfo?, error: Exception?) -> Unit) {
        listeners.add(listener)
        complianceInfo?.let {
            listener(it, null)
        }
    }

    /**
     * Returns whether the listener was registered. Removal uses the list's equality check, so pass
     * the same function object that was added.
     */
    fun removeOnUpdateComplianceListener(listener: (info: ComplianceInfo?, error: Exception?) -> Unit): Boolean {
        return listeners.remove(listener)
    }

    fun reset(context: Context) {
        versionHandler.reset(context)
    }

    fun acceptCurrentAgreement(
            context: Context,
            projectId: String,
            acceptAdvertising: Boolean
    ) {
        // Proceeds only when the available version is greater than the agreed one, so repeated
        // calls do not resend the accept event.
        if (!hasNewAgreementVersion(context)) {
            Log.d("MRGSGDPR", "#acceptCurrentAgreement skipped, cause agreement already accepted")
            return
        }
        val agreementVersion = getAgreementVersion(context)
        val current = getLatestComplianceInfo(context)
        val publisher = current?.publisher
        // The country comes from the compliance info when present, otherwise from the device's
        // default locale.
        val country = current?.country ?: Locale.getDefault().country

        setAgreedVersion(context, agreementVersion, publisher, acceptAdvertising)
        eventManager.sendAcceptAgreementEvent(projectId, agreementVersion, country, acceptAdvertising)
    }

    fun setAgreedVersion(context: Context, version: Int, publisher: String?, advertisingAccepted: Boolean? = null) {
        val previousAcceptedAgreement = getAcceptedAgreement(context)
        Log.d("MRGSGDPR", "#setAgreedVersion previous accepted agreement: $previousAcceptedAgreement")
        // Only a first-ever acceptance of version 1 arms auto-accept. For example, no previous
        // acceptance and version 3 leaves the flag unchanged.
        if (previousAcceptedAgreement == null && version == 1) {
            isAutoAcceptEnabled.set(true)
        }
        versionHandler.setAgreedVersion(context, version, publisher, advertisingAccepted)
        Log.d("MRGSGDPR", "#setAgreedVersion new accepted agreement: ${getAcceptedAgreement(context)}")
    }

    fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        val version = getAgreedVersion(context)
        if (version == -1) return null // no agreement accepted yet
        val date = getAgreementTime(context)
        val isAdvertisingAccepted = isAdvertisingAccepted(context)
        val publisher = getAgreedPublisher(context)
        // Uses the cached GDPR hash when present, otherwise a generated one.
        val hash = MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash())
        return AcceptedAgreement(
                version = version,
                date = date,
                isAdvertisingAccepted = isAdvertisingAccepted,
                publisher = publisher,
                hash = hash)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement {
        // With neither fetched nor cached info, this returns an Agreement over an empty JSONObject
        // instead of null.
        val latestComplianceInfo = getLatestComplianceInfo(context) ?: ComplianceInfo(JSONObject())
        return Agreement(latestComplianceInfo)
    }

    /**
     * Fetched info takes priority over the cached value; the time and latest-compliance getters
     * below follow the same pattern.
     */
    fun getAgreementVersion(context: Context) = complianceInfo?.agreementVersion
            ?: versionHandler.getAgreementVersion(context)

    fun getAgreementTime(context: Context) = complianceInfo?.agreementTime
            ?: versionHandler.getAgreementTime(context)

    fun getLatestComplianceInfo(context: Context) = complianceInfo
            ?: versionHandler.getLatestCompliance(context)

    /**
     * Unlike the getters above, agreed values come only from VersionHandler and never from
     * complianceInfo.
     */
    fun getAgreedVersion(context: Context) = versionHandler.getAgreedVersion(context)

    fun getAgreedPublisher(context: Context) = versionHandler.getAgreedPublisher(context)

    fun isAdvertisingAccepted(context: Context) = versionHandler.isAdvertisingAccepted(context)

    fun hasNewAgreementVersion(context: Context): Boolean {
        val agreedVersion = getAgreedVersion(context)
        val agreementVersion = getAgreementVersion(context)
        Log.w("MRGSGDPR", "hasNewAgreementVersion - agreedVersion: $agreedVersion, agreementVersion: $agreementVersion")
        // The comparison is strict: agreed 2 with available 3 gives true, and equal versions give
        // false. An agreed value of -1 (nothing accepted) makes any higher version count as new.
        return agreementVersion > agreedVersion
    }

    fun hasNewPublisher(context: Context): Boolean {
        if (!hasAgreementAcceptedAtLeastOnce(context)) {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: user has never accepted agreements")
            return false
        }
        val latestComplianceInfo = getLatestComplianceInfo(context)
        if (latestComplianceInfo == null) {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: compliance is null.")
            return false
        }
        Log.d("MRGSGDPR", "#hasNewPublisher current compliance: $latestComplianceInfo")
        val agreedVersion = getAgreedVersion(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedVersion: $agreedVersion")
        val agreedPublisher = getAgreedPublisher(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedPublisher: $agreedPublisher")
        // All three conditions are required. For example, agreed version 2 by publisher A with
        // publisherAgreementVersion 3 by B gives true, but an agreed version of 1 always gives
        // false.
        val hasNewPublisher = latestComplianceInfo.publisherAgreementVersion > agreedVersion &&
                latestComplianceInfo.publisher != agreedPublisher &&
                agreedVersion != 1
        Log.d("MRGSGDPR", "#hasNewPublisher return: $hasNewPublisher")
        return hasNewPublisher
    }

    /**
     * An agreed value of -1 (nothing agreed) or 0 both count as never accepted.
     */
    fun hasAgreementAcceptedAtLeastOnce(context: Context) = getAgreedVersion(context) >= 1

    fun update(
            context: Context,
            projectId: String,
            maxRetryCount: Int = 0,
            callback: ((info: ComplianceInfo?, error: Exception?) -> Unit)? = null
    ) {
        // Once info is loaded, the callback runs synchronously on the caller's thread, with no
        // request and no listener notification.
        if (isUpdated()) {
            callback?.invoke(complianceInfo, null)
            return
        }
        MRGSThreadUtil.invokeInBackground {
            try {
                lock.lock()
                if (isUpdated()) { // was updated while waiting in background queue
                    // Only the callback is told here; the listeners were notified by the call that
                    // loaded the info.
                    MRGSThreadUtil.runOnUiThread { notifyUpdateSuccess(callback, this) }
                    return@invokeInBackground
                }
                // If the service instance is a different implementation, the cast throws, and the
                // catch below turns that into a failure notification.
                val mrgs = MRGService.getInstance() as MRGServiceImpl
                val mrgsHost = mrgs.host
                // A fresh client is built per call, so each update uses its own maxRetryCount.
                val client = httpClient.newBuilder()
                        .addInterceptor(RetryRequestInterceptor(maxRetryCount))
                        .addInterceptor(HostSwapInterceptor())
                        .build()
                val request = HttpRequest.Builder()
                        .url(mrgsHost.complianceInfo(projectId))
                        .get()
                        .build()

                val response = client.newCall(request).execute()
                // Unsuccessful responses and empty bodies become IOExceptions so they take the
                // same failure path as network errors.
                if (!response.isSuccessful) {
                    throw IOException("Couldn't get success response: ${response.code()}")
                }

                val body = response.body()
                if (body.isNullOrEmpty()) {
                    throw IOException("Response is null")
                }
                // Only the nested "response" object is used; a missing key or malformed JSON
                // throws JSONException, which is reported as a failure.
                val compliance = JSONObject(body)
                        .getJSONObject("response")
                // onUpdated runs on this background thread while the lock is held; it posts its
                // notifications to the UI thread.
                onUpdated(context, projectId, ComplianceInfo(compliance), callback)
            } catch (t: Exception) {
                Log.e("MRGSGDPR", "#update failed, cause: $t")
                // The callback and every listener receive the error with null info.
                MRGSThreadUtil.runOnUiThread { notifyUpdateFailure(callback, t, this) }
            } finally {
                // Unlocks on every outcome, including the early return when the info was already
                // loaded.
                lock.unlock()
            }
        }
    }

    @VisibleForTesting
    fun onUpdated(
            context: Context,
            projectId: String,
            compliance: ComplianceInfo,
            callback: ((info: ComplianceInfo?, error: Exception?) -> Unit)?,
    ) {
        // Set before the auto-accept step so that getAgreementVersion and getLatestComplianceInfo
        // return the fetched values from here on.
        complianceInfo = compliance
        Log.d("MRGSGDPR", "#onUpdated received a new compliance: $complianceInfo")
        // The cache is overwritten only by an equal or newer version. For example, a cached 3 and
        // a fetched 2 keep 3 in VersionHandler while complianceInfo holds 2.
        if (compliance.agreementVersion >= versionHandler.getAgreementVersion(context)) {
            Log.d("MRGSGDPR", "Cached a new agreement")
            versionHandler.setAgreementVersion(context, compliance)
        }
        if (isAutoAcceptEnabled.get() && hasAgreementAcceptedAtLeastOnce(context)) {
            // The flag is cleared first so auto-accept happens once, and the stored advertising
            // choice is reused for the new version.
            isAutoAcceptEnabled.set(false)
            Log.d("MRGSGDPR", "First run, auto accept new version: $compliance")
            val agreementVersion = compliance.agreementVersion
            val publisher = compliance.publisher
            val country = compliance.country
            val advertisingAccepted = isAdvertisingAccepted(context)
            setAgreedVersion(
                    context = context,
                    version = agreementVersion,
                    publisher = publisher,
                    advertisingAccepted = advertisingAccepted
            )
            eventManager.sendAcceptAgreementEvent(projectId, agreementVersion, country, advertisingAccepted)
        }
        // Posted to the UI thread, so the callback and all listeners run there.
        MRGSThreadUtil.runOnUiThread { notifyUpdated(callback, this) }
    }

    /**
     * True once any fetch on this instance has succeeded, since complianceInfo is never cleared.
     */
    private fun isUpdated() = complianceInfo != null

    private fun notifyUpdated(
            callback: ((info: ComplianceInfo?, error: Exception?) -> Unit)?,
            center: ComplianceCenter
    ) {
        callback?.invoke(center.complianceInfo, null)
        // Iterates over a copy so that listeners may add or remove listeners while being notified.
        ArrayList(listeners).forEach { listener ->
            listener.invoke(center.complianceInfo, null)
        }
    }

    private fun notifyUpdateFailure(
            callback: ((info: ComplianceInfo?, error: Exception?) -> Unit)?,
            throwable: Exception,
            center: ComplianceCenter
    ) {
        callback?.invoke(null, throwable)
        ArrayList(center.listeners).forEach { listener ->
            listener.invoke(null, throwable)
        }
    }

    /**
     * Used when another call already loaded the info; it notifies only the callback, not the
     * listeners.
     */
    private fun notifyUpdateSuccess(
            callback: ((info: ComplianceInfo?, error: Exception?) -> Unit)?,
            center: ComplianceCenter
    ) {
        callback?.invoke(center.complianceInfo, null)
    }

}
