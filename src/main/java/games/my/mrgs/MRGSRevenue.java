/*
 * Abstract purchase record built through a nested builder: the required fields go to newBuilder,
 * and the optional title and description go to setters.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.RevenueImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase made by the game, sent to purchase analytics.
 */
public abstract class MRGSRevenue {

    /**
     * transactionId, productId and priceCurrency are required: build() throws IllegalArgumentException when one is empty.
     */
    @NonNull
    public static Builder newBuilder(@NonNull String transactionId, @NonNull String productId, float price,
                                     @NonNull String priceCurrency) {
        // Returns RevenueImpl's builder implementation.
        return new RevenueImpl.BuilderImpl(transactionId, productId, price, priceCurrency);
    }

    @NonNull
    public abstract String getTransactionId();

    @NonNull
    public abstract String getProductId();

    public abstract float getPrice();

    @NonNull
    public abstract String getPriceCurrency();

    /**
     * Declared non-null even though setTitle accepts null.
     */
    @NonNull
    public abstract String getTitle();

    @NonNull
    public abstract String getDescription();

    /**
     * Declares JSONException, so callers must handle a failed conversion.
     */
    @NonNull
    public abstract JSONObject toJson() throws JSONException;

    public interface Builder {
        @NonNull
        MRGSRevenue build();

        @NonNull
        Builder setTitle(@Nullable String title);

        @NonNull
        Builder setDescription(@Nullable String description);
    }
}
