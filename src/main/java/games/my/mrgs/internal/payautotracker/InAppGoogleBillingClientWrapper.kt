/*
 * Wraps a Google Play BillingClient so purchase-history queries can be requested at any time, and
 * returns only purchases not returned before. Requests made while disconnected are queued and run
 * once onBillingSetupFinished reports any result. Purchases already returned are kept in
 * historyPurchasesSet, written to an encoded file after each query and read back in initialize, so
 * a restart skips earlier records. attemptsCounter caps reconnects after a disconnect, and
 * getPurchaseHistory can reset it.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException

internal class InAppGoogleBillingClientWrapper : BillingClientStateListener {
    /**
     * Set false when the billing library classes are missing at runtime; initialize then returns
     * before connecting or restoring.
     */
    private var isGoogleBillingAvailable = false
    private var billingClient: BillingClient? = null
    private val isClientConnected = AtomicBoolean(false)
    /**
     * Purchases already handed to a caller, compared by InAppHistoryPurchase.equals, so a record
     * seen again is not handed out again.
     */
    private val historyPurchasesSet = mutableSetOf<InAppHistoryPurchase>()
    /**
     * With MAX_CONNECT_ATTEMPTS of 1 this reaches at most 2, and retries after a disconnect stop
     * once it is above 1.
     */
    private var attemptsCounter = 0
    /**
     * True from a connection start until setup finishes, the service disconnects or the start
     * throws; it keeps attempts from overlapping.
     */
    private var connectingInProgress = false
    /**
     * Actions wait here until setup finishes, then run once in the order they were added.
     */
    private val googleRequestQueue = ConcurrentLinkedQueue<() -> Unit>()

    companion object {
        private const val MAX_CONNECT_ATTEMPTS = 1
        private const val CONNECTION_ATTEMPT_DELAY = 3000L
        private const val FILE_NAME = "savedHistoryPurchases.dat"
    }

    fun initialize(context: Context) {
        try {
            // Purchase updates go to an empty listener because only purchase history is read. A
            // missing billing library surfaces here as NoClassDefFoundError.
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _, _ -> }
                .build()

            isGoogleBillingAvailable = true
        } catch (ex: NoClassDefFoundError) {
            isGoogleBillingAvailable = false
        }

        if (!isGoogleBillingAvailable) {
            return
        }

        connectToService()
        restoreHistoryPurchaseSet()
    }

    private fun connectToService() {
        if (isClientConnected.get() || connectingInProgress) {
            return
        }
        connectingInProgress = true

        MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
        // Trace from 0: the first connect makes it 1, a retry after a disconnect makes it 2, and
        // later connects leave it at 2.
        if (attemptsCounter <= MAX_CONNECT_ATTEMPTS) {
            attemptsCounter++
        }
        // The outcome arrives in onBillingSetupFinished or, if startConnection throws, in the
        // catch of startConnectionAttempt.
        MRGSThreadUtil.invokeInBackground {
            startConnectionAttempt()
        }
    }

    /**
     * When not connected the action is queued and a connection is started, which returns at once
     * if one is already live or pending.
     */
    private fun executeGoogleQueryAction(function: () -> Unit) {
        if (isClientConnected.get()) {
            function()
        } else {
            googleRequestQueue.add(function)
            connectToService()
        }
    }

    fun getPurchaseHistory(historyPurchaseResult: (Set<InAppHistoryPurchase>) -> Unit) {
        // With no live or pending connection and at least one attempt made, the counter returns to
        // 0, so this request again allows a reconnect after a disconnect.
        if ((!isClientConnected.get()) && (!connectingInProgress) && (attemptsCounter >= MAX_CONNECT_ATTEMPTS)) {
            attemptsCounter = 0
        }

        // A new set for each call collects only the records this query adds to
        // historyPurchasesSet.
        val returnedPurchases = mutableSetOf<InAppHistoryPurchase>()
        executeGoogleQueryAction {
            // Only one-time in-app products are queried, not subscriptions.
            BillingClient.ProductType.INAPP.also { skuType ->
                getPurchaseHistoryInternal(skuType) { _, data ->
                    if (data != null) {
                        handlePurchaseHistoryResult(skuType, data, returnedPurchases)
                        // Keeps the sent set across restarts, so the same purchases are not sent again.
                        saveHistoryPurchaseSet()
                    }
                    // Runs even when the billing client returns null data; the caller then gets an
                    // empty set.
                    historyPurchaseResult(returnedPurchases)
                }
            }
        }
    }

    fun getPurchaseHistoryInternal(
        skuType: String,
        purchaseHistoryResponseListener: PurchaseHistoryResponseListener,
    ) {
        val params = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(skuType)
            .build()
        // With no client built, nothing is queried and the listener is never called.
        billingClient?.queryPurchaseHistoryAsync(params, purchaseHistoryResponseListener)
    }

    fun handlePurchaseHistoryResult(
        skuType: String,
        purchaseHistoryRecordList: List<PurchaseHistoryRecord>?,
        returnedPurchases: MutableSet<InAppHistoryPurchase>,
    ) {
        purchaseHistoryRecordList?.forEach { historyRecord ->
            val historyPurchase = InAppHistoryPurchase(historyRecord, skuType)
            // Added successful
            if (historyPurchasesSet.add(historyPurchase)) {
                // After a new record is stored, any other stored record with the same number of
                // product ids, all found in the new one's, is dropped: a new record for [b, a]
                // removes stored [a, b], but one for [a] does not.
                returnedPurchases.add(historyPurchase)
                // Delete other saved purchases that have the same ProductIds
                historyPurchasesSet.filter { history ->
                    history != historyPurchase
                }.filter { history ->
                    history.getProductIds().size == historyPurchase.getProductIds().size && history.getProductIds().containsAll(
                        historyPurchase.getProductIds()
                    )
                }.takeIf(Collection<*>::isNotEmpty)?.let { outdatedPurchases ->
                    historyPurchasesSet.removeAll(outdatedPurchases.toSet())
                }
            }
        }
    }

    /**
     * When startConnection throws, the flags are reset, but queued actions stay in the queue until
     * a later setup finishes.
     */
    private fun startConnectionAttempt() {
        try {
            billingClient?.startConnection(this)
        } catch (ex: Exception) {
            MRGSLog.d("InAppPurchaseTracker Google Billing connection failed: $ex")
            connectingInProgress = false
            isClientConnected.set(false)
        }
    }

    /**
     * The pending flag is cleared before either branch, so a later request can start a new
     * connection.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connectingInProgress = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            isClientConnected.set(true)
            proceedRequestQueue()
        } else {
            isClientConnected.set(false)
            MRGSLog.d(
                "InAppPurchaseTracker Google Billing client can not connect to billing service: ${billingResult.debugMessage}",
            )
            // The queued queries still run, so the billing client answers their callbacks with its error.
            proceedRequestQueue()
        }
    }

    private fun proceedRequestQueue() {
        if (googleRequestQueue.isNotEmpty()) {
            // Each action leaves the queue as it runs, so one added meanwhile runs too.
            generateSequence { googleRequestQueue.poll() }.forEach { function ->
                function()
            }
        }
    }

    /**
     * Schedules one reconnect on the main thread after 3000 ms while attemptsCounter is at most 1;
     * at 2 there is no retry until getPurchaseHistory resets the counter.
     */
    override fun onBillingServiceDisconnected() {
        isClientConnected.set(false)
        connectingInProgress = false
        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        if (attemptsCounter <= MAX_CONNECT_ATTEMPTS) {
            Handler(Looper.getMainLooper()).postDelayed({
                retryConnectionAfterDisconnect()
            }, CONNECTION_ATTEMPT_DELAY)
        }
    }

    private fun retryConnectionAfterDisconnect() {
        connectToService()
    }

    /**
     * Reverses saveHistoryPurchaseSet: MRGS.decode with the same key, then Base64, then a UTF-8
     * JSON array of toJson objects. A missing file or a null decode leaves the set unchanged.
     */
    private fun restoreHistoryPurchaseSet() {
        val fileName = MRGSFileManager.getWritableAppPath() + FILE_NAME
        MRGSFileManager.readFile(fileName)?.let { encodedPurchaseData ->
            val encryptionKey = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER)
            val encryptionKeyBytes = encryptionKey.toByteArray(Charsets.UTF_8)
            MRGS.decode(encodedPurchaseData, encryptionKeyBytes)?.let { decodedPurchaseData ->
                try {
                    val productsJsonArray = Base64.decode(decodedPurchaseData, Base64.DEFAULT)
                    val purchaseString = String(productsJsonArray, Charsets.UTF_8)
                    val purchasesJsonArray = JSONArray(purchaseString)
                    // An empty saved array leaves the in-memory set as it is rather than clearing
                    // it.
                    if (purchasesJsonArray.length() == 0) {
                        MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                        return@let
                    }
                    if (historyPurchasesSet.isNotEmpty()) {
                        historyPurchasesSet.clear()
                    }
                    // An entry that fails to parse is logged and skipped, so the other entries are
                    // still restored.
                    for (i in 0 until purchasesJsonArray.length()) {
                        val historyPurchaseString = purchasesJsonArray[i].toString()

                        try {
                            val historyPurchase = InAppHistoryPurchase(historyPurchaseString)
                            historyPurchasesSet.add(historyPurchase)
                        } catch (ex: JSONException) {
                            MRGSLog.d("Can't create history purchase from $historyPurchaseString : $ex")
                        }
                    }
                    MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${historyPurchasesSet.size}")
                } catch (iae: IllegalArgumentException) {
                    MRGSLog.d("Decoded data exception: $iae")
                } catch (je: JSONException) {
                    MRGSLog.d("Decoded data exception: $je")
                }
            }
        }
    }

    /**
     * Writes the whole current set, not just the new records, and leaves out entries whose toJson
     * throws. The steps are the reverse of restore: JSON text, UTF-8 bytes, Base64, then
     * MRGS.encode.
     */
    fun saveHistoryPurchaseSet() {
        val fileName = MRGSFileManager.getWritableAppPath() + FILE_NAME
        val purchasesJsonArray = JSONArray()
        historyPurchasesSet.forEach { purchase ->
            try {
                purchasesJsonArray.put(purchase.toJson())
            } catch (ex: JSONException) {
                MRGSLog.d("InAppPurchaseTracker can't save purchase $purchase:\n $ex")
            }
        }
        val productsJsonArray = purchasesJsonArray.toString().toByteArray(Charsets.UTF_8)
        val base64ProductsJsonArray = Base64.encode(productsJsonArray, Base64.DEFAULT)
        val encryptionKeyBytes = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray(
            Charsets.UTF_8,
        )
        val encodedPurchasesJsonArray = MRGS.encode(base64ProductsJsonArray, encryptionKeyBytes)
        MRGSFileManager.writeFile(encodedPurchasesJsonArray, fileName)
    }
}
