/*
 * Handles the answer to a one-time-product history query, merging OK results through
 * InAppPurchaseTracker.addRecords, then hands the same tracker, result set and callback to a
 * SubsHistoryListener for the subscription query that ends the chain.
 */
package iap.history

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams

internal class InAppHistoryListener(
    val tracker: InAppPurchaseTracker,
    val resultSet: MutableSet<InAppHistoryPurchase>,
    val callback: (MutableSet<InAppHistoryPurchase>) -> Unit,
) : PurchaseHistoryResponseListener {

    override fun onPurchaseHistoryResponse(result: BillingResult, list: MutableList<PurchaseHistoryRecord>?) {
        if (result.responseCode == BillingResponseCode.OK) {
            InAppPurchaseTracker.addRecords(tracker, ProductType.INAPP, list, resultSet)
        }

        // This runs after failed answers too; a null billing client sends no query, so the
        // callback is never reached.
        val listener = SubsHistoryListener(tracker, resultSet, callback)
        val params = QueryPurchaseHistoryParams.newBuilder().setProductType(ProductType.SUBS).build()
        this.tracker.billingClient?.queryPurchaseHistoryAsync(params, listener)
    }
}
