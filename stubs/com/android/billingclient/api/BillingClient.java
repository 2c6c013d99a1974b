// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which needs the
// Play Store app: it connects at once and answers unpaid, with an empty purchase history unless a
// test gave it records through setPurchaseHistory. Only the members the SDK calls.
package com.android.billingclient.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /**
     * The purchase history the stand-in answers, by product type.
     */
    private static final Map<String, List<PurchaseHistoryRecord>> history = new ConcurrentHashMap<>();

    private boolean connected;

    private BillingClient() {
    }

    /**
     * Stand-in only: the records that queryPurchaseHistoryAsync answers for this product type.
     */
    public static void setPurchaseHistory(@NonNull String productType, @NonNull List<PurchaseHistoryRecord> records) {
        history.put(productType, new ArrayList<>(records));
    }

    /**
     * The context is ignored here, while the library's build rejects a null context. build also
     * skips the library's check that enablePendingPurchases was called.
     */
    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    /**
     * Setup finishes on the caller's thread before startConnection returns.
     */
    public void startConnection(@NonNull BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * The listener runs at once on the calling thread. The library runs the query in the
     * background and answers later.
     */
    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params,
                                          @NonNull PurchaseHistoryResponseListener listener) {
        if (!connected) {
            listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "not connected"), null);
            return;
        }
        List<PurchaseHistoryRecord> records = history.get(params.getProductType());
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""),
                records != null ? new ArrayList<>(records) : Collections.emptyList());
    }

    public static final class Builder {
        @Nullable
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient();
        }
    }
}
