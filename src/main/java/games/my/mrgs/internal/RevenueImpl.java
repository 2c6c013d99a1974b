/*
 * Immutable in-app purchase record for analytics, created only through BuilderImpl. build() checks
 * that transaction id, product id and currency are non-empty, then the private constructor copies
 * the builder's fields. Title and description are optional: their getters and toJson give "" for
 * null, while toString prints the raw fields. toJson writes six keys, with the product id under
 * "productId".
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSRevenue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Информация о в-в покупке для аналитики покупок.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RevenueImpl extends MRGSRevenue {

    // region JSON properties keys
    private static final String J_TRANSACTION_ID = "transactionId";
    /**
     * The product identifier is serialized under the key "productId".
     */
    private static final String J_SKU = "productId";
    private static final String J_PRICE = "price";
    private static final String J_PRICE_CURRENCY = "currency";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    // endregion

    @NonNull
    private final String transactionId;

    @NonNull
    private final String productId;

    private final float price;

    @NonNull
    private final String priceCurrency;

    @Nullable
    private final String title;

    @Nullable
    private final String description;

    /**
     * Only reachable from BuilderImpl.build, so the three required strings have passed the
     * emptiness checks.
     */
    private RevenueImpl(@NonNull BuilderImpl builder) {
        this.transactionId = builder.transactionId;
        this.productId = builder.productId;
        this.price = builder.price;
        this.priceCurrency = builder.priceCurrency;
        this.title = builder.title;
        this.description = builder.description;
    }

    @Override
    public @NonNull String getTransactionId() {
        return transactionId;
    }

    @Override
    public @NonNull String getProductId() {
        return productId;
    }

    @Override
    public float getPrice() {
        return price;
    }

    @Override
    public @NonNull String getPriceCurrency() {
        return priceCurrency;
    }

    @Override
    public @NonNull String getTitle() {
        // Null is mapped to "", so toJson always writes a string for title.
        return title == null ? "" : title;
    }

    @Override
    public @NonNull String getDescription() {
        return description == null ? "" : description;
    }

    @Override
    public @NonNull JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(J_TRANSACTION_ID, transactionId);
        json.put(J_SKU, productId);
        // The float is widened to double by JSONObject, so the JSON number can show float rounding
        // digits.
        json.put(J_PRICE, price);
        json.put(J_PRICE_CURRENCY, priceCurrency);
        json.put(J_TITLE, getTitle());
        json.put(J_DESCRIPTION, getDescription());
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MRGSRevenue{");
        builder.append("transactionId='").append(transactionId).append('\'');
        builder.append(", productId='").append(productId).append('\'');
        builder.append(", price='").append(price).append('\'');
        builder.append(", priceCurrency='").append(priceCurrency).append('\'');
        // Uses the raw field, so a missing title prints as 'null' here, unlike getTitle().
        builder.append(", title='").append(title).append('\'');
        builder.append(", description='").append(description).append('\'');
        builder.append('}');
        return builder.toString();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final class BuilderImpl implements MRGSRevenue.Builder {

        private final String transactionId;
        private final String productId;
        private final float price;
        private final String priceCurrency;
        private String title;
        private String description;

        /**
         * Nulls are not checked here; a null required string throws NullPointerException at the
         * isEmpty call in build().
         */
        public BuilderImpl(@NonNull String transactionId, @NonNull String productId, float price, @NonNull String priceCurrency) {
            this.transactionId = transactionId;
            this.productId = productId;
            this.price = price;
            this.priceCurrency = priceCurrency;
        }

        @Override
        public @NonNull MRGSRevenue build() {
            // Each later check overwrites the message, so only the last failing field is reported.
            // Example: with transactionId and priceCurrency both empty, the exception names
            // priceCurrency.
            String errorString = null;
            if (transactionId.isEmpty()) {
                errorString = "transactionId is empty,this parameter is required";
            }

            if (productId.isEmpty()) {
                errorString = "productId is empty,this parameter is required";
            }

            if (priceCurrency.isEmpty()) {
                errorString = "priceCurrency is empty,this parameter is required";
            }

            if (errorString != null) {
                // No object is created when a required field is empty.
                throw new IllegalArgumentException(errorString);
            }

            return new RevenueImpl(this);
        }

        @Override
        public @NonNull MRGSRevenue.Builder setTitle(@Nullable String title) {
            // Null is accepted and later read back as "".
            this.title = title;
            return this;
        }

        @Override
        public @NonNull MRGSRevenue.Builder setDescription(@Nullable String description) {
            this.description = description;
            return this;
        }

    }

}
