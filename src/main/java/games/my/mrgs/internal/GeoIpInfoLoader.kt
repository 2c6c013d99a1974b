/*
 * Fetches the device's country from the SDK server and hands it to every caller waiting for it.
 * Callers queue their callback in pendingCallbacks and set isLoading under that list's lock before
 * loadGeoIpInfo runs on a worker thread. When the load ends, one locked step stores a success,
 * clears isLoading and takes the queue, so a callback queued after that step waits for the next
 * load rather than being lost. The taken callbacks then run on the UI thread with either the info
 * or an error.
 */
package games.my.mrgs.internal

import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSGeoIpInfo
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import org.json.JSONObject

/**
 * Loads the geo-IP info from the server once per process. DeviceImpl.getGeoIpInfo queues its
 * callbacks in pendingCallbacks and, under that list's lock, starts at most one load at a time.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object GeoIpInfoLoader {
    const val PATH = "geoip/"

    /**
     * Volatile, so any thread sees a finished load without taking the lock. It stays null until a
     * load succeeds.
     */
    @Volatile
    @JvmField
    var geoIpInfo: MRGSGeoIpInfo? = null

    /**
     * Also the lock that guards isLoading.
     */
    @JvmField
    val pendingCallbacks: MutableList<BiConsumer<MRGSGeoIpInfo, MRGSError>> = ArrayList()

    /**
     * Cleared here only under the pendingCallbacks lock, in the same step that takes the queue.
     */
    @JvmField
    var isLoading: Boolean = false

    /**
     * POST {api}/api/{appId}/geoip/ (empty JSON) through the SDK's client; the answer is
     * {"action":"geoip","response":{"country":"DE"}}. A failure is not kept: the next call loads
     * again.
     */
    @WorkerThread
    fun loadGeoIpInfo() {
        var info: MRGSGeoIpInfo? = null
        var error: MRGSError? = null
        try {
            val url = (MRGService.getInstance() as MRGServiceImpl).host
                .makeEndpoint(MRGSApplication.getInstance().appId, PATH)
            val request = HttpRequest.Builder().url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, "{}"))
                .build()
            val response = TransferManager.getClient().newCall(request).execute()
            val body = response.body()
            // A success status with an empty or missing body is treated as a failure carrying the
            // server's code.
            if (response.isSuccessful && !body.isNullOrEmpty()) {
                val json = JSONObject(body).getJSONObject("response")
                // A missing country gives an empty string. The code is upper-cased, so "de"
                // becomes "DE".
                info = MRGSGeoIpInfo(json.optString("country").uppercase())
            } else {
                error = MRGSError(response.code(), "Geo-IP request failed: " + response.message())
            }
        } catch (e: Exception) {
            MRGSLog.error("GeoIpInfoLoader#loadGeoIpInfo failed: " + e.message, e)
            error = MRGSError(-1, "Geo-IP request failed: " + e.message)
        }

        val callbacks: List<BiConsumer<MRGSGeoIpInfo, MRGSError>>
        synchronized(pendingCallbacks) {
            // Only a success replaces geoIpInfo, so a failed reload keeps an earlier result.
            if (info != null) {
                geoIpInfo = info
            }
            isLoading = false
            // The queue is copied and cleared under the lock and called outside it, so no callback
            // ever runs while the lock is held.
            callbacks = ArrayList(pendingCallbacks)
            pendingCallbacks.clear()
        }
        MRGSThreadUtil.runOnUiThread {
            for (callback in callbacks) {
                // Exactly one of info and error is non-null here, because info is only set as the
                // last step of a successful parse.
                callback.accept(info, error)
            }
        }
    }
}
