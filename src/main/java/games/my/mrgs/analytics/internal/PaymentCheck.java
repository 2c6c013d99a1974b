/*
 * Namespace for Product, the immutable id, currency and price that a checked payment hands to the
 * analytics events.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * What a checked payment tells the analytics events about the bought product.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class PaymentCheck {

  /**
   * Private so the outer class is never instantiated; only its nested type is used.
   */
  private PaymentCheck() {
  }

  public static final class Product {
    @NonNull
    private final String productId;
    @NonNull
    private final String currency;
    /**
     * A double, so a price such as 4.99 may not be exact in binary; it is stored as given.
     */
    private final double price;

    /**
     * @param price in currency units, such as 4.99
     */
    public Product(@NonNull String productId, @NonNull String currency, double price) {
      this.productId = productId;
      this.currency = currency;
      this.price = price;
    }

    @NonNull
    public String getProductId() {
      return productId;
    }

    @NonNull
    public String getCurrency() {
      return currency;
    }

    public double getPrice() {
      return price;
    }
  }
}
