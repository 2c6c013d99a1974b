/*
 * A process-wide singleton that owns the billing wrapper. When the billing library's proxy
 * activity is seen, it fetches purchase history in the background and passes each newly seen
 * purchase to MetricsCenter, as long as the remote config is loaded and does not disable
 * auto-tracking. initializeBillingWrapper must run first; until then trackPurchasesIfAvailable
 * does nothing.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.content.Context
import androidx.annotation.NonNull
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.utils.MRGSThreadUtil

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class InAppPurchaseTracker private constructor() {

    private var billingClientWrapper: InAppGoogleBillingClientWrapper? = null

    companion object {
        private const val GOOGLE_BILLING_ACTIVITY_NAME = "com.android.billingclient.api.ProxyBillingActivity"

        private val TAG = InAppPurchaseTracker::class.simpleName

        @Volatile
        private var instance: InAppPurchaseTracker? = null

        @JvmStatic
        fun getInstance(): InAppPurchaseTracker {
            return instance ?: synchronized(this) {
                instance ?: InAppPurchaseTracker().also { instance = it }
            }
        }
    }

    @JvmName("initializeBillingWrapper")
    fun initializeBillingWrapper(context: Context) {
        // If the wrapper cannot be constructed, billingClientWrapper is not assigned and tracking
        // stays off.
        try {
            billingClientWrapper = InAppGoogleBillingClientWrapper()
            billingClientWrapper?.initialize(context)
            MRGSLog.d("InAppPurchaseTracker was initialized.")
        } catch (error: NoClassDefFoundError) {
            MRGSLog.d("Not found Google billing library: ${error.message}")
        }
    }

    @JvmName("trackPurchasesIfAvailable")
    fun trackPurchasesIfAvailable(@NonNull activity: Activity) {
        // The class name must match exactly, so only the billing library's own proxy activity
        // triggers a fetch.
        if (billingClientWrapper != null && GOOGLE_BILLING_ACTIVITY_NAME == activity.javaClass.name) {
            MRGSThreadUtil.invokeInBackground(::trackPurchases)
        }
    }

    private fun trackPurchases() {
        val latestRemoteConfig = MRGSRemoteConfig.getInstance().latestConfig
        // If no remote config has loaded yet, nothing is tracked.
        if (latestRemoteConfig != null && !latestRemoteConfig.isAutoTrackingDisabled) {
            billingClientWrapper?.getPurchaseHistory { historyPurchases ->
                historyPurchases.forEach { purchase ->
                    sendPurchaseRequest(purchase)
                    MRGSLog.d("$TAG sendPurchaseRequest item: ${purchase.getProductIds()}")
                }
            }
        }
    }

    private fun sendPurchaseRequest(purchase: InAppHistoryPurchase) {
        MetricsCenter.getInstance().addHistoryPurchaseEvent(purchase)
    }
}
