package games.my.mrgs.internal.identifier

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSSharedPreferences
import openudid.OpenUdidCache

/**
 * Bound service answering over Messenger. Request what [MRGSOpenUdidClient.WHAT_OPEN_UDID] gets
 * the stored id under "udid"; any other code gets an empty reply with the same what.
 */
class MRGSOpenUDIDService : Service() {
    private val messenger: Messenger = Messenger(IncomingHandler(this))

    override fun onCreate() {
        super.onCreate()
        // Another app may start this service in a process where the game has not started the SDK.
        if (MRGService.getAppContext() == null) MRGServiceImpl.setAppContext(this)
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder
    /**
     * Unknown codes still get a reply so the caller, which unbinds on any reply, is not left
     * bound.
     */
    private fun handleUnknownRequest(message: Message) {
        try {
            val reply = Message.obtain(null, message.what)
            message.replyTo?.send(reply)
        } catch (e: RemoteException) {
        }
    }

    private fun handleOpenUdidRequest(message: Message) {
        try {
            val sharedPreferences =
                MRGSSharedPreferences.newInstance("open_udid_cache")
            var openUdid = sharedPreferences.getString("openUdid", null)
            if (openUdid == null) {
                // fall back to the value stored under an empty key
                openUdid = sharedPreferences.getString("", null)
                if (openUdid != null) {
                    OpenUdidCache.saveUdid(openUdid)
                }
            }

            val reply = Message.obtain(null, message.what)
            val data = Bundle()
            // The reply is sent even when neither key holds a value, with a null "udid".
            data.putString("udid", openUdid)
            reply.data = data
            message.replyTo?.send(reply)
        } catch (e: RemoteException) {
        }
    }

    class IncomingHandler(
        private val service: MRGSOpenUDIDService,
    ) : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MRGSOpenUdidClient.WHAT_OPEN_UDID -> service.handleOpenUdidRequest(msg)
                else -> service.handleUnknownRequest(msg)
            }
        }
    }
}
