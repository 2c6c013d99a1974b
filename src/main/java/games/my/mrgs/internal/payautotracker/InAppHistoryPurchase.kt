/*
 * Holds one purchase-history record with its product type, defines when two records count as the
 * same purchase, and converts to and from the JSON object kept in the saved history file. The
 * string constructor reads exactly the keys that toJson writes.
 */
package games.my.mrgs.internal.payautotracker

import com.android.billingclient.api.PurchaseHistoryRecord
import org.json.JSONObject

internal class InAppHistoryPurchase {
    private val record: PurchaseHistoryRecord
    private val type: String

    constructor(
        record: PurchaseHistoryRecord,
        type: String,
    ) {
        this.record = record
        this.type = type
    }

    /**
     * Throws JSONException when a key is missing or the stored original JSON cannot be parsed into
     * a PurchaseHistoryRecord; restore skips such entries.
     */
    constructor(historyPurchaseString: String) {
        val jsonPurchase = JSONObject(historyPurchaseString)
        type = jsonPurchase.getString(PURCHASE_TYPE)
        record = PurchaseHistoryRecord(jsonPurchase.getString(PURCHASE_RECORD_ORIGINAL), jsonPurchase.getString(PURCHASE_SIGNATURE))
    }

    /**
     * Uses the set of product ids, token, time and signature; the product type takes no part in
     * identity.
     */
    override fun hashCode(): Int {
        return (listOf(getProductIds().toSet()) + getPurchaseToken() + getPurchaseTime() + getSignature()).hashCode()
    }

    /**
     * Product-id lists are compared as sets, so [a, b] equals [b, a]; hashCode hashes the same
     * set, which keeps the two methods consistent for set membership.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as InAppHistoryPurchase
        return getProductIds().toSet() == other.getProductIds().toSet() &&
            getPurchaseToken() == other.getPurchaseToken() &&
            getPurchaseTime() == other.getPurchaseTime() &&
            getSignature() == other.getSignature()
    }

    fun getDeveloperPayload(): String = record.developerPayload

    fun getOriginalJson(): String = record.originalJson

    fun getProductIds(): List<String> = record.products

    fun getPurchaseTime(): Long = record.purchaseTime

    fun getPurchaseToken(): String = record.purchaseToken

    fun getPurchaseType(): String = type

    fun getSignature(): String = record.signature

    /**
     * Only the original JSON, signature and type are stored, because every other getter reads from
     * the record rebuilt from them.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put(PURCHASE_RECORD_ORIGINAL, getOriginalJson())
            put(PURCHASE_SIGNATURE, getSignature())
            put(PURCHASE_TYPE, type)
        }
    }

    /**
     * Renaming these keys makes previously saved files unreadable.
     */
    companion object {
        private const val PURCHASE_TYPE = "type"
        private const val PURCHASE_RECORD_ORIGINAL = "jsonOriginalPurchaseInfo"
        private const val PURCHASE_SIGNATURE = "purchaseSignature"
    }
}
