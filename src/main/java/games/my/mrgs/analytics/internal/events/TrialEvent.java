/*
 * Holds a fixed snapshot of one trial start, which toMap flattens into the af_start_trial
 * parameters. Revenue is always 0 and no price is ever read. Like SubscriptionEvent, it can be
 * built from a raw post map, where missing keys become empty strings, or from a
 * PaymentCheck.Product after the factory's argument checks.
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
public class TrialEvent extends AppsFlyerEvent {

  private static final String J_BILLING = "billing";
  private static final String J_CURRENCY = "localeIdentifier";
  private static final String J_PRODUCT = "product";
  private static final String J_SUBSCRIPTION_ID = "productIdentifier";
  private static final String J_TRANSACTION_ID = "transactionId";
  private final String method;
  private final float revenue;
  private final String transactionId;
  private final String subscriptionId;
  private final String currencyCode;

  @Deprecated
  @NonNull
  public static TrialEvent newEvent(MRGSMap post) throws IllegalArgumentException {
    if (post == null || post.isEmpty()) {
      throw new IllegalArgumentException("post params cannot be null or empty");
    }
    return new TrialEvent(post);
  }

  @Deprecated
  private TrialEvent(@NonNull MRGSMap map) {
    // Trials carry no revenue, so the map's price fields are ignored.
    revenue = 0.0f;
    method = MapUtils.get(map, J_BILLING, "");
    transactionId = MapUtils.get(map, J_TRANSACTION_ID, "");
    MRGSMap product = MapUtils.get(map, J_PRODUCT, new MRGSMap());
    subscriptionId = MapUtils.get(product, J_SUBSCRIPTION_ID, "");
    currencyCode = MapUtils.get(product, J_CURRENCY, "");
  }

  private TrialEvent(@NonNull String method, @NonNull String transactionId, @NonNull PaymentCheck.Product product) {
    revenue = 0.0f;
    this.method = method;
    this.transactionId = transactionId;
    subscriptionId = product.getProductId();
    currencyCode = product.getCurrency();
  }

  @NonNull
  public static TrialEvent newEvent(@NonNull final String method, @NonNull final String transactionId,
                                    @NonNull final PaymentCheck.Product product) throws IllegalArgumentException {
    Preconditions.checkStringNotEmpty(method, "billingName cannot be null or empty.");
    Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
    Preconditions.checkNotNull(product, "product cannot be null.");
    return new TrialEvent(method, transactionId, product);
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
    // Returns the constant directly; both constructors set the field to the same value.
    return 0.0f;
  }

  @NonNull
  public String getSubscriptionId() {
    return subscriptionId;
  }

  @NonNull
  public String getTransactionId() {
    return transactionId;
  }

  @Override
  @NonNull
  public Map<String, Object> toMap() {
    Map<String, Object> map = new TreeMap<>();
    map.put("trial_method", method);
    // The transaction id is sent twice, under trial_method_identifier and under af_order_id.
    map.put("trial_method_identifier", transactionId);
    map.put("af_subscription_id", subscriptionId);
    map.put("af_currency", currencyCode);
    map.put("af_revenue", revenue);
    map.put("af_order_id", transactionId);
    return map;
  }

  @Override
  @NonNull
  public String toString() {
    return "TrialEvent{" +
        "method='" + method + '\'' +
        ", subscriptionId='" + subscriptionId + '\'' +
        ", transactionId='" + transactionId + '\'' +
        ", currencyCode='" + currencyCode + '\'' +
        ", revenue=" + revenue +
        '}';
  }
}
