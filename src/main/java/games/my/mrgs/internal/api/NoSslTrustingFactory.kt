/*
 * Supplies a TLS socket factory whose trust manager accepts any server certificate chain. It is
 * offered only when MRGS.isISRGSupported() returns false. Every socket creation and cipher-suite
 * query delegates to the socket factory of a single SSLContext that is built once in init. provide
 * returns null when ISRG is reported as supported or when building the instance throws, so in
 * those cases callers keep their default factory.
 */
package games.my.mrgs.internal.api

import android.util.Log
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGS
import java.net.InetAddress
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class NoSslTrustingFactory private constructor() : SSLSocketFactory() {

    companion object {
        /**
         * Built lazily, so the SSLContext is set up on the first provide call and any exception it
         * throws is caught by provide's try block.
         */
        private val singleInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NoSslTrustingFactory() }

        @JvmStatic
        fun provide(): NoSslTrustingFactory? {
            return try {
                if (!MRGS.isISRGSupported()) {
                    return singleInstance
                }
                return null
            } catch (exception: Exception) {
                Log.e("MRGService", "Couldn't create NoSslTrustingFactory", exception)
                null
            }
        }
    }

    /**
     * Assigned exactly once, in init; every override reads its socketFactory.
     */
    private val sslContext: SSLContext

    init {
        // accepts every certificate, used only where the ISRG root isn't supported
        val trustAllManager = object : X509TrustManager {
            // The empty bodies never throw CertificateException, so client and server chains
            // always pass.
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        // The null key managers mean no client certificate is presented, and the null SecureRandom
        // makes the context use its default source of randomness.
        sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustAllManager), null)
    }

    /**
     * Layers TLS over an already connected socket; when autoClose is true, closing the returned
     * socket also closes s.
     */
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        return sslContext.socketFactory.createSocket(s, host, port, autoClose)
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return sslContext.socketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return sslContext.socketFactory.supportedCipherSuites
    }

    override fun createSocket(host: String?, port: Int): Socket {
        return sslContext.socketFactory.createSocket(host, port)
    }

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return sslContext.socketFactory.createSocket(host, port, localHost, localPort)
    }

    override fun createSocket(host: InetAddress?, port: Int): Socket {
        return sslContext.socketFactory.createSocket(host, port)
    }

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return sslContext.socketFactory.createSocket(address, port, localAddress, localPort)
    }
}
