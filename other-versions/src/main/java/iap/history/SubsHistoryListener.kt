/*
 * Finishes the history chain with the subscription query result, then saves the tracker's whole
 * set and calls the callback. An OK answer merges its records through addRecords, and any answer
 * leads to the save. The file holds a JSON array of objects with the three keys that
 * InAppHistoryPurchase's string constructor reads, Base64-encoded and then encrypted, the reverse
 * of the restore in initialize.
 */
package iap.history

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import crypto.DataCipher
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import util.FileHelper

internal class SubsHistoryListener(
    val tracker: InAppPurchaseTracker,
    val resultSet: MutableSet<InAppHistoryPurchase>,
    val callback: (MutableSet<InAppHistoryPurchase>) -> Unit,
) : PurchaseHistoryResponseListener {

    override fun onPurchaseHistoryResponse(result: BillingResult, list: MutableList<PurchaseHistoryRecord>?) {
        // After a failed answer the save and callback still run, with whatever the one-time step
        // added.
        if (result.responseCode == BillingResponseCode.OK) {
            InAppPurchaseTracker.addRecords(tracker, ProductType.SUBS, list, resultSet)
        }

        storeHistoryPurchases(tracker, resultSet, callback)
    }

    companion object {
        private fun storeHistoryPurchases(
            tracker: InAppPurchaseTracker,
            resultSet: MutableSet<InAppHistoryPurchase>,
            callback: (MutableSet<InAppHistoryPurchase>) -> Unit,
        ) {
            val filePath = FileHelper.storageDirectory() + "savedHistoryPurchases.dat"
            val historyArray = JSONArray()

            // This writes tracker.historyPurchases, not resultSet, so restored entries stay and
            // entries removed by addRecords drop out of the file; an empty set writes "[]", which
            // the restore treats as no saved items.
            tracker.historyPurchases.forEach {
                try {
                    val jsonObj = JSONObject().apply {
                        put("jsonOriginalPurchaseInfo", it.record.originalJson)
                        put("purchaseSignature", it.getSignature())
                        put("type", it.purchaseType)
                    }
                    historyArray.put(jsonObj)
                } catch (e: JSONException) {
                    MRGSLog.d("InAppPurchaseTracker can't save purchase $it:\n $e")
                }
            }

            var enc = historyArray.toString().toByteArray()
            enc = android.util.Base64.encode(enc, android.util.Base64.DEFAULT)
            val key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray()
            enc = DataCipher.encrypt(enc, key)

            FileHelper.writeFile(filePath, enc)
            // The callback runs after the write and gets only records new to the tracker.
            callback(resultSet)
        }
    }
}
