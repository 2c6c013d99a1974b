/*
 * Holds a fixed snapshot of one subscription purchase, which toMap flattens into the af_subscribe
 * parameters. It can be built in one of two ways: from a raw post map whose fields are read by
 * key, with missing entries becoming empty strings, or from a PaymentCheck.Product, whose values
 * are copied directly. Both factories reject bad input before construction. After that, every
 * field is final and is only read.
 */
package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SubscriptionEvent extends AppsFlyerEvent {

  private static final String J_BILLING = "billing";
  private static final String J_CURRENCY = "localeIdentifier";
  private static final String J_PRODUCT = "product";
  private static final String J_REVENUE = "price";
  private static final String J_REVENUE_WITH_DISCOUNT = "offerPrice";
  private static final String J_SUBSCRIPTION_ID = "productIdentifier";
  private static final String J_TRANSACTION_ID = "transactionId";
  private final String method;
  private final String transactionId;
  private final String subscriptionId;
  private final String currencyCode;
  private final boolean isNewSubscription;
  private final float revenue;

  @Deprecated
  @NonNull
  public static SubscriptionEvent newEvent(MRGSMap post, boolean isNewSubscription,
                                           boolean isTrial, boolean revenueIsZero)
      throws IllegalArgumentException {
    if (post == null || post.isEmpty()) {
      throw new IllegalArgumentException("post params cannot be null or empty");
    }
    return new SubscriptionEvent(post, isNewSubscription, isTrial, revenueIsZero);
  }

  private SubscriptionEvent(@NonNull MRGSMap map, boolean newSubscription,
                            boolean isTrial, boolean revenueIsZero) {
    method = MapUtils.get(map, J_BILLING, "");
    transactionId = MapUtils.get(map, J_TRANSACTION_ID, "");
    // A missing product map becomes an empty map, so the lookups below return their defaults
    // instead of failing.
    MRGSMap product = MapUtils.get(map, J_PRODUCT, new MRGSMap());
    subscriptionId = MapUtils.get(product, J_SUBSCRIPTION_ID, "");
    currencyCode = MapUtils.get(product, J_CURRENCY, "");
    isNewSubscription = newSubscription;
    // revenueIsZero takes precedence over isTrial, so the offer price is never read in that case.
    if (revenueIsZero) {
      revenue = 0.0f;
    } else {
      MRGSMap priceMap;
      if (isTrial) {
        // For a trial, the price is read from the nested offerPrice map inside product, not from
        // product itself.
        priceMap = MapUtils.get(product, J_REVENUE_WITH_DISCOUNT, new MRGSMap());
      } else {
        priceMap = product;
      }
      Object priceObject = MapUtils.get(priceMap, J_REVENUE, null);
      float result = 0f;
      // Integer, Float, Double and numeric String prices are accepted; for example "2.99" gives
      // 2.99f, while an absent price or any other type, such as a Long, leaves revenue at 0. A
      // non-numeric string throws NumberFormatException from the constructor.
      if (priceObject instanceof Integer) {
        result = ((Integer) priceObject).floatValue();
      } else if (priceObject instanceof Float) {
        result = (Float) priceObject;
      } else if (priceObject instanceof Double) {
        result = ((Double) priceObject).floatValue();
      } else if (priceObject instanceof String) {
        result = Float.parseFloat((String) priceObject);
      }
      revenue = result;
    }
  }

  private SubscriptionEvent(@NonNull String method, @NonNull String transactionId,
                            @NonNull PaymentCheck.Product product, boolean newSubscription,
                            boolean isTrial) {
    this.method = method;
    this.transactionId = transactionId;
    isNewSubscription = newSubscription;
    subscriptionId = product.getProductId();
    currencyCode = product.getCurrency();
    // Trial purchases report 0 revenue. Otherwise the product's price is narrowed to float.
    revenue = isTrial ? 0f : (float) product.getPrice();
  }

  @NonNull
  public static SubscriptionEvent newEvent(@NonNull final String method, @NonNull final String transactionId,
                                           @NonNull final PaymentCheck.Product product, final boolean newSubscription,
                                           final boolean isTrial) throws IllegalArgumentException {
    // Empty method or transactionId and a null product are rejected here, before construction.
    Preconditions.checkStringNotEmpty(method, "billingName cannot be null or empty.");
    Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
    Preconditions.checkNotNull(product, "product cannot be null.");
    return new SubscriptionEvent(method, transactionId, product, newSubscription, isTrial);
  }

  @NonNull
  public String getCurrencyCode() {
    return currencyCode;
  }

  @NonNull
  public String getMethod() {
    return method;
  }

  public float getRevenue() {
    return revenue;
  }

  @NonNull
  public String getSubscriptionId() {
    return subscriptionId;
  }

  @NonNull
  public String getTransactionId() {
    return transactionId;
  }

  public boolean isNewSubscription() {
    return isNewSubscription;
  }

  @Override
  @NonNull
  public Map<String, Object> toMap() {
    // The keys come out in sorted order because the map is a TreeMap. revenue is stored as a boxed
    // Float.
    Map<String, Object> map = new TreeMap<>();
    map.put("subscription_method", method);
    map.put("af_subscription_id", subscriptionId);
    map.put("new_subscription", isNewSubscription);
    map.put("af_currency", currencyCode);
    map.put("af_revenue", revenue);
    map.put("af_order_id", transactionId);
    return map;
  }

  @Override
  @NonNull
  public String toString() {
    return "SubscriptionEvent{" +
        "method='" + method + '\'' +
        ", subscriptionId='" + subscriptionId + '\'' +
        ", transactionId='" + transactionId + '\'' +
        ", currencyCode='" + currencyCode + '\'' +
        ", revenue=" + revenue +
        ", isNewSubscription=" + isNewSubscription +
        '}';
  }
}
