/*
 * Rewrites the authority of each outgoing request to the provider's current host, and uses the
 * "-api" variant of that host when the original host was an API host. A request already aimed at
 * the current host or its API variant passes through unchanged. DNS failures are reported to the
 * provider, but the request that failed still throws.
 */
package games.my.mrgs.internal.api

import android.net.Uri
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import java.io.IOException
import java.net.UnknownHostException

/**
 * Impl [Interceptor] witch substitutes unreachable hosts with working ones.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class HostSwapInterceptor(
    val provider: HostProvider = HostProvider.instance
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain?): HttpResponse {
        if (chain == null) {
            throw NullPointerException("Chain is null")
        }

        val request = chain.request()
        if (!provider.isEnabled) { // no changes in request
            return chain.proceed(chain.request())
        }

        var host = request.url.authority
        var actualHost = provider.currentHost
        val actualApiHost = provider.currentApiHost
        // The request already points at the current host, so no rewrite is needed.
        if (host == actualHost || host == actualApiHost) {
            return proceed(chain, request)
        }

        // change hosts if it required
        if (ApiUtils.isApiHost(host)) { // add -api suffix
            // Keeps the service-domain form, so an API request is sent to the current host's API
            // variant.
            actualHost = actualApiHost
        }

        var newUrl: String
        try {
            newUrl = request.url().toString()
            // Only the authority is replaced; scheme, path and query stay as they were. If parsing
            // fails, the request is sent with its original host.
            newUrl = Uri.parse(newUrl).buildUpon().authority(actualHost).build().toString()
        } catch (exception: Exception) {
            MRGSLog.error("HostSwap couldn't change host $host to $actualHost")
            return proceed(chain, request)
        }

        var newRequest = request.newBuilder().url(newUrl).build()
        return proceed(chain, newRequest)
    }

    @Throws(IOException::class)
    private fun proceed(chain: Interceptor.Chain, request: HttpRequest): HttpResponse {
        try {
            return chain.proceed(request)
        } catch (e: UnknownHostException) {
            provider.onHandle(request.url.toString(), e)
            // Rethrown after reporting, so the caller still sees the failure; the swap only
            // affects later requests.
            throw e
        }
    }
}
