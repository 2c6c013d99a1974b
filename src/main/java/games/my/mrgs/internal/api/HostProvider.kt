/*
 * Keeps track of which supported backend host requests should go to, and switches to another one
 * when a DNS lookup for the current host fails. The interceptor reads currentHost before each
 * request and reports an UnknownHostException through onHandle. onHandle maps the failed URL back
 * to its base host and, if that host is still current, removes it from the deque and promotes the
 * next entry. The chosen host is saved in MRGS user defaults and restored in init, so a swap
 * carries over to later launches.
 */
package games.my.mrgs.internal.api

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.LinkedBlockingDeque
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic

/**
 * Provides available hosts, if one of them doesn't work.
 * Each time unavailable host is move to BlackList
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class HostProvider @VisibleForTesting constructor() {

    /**
     * Holds a copy of the supported list in its original order, so after the main host is removed,
     * peek yields the secondary one. Entries are only ever removed, which makes this a one-way
     * blocked list for the life of the instance.
     */
    private val availableHosts = LinkedBlockingDeque(SUPPORTED_DEFAULT_HOSTS)

    /**
     * When false, onHandle ignores failures and HostSwapInterceptor leaves request URLs unchanged.
     */
    @Volatile
    var isEnabled = true

    /**
     * Written only in init and inside the lock in swapHost; it is volatile so request threads see
     * a swap without taking the lock.
     */
    @Volatile
    var currentHost: String = DEFAULT_MAIN_HOST
        private set

    /**
     * Recomputed from currentHost on every read, so it follows swaps.
     */
    val currentApiHost: String get() = ApiUtils.toApiHost(currentHost)

    init {
        // Restores a host chosen by an earlier swap; an empty stored value falls back to the main
        // host.
        currentHost = MRGS.getUserDefaults(KEY_CURRENT_HOST, DEFAULT_MAIN_HOST)
        if (currentHost.isEmpty()) currentHost = DEFAULT_MAIN_HOST
    }

    fun onHandle(failedUrl: String, error: UnknownHostException) {
        if (!isEnabled) return

        MRGSLog.error("HostProvider: handle error: $error for url: $failedUrl")
        try {
            // Once every supported host has been removed there is nothing left to fail over to, so
            // later failures are only logged.
            if (availableHosts.isEmpty()) {
                MRGSLog.warning("HostProvider, swapping host is skipped, cause pool of available hosts is exhausted")
                return
            }

            val url = URI.create(failedUrl)
            var baseHost: String? = null
            // Service-domain URLs carry "-api" in the host; stripping it maps, for example,
            // "a-api.b" to "a.b" so it can be matched against the supported list.
            if (url.host.contains("-api")) { // this is service domain host
                baseHost = url.host.replace("-api","")
            }
            if (baseHost == null) {
                baseHost = url.host
            }
            if (baseHost.isNullOrEmpty()) {
                throw IllegalStateException("Couldn't read host: $failedUrl")
            }

            // A host outside the supported list, or a URL that cannot be parsed, ends up in the
            // catch block below.
            if (SUPPORTED_DEFAULT_HOSTS.contains(baseHost)) {
                swapHost(baseHost)
            } else {
                throw IllegalStateException("Unknown host, this url should be here: $failedUrl")
            }
        } catch (ex: Exception) {
            // Every failure here is logged and swallowed, so the caller's original
            // UnknownHostException is the only thing that propagates.
            MRGSLog.error("HostProvider: couldn't swap hosts, cause: ${ex.message}", ex)
        }
    }

    @VisibleForTesting
    fun swapHost(blockedHost: String) {
        // The check is done twice, once before and once inside the lock. When several concurrent
        // requests fail on the same host, only the first causes a swap, and the rest find it
        // already replaced.
        if (currentHost == blockedHost) {
            synchronized(this) {
                if (currentHost == blockedHost) {
                    val removed = availableHosts.remove(blockedHost)
                    if (removed) {
                        MRGSLog.error("Added $blockedHost to blocked list, cause this host doesn't work.")
                    }

                    // If the deque is now empty, this falls back to the main host even though that
                    // host may already have been removed.
                    currentHost = availableHosts.peek() ?: DEFAULT_MAIN_HOST
                    MRGS.setUserDefaults(KEY_CURRENT_HOST, currentHost)
                }
            }
        }
    }

    companion object {

        /**
         * The replace drops the trailing slash, leaving a bare host name that can be used as a URL
         * authority.
         */
        val DEFAULT_MAIN_HOST = "mrgs.my.games/".replace("/", "")

        private val SUPPORTED_DEFAULT_HOSTS = listOf(
            DEFAULT_MAIN_HOST,
            "mrgs.mg-inf.com"
        )

        private const val KEY_CURRENT_HOST = "hostProvider.currentHost"

        /**
         * A single lazily created instance, which HostSwapInterceptor uses by default.
         */
        @JvmStatic
        val instance: HostProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HostProvider() }
    }
}
