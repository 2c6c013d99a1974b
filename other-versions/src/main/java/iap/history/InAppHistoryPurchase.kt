package iap.history

import com.android.billingclient.api.PurchaseHistoryRecord
import org.json.JSONObject

/**
 * A purchase history record together with its product type.
 */
class InAppHistoryPurchase {
    val record: PurchaseHistoryRecord
    val purchaseType: String

    internal constructor(record: PurchaseHistoryRecord, purchaseType: String) {
        this.record = record
        this.purchaseType = purchaseType
    }

    /**
     * Reads one entry written by SubsHistoryListener. A missing key or bad record JSON throws
     * JSONException, which initialize catches per entry.
     */
    internal constructor(historyPurchaseString: String) {
        val jsonObj = JSONObject(historyPurchaseString)
        purchaseType = jsonObj.getString("type")
        val orderData = jsonObj.getString("jsonOriginalPurchaseInfo")
        val signature = jsonObj.getString("purchaseSignature")
        this.record = PurchaseHistoryRecord(orderData, signature)
    }

    fun getProducts(): List<String> {
        return record.products
    }

    fun getSignature(): String {
        return record.signature
    }

    /**
     * Needs equal token, time and signature, plus the same products in any order. purchaseType is
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        val purchase = other as InAppHistoryPurchase

        return this.getProducts().toSet() == purchase.getProducts().toSet()
                && this.record.purchaseToken == purchase.record.purchaseToken
                && this.record.purchaseTime == purchase.record.purchaseTime
                && this.getSignature() == purchase.getSignature()
    }

    /**
     * The hash uses the set of products plus token, time and signature. purchaseType does not
     * affect it.
     */
    override fun hashCode(): Int {
        return listOf(getProducts().toSet())
            .plus(record.purchaseToken)
            .plus(record.purchaseTime)
            .plus(getSignature()).hashCode()
    }
}
