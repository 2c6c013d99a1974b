/*
 * Performs one Messenger request to a bound service and reports exactly one outcome to an
 * ApiCallback. enqueue binds the service; onServiceConnected sends the message with this Handler
 * as replyTo, and the reply arrives in handleMessage on the main thread. Every failure path goes
 * through fail. Two atomic flags coordinate the end of the call: isAnswered keeps later events
 * from reporting again, and isConnected makes sure the service is unbound at most once.
 */
package games.my.mrgs.internal.identifier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import androidx.annotation.RestrictTo
import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ApiCall(private val client: MRGSOpenUdidClient, private val service: Intent, private val message: Message) : Handler(Looper.getMainLooper()), ServiceConnection {
    /**
     * This Messenger wraps this Handler and is handed to the service as replyTo.
     */
    private val sender: Messenger = Messenger(this)
    /**
     * This flag is true from onServiceConnected until the first disconnect, whose getAndSet clears
     * it.
     */
    private val isConnected: AtomicBoolean = AtomicBoolean(false)
    private var callback: ApiCallback? = null
    /**
     * Whichever of reply or failure comes first sets this flag; every later event is then ignored.
     */
    private val isAnswered: AtomicBoolean = AtomicBoolean(false)

    /**
     * Reports one failure, unless a reply or an earlier failure already ended the call, so the
     * client's count of running calls always reaches zero.
     */
    private fun fail(error: Exception) {
        if (!isAnswered.getAndSet(true)) {
            callback?.onFailure(this, error)
        }
    }

    private fun disconnect() {
        if (isConnected.getAndSet(false)) {
            client.application.unbindService(this)
        }
    }

    override fun handleMessage(response: Message) {
        try {
            // A reply that comes after a failure is dropped, but the connection is still released.
            if (!isAnswered.getAndSet(true)) callback?.onSuccess(this, response)
        } finally {
            disconnect()
        }
    }

    override fun onBindingDied(name: ComponentName?) {
        fail(OpenUDIDServicesNotAvailableException())
        disconnect()
    }

    override fun onNullBinding(name: ComponentName?) {
        fail(OpenUDIDServicesNotAvailableException())
        // never connected, so disconnect() would not unbind
        client.application.unbindService(this)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        isConnected.set(true)
        // replyTo must be set before sending, or the service has no address to answer to.
        message.replyTo = sender
        val messenger = Messenger(binder)
        try {
            messenger.send(message)
        } catch (e: RemoteException) {
            fail(e)
            disconnect()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        fail(OpenUDIDServicesNotAvailableException())
        disconnect()
    }

    fun enqueue(callback: ApiCallback) {
        // The callback is stored before binding because connection events may report through it.
        this.callback = callback
        try {
            // When the bind is refused, nothing was connected, so there is nothing to unbind.
            if (!client.application.bindService(service, this, Context.BIND_AUTO_CREATE)) {
                fail(OpenUDIDServicesNotAvailableException())
            }
        } catch (e: Exception) {
            fail(e)
            disconnect()
        }
    }
}
