/*
 * Keeps a billing client connected and a set of purchase history records that survives restarts.
 * initialize builds the client, starts connecting and restores the set from a file by decrypting
 * it, Base64-decoding it and parsing a JSON array. Setup results drain queued actions, and
 * disconnects schedule a limited, delayed reconnect. addRecords, used by both history listeners,
 * merges records into the set and into the caller's result set, and SubsHistoryListener saves the
 * set back.
 */
package iap.history

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import crypto.DataCipher
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import util.FileHelper
import util.TaskRunner

internal class InAppPurchaseTracker : BillingClientStateListener {
    var billingClient: BillingClient? = null
    private var billingAvailable = false
    /**
     * Closures queued here run in onBillingSetupFinished, whatever the setup result.
     */
    val pendingActions = ConcurrentLinkedQueue<() -> Unit>()
    private val connected = AtomicBoolean(false)
    /**
     * Together with connected, this keeps startConnection from issuing a second connect while one
     * is pending.
     */
    private var connecting = false
    private var reconnectAttempts = 0
    /**
     * Duplicates follow InAppHistoryPurchase.equals, which ignores the purchase type.
     */
    val historyPurchases = mutableSetOf<InAppHistoryPurchase>()

    fun initialize(context: Context) {
        try {
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _, _ -> }
                .build()
            billingAvailable = true
        } catch (e: NoClassDefFoundError) {
            billingAvailable = false
        }

        if (!billingAvailable) {
            return
        }

        startConnection()

        val filePath = FileHelper.storageDirectory() + "savedHistoryPurchases.dat"
        var bytesReadEnc = FileHelper.readFile(filePath)
        if (bytesReadEnc == null) {
            return
        }
        val key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray()
        // Uses the same key as the save path in SubsHistoryListener; a null result ends the
        // restore.
        bytesReadEnc = DataCipher.decrypt(bytesReadEnc, key, true) ?: return
        try {
            val decoded = android.util.Base64.decode(bytesReadEnc, android.util.Base64.DEFAULT)
            val decodedString = String(decoded)

            // restore saved history purchases
            val historyArray = JSONArray(decodedString)
            if (historyArray.length() == 0) {
                MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                return
            }

            // When the saved array has items, anything added before the restore is replaced by
            // them.
            if (historyPurchases.isNotEmpty()) {
                historyPurchases.clear()
            }

            for (i in 0 until historyArray.length()) {
                // A bad element is logged and skipped, and the rest still load.
                val item = historyArray[i].toString()
                try {
                    historyPurchases.add(InAppHistoryPurchase(item))
                } catch (e: JSONException) {
                    MRGSLog.d("Can't create history purchase from $item : $e")
                }
            }
            MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${historyPurchases.size}")
        } catch (e: IllegalArgumentException) {
            MRGSLog.d("Decoded data exception: $e")
        } catch (e: JSONException) {
            // So does a decoded text that is not a JSON array.
            MRGSLog.d("Decoded data exception: $e")
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        connecting = false
        val billingResponseCode = result.responseCode
        if (billingResponseCode == BillingResponseCode.OK) {
            connected.set(true)
            reconnectAttempts = 0
        } else {
            connected.set(false)
            MRGSLog.d("InAppPurchaseTracker Google Billing client can not connect to billing service: ${result.debugMessage}")
        }
        // Queued actions run once the setup finished, in queue order, each leaving the queue as it
        // runs; after a failed setup the billing client answers them with its error.
        if (pendingActions.isNotEmpty()) {
            // The sequence ends at the first null from poll, so an action queued while draining
            // still runs in this pass.
            generateSequence { pendingActions.poll() }.forEach {
                it.invoke()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        connected.set(false)
        connecting = false
        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        // startConnection caps the counter at 2 and an OK setup resets it, so one delayed retry
        // follows each disconnect after a successful connection.
        if (reconnectAttempts <= MAX_CONNECT_ATTEMPTS) {
            val handler = Handler(Looper.getMainLooper())
            // The retry is posted to the main looper after CONNECTION_ATTEMPT_DELAY, 3000 ms.
            handler.postDelayed({ startConnection() }, CONNECTION_ATTEMPT_DELAY)
        }
    }

    /**
     * Counter example with MAX_CONNECT_ATTEMPTS 1: the first call raises it from 0 to 1; if that
     * connection drops without an OK setup, the retry raises it to 2, and the next disconnect
     * schedules nothing.
     */
    fun startConnection() {
        if (!connected.get() && !connecting) {
            connecting = true
            MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
            if (reconnectAttempts <= MAX_CONNECT_ATTEMPTS) {
                reconnectAttempts++
            }
            TaskRunner.run { billingClient?.startConnection(this) }
        }
    }

    companion object {
        private const val MAX_CONNECT_ATTEMPTS = 1
        private const val CONNECTION_ATTEMPT_DELAY = 3000L

        /**
         * Example: the set holds a record for products {a} with token t1, and a new {a} record
         * with token t2 is not equal to it, so it joins both sets; the filter then removes the t1
         * record, leaving the record processed last for each product set.
         */
        internal fun addRecords(
            tracker: InAppPurchaseTracker,
            purchaseType: String,
            list: MutableList<PurchaseHistoryRecord>?,
            resultSet: MutableSet<InAppHistoryPurchase>,
        ) {
            list?.forEach {
                val purchase = InAppHistoryPurchase(it, purchaseType)
                // A record already in the tracker set returns false here and is left out of
                // resultSet, so callers get only records new to the tracker.
                if (tracker.historyPurchases.add(purchase)) {
                    resultSet.add(purchase)
                    // remove no needed old purchase if found
                    tracker.historyPurchases.filter { p ->
                        p != purchase && p.getProducts().size == purchase.getProducts().size && p.getProducts()
                            .containsAll(purchase.getProducts())
                    }.run {
                        if (isNotEmpty()) {
                            // Removal works from the filter's copy, so the set is not changed
                            // while it is being iterated.
                            tracker.historyPurchases.removeAll(toSet())
                        }
                    }
                }
            }
        }
    }
}
