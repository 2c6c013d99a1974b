/*
 * Turns purchase, subscription, trial and session data into AppsFlyer calls through one
 * AppsFlyerTracker that lives as long as this object. init configures that tracker and must
 * succeed before start can attach an activity. Each store-specific track method pulls product id,
 * price, currency and transaction id out of its own map or JSON shape, normalises the price to a
 * revenue figure, and hands the result to the tracker's logPurchase. Subscription and trial events
 * skip the tracker's purchase path and go straight to AppsFlyerLib, using the tracker's context.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AnalyticsImpl extends MRGSAnalytics {
  private static final String TAG = "MRGSAnalytics";

  private final AppsFlyerTracker appsFlyer = new AppsFlyerTracker();

  /**
   * Reads orderId from the purchase JSON; a parse failure, a null map or a non-string value all
   * yield an empty string instead of an exception.
   */
  @NonNull
  private String getGoogleOrderId(String inAppData) {
    try {
      MRGSMap map = MRGSJson.mapWithString(inAppData);
      if (map != null) {
        return (String) map.get("orderId", "");
      }
    } catch (Exception ignored) {
    }
    return "";
  }
  
  @NonNull
  private String getTransactionId(@NonNull MRGSMap param) {
    try {
      return (String) param.get("transaction_id", "");
    } catch (Exception ignored) {
      return "";
    }
  }

  @Override
  @NonNull
  public MRGSAppsFlyer getAppsFlyer() {
    return appsFlyer;
  }

  public boolean init(@NonNull Context context, @NonNull MRGServiceParams serviceParams,
                      @Nullable MRGSAppsFlyerParams afParams) {
    // A missing params object is reported to the integration check and the log, and the tracker is
    // left uninitialised.
    if (afParams == null) {
      MRGSIntegrationCheck.getInstance().addProblems(TAG, "AppsFlyerParams is null");
      MRGSLog.error(TAG + " initialisation failed, cause: AppsFlyerParams is null");
      return false;
    }

    boolean isHuawei = serviceParams.getPlatform() == MRGSPlatform.HUAWEI;
    // The platform flag is set before initialize so the tracker already sees it while
    // initialising.
    appsFlyer.isHuawei = isHuawei;
    try {
      appsFlyer.initialize(context, afParams, serviceParams.isUserAnonymizationEnabled());
      return true;
    } catch (RuntimeException e) {
      MRGSIntegrationCheck.getInstance().addProblems(TAG, "init error: " + e);
      MRGSLog.error(TAG + " init error", e);
      return false;
    }
  }

  @Override
  public void sendEvent(@NonNull String name, Map<String, Object> values) {
    appsFlyer.sendEvent(name, values);
  }

  public void start(@NonNull Activity activity) {
    // Starts at most once: after the tracker holds an activity, later calls do nothing.
    if (appsFlyer.isReady()) {
      if (appsFlyer.activity == null) {
        appsFlyer.start(activity);
      }
    }
  }
  
  public void trackAmazonPurchase(@NonNull MRGSMap param) {
    Object productId = param.get("productIdentifier");
    Object price = param.get("price_amount");
    Object currency = param.get("price_currency_code");
    Object pType = param.get("type");
    // quantity must be an Integer or absent, defaulting to 1; any other type fails the cast.
    int quantity = (Integer) param.get("quantity", 1);
    if (productId != null && price != null && pType != null) {
      String subscriptionId = productId.toString();
      String transactionId = getTransactionId(param);
      // The price is taken as a plain amount, not micros, and a non-numeric value throws
      // NumberFormatException to the caller.
      double revenue = Double.parseDouble(price.toString());
      String currencyCode = currency == null ? null : currency.toString();
      // A missing or empty currency falls back to "USD", so unlike the other paths currency is not
      // required.
      if (!MRGSStringUtils.isNotEmpty(currencyCode)) {
        currencyCode = "USD";
      }
      appsFlyer.logPurchase(subscriptionId, transactionId, currencyCode, quantity, revenue);
    }
  }

  public void trackHuaweiPurchase(@NonNull MRGSMap param, boolean isTrial) {
    Object productId = param.get("productId");
    Object price = param.get("price_amount_micros");
    Object currency = param.get("price_currency_code");
    Object pType = param.get("type");
    Object discountPrice = param.get("discount_price");
    int quantity = (Integer) param.get("quantity", 1);
    if (productId != null && price != null && currency != null && pType != null) {
      String subscriptionId = productId.toString();
      String transactionId = getTransactionId(param);
      // Micros are scaled to units, for example 4990000 becomes 4.99.
      double revenue = Double.valueOf(price.toString()) * 0.000001d;
      double revenueWithDiscount = discountPrice != null ? Double.valueOf(discountPrice.toString()) : 0.0d;
      String currencyCode = currency.toString();
      // Trial wins over discount: with isTrial true the revenue is 0 even if discount_price is
      // set; otherwise a nonzero discount_price, used unscaled, replaces the converted price, so a
      // discount_price of 3.99 logs 3.99 instead of 4.99.
      if (isTrial) {
        revenue = 0.0d;
      } else if (revenueWithDiscount != 0.0d) {
        revenue = revenueWithDiscount;
      }
      appsFlyer.logPurchase(subscriptionId, transactionId, currencyCode, quantity, revenue);
    }
  }

  public void trackPurchase(String skuDetails, String inAppData, int quantity, double revenueWithDiscount, boolean isTrial) {
    // Null means the details could not be parsed, and nothing is logged.
    MRGSMap skuDetailsMap = MRGSJson.mapWithString(skuDetails);
    if (skuDetailsMap == null) {
      return;
    }
    Object productId = skuDetailsMap.get("productId");
    Object price = skuDetailsMap.get("price_amount_micros");
    Object currency = skuDetailsMap.get("price_currency_code");
    Object pType = skuDetailsMap.get("type");
    if (productId != null && price != null && currency != null && pType != null) {
      String subscriptionId = productId.toString();
      // The order id comes from the separate in-app purchase JSON, not from the product details.
      String transactionId = getGoogleOrderId(inAppData);
      double revenue = Double.valueOf(price.toString()) * 0.000001d;
      String currencyCode = currency.toString();
      if (isTrial) {
        revenue = 0.0d;
      } else if (revenueWithDiscount != 0.0d) {
        revenue = revenueWithDiscount;
      }
      appsFlyer.logPurchase(subscriptionId, transactionId, currencyCode, quantity, revenue);
    }
  }

  public void trackPurchase(String productId, String transactionId, String currencyCode, int quantity, double revenue) {
    // Revenue is passed through unchanged, with no micros conversion or trial handling.
    if (productId != null && transactionId != null && currencyCode != null) {
      appsFlyer.logPurchase(productId, transactionId, currencyCode, quantity, revenue);
    }
  }

  /**
   * Uses the same fields, micros conversion and trial-over-discount rule as trackHuaweiPurchase.
   */
  public void trackSamsungPurchase(@NonNull MRGSMap param, boolean isTrial) {
    Object productId = param.get("productId");
    Object price = param.get("price_amount_micros");
    Object currency = param.get("price_currency_code");
    Object pType = param.get("type");
    Object discountPrice = param.get("discount_price");
    int quantity = (Integer) param.get("quantity", 1);
    if (productId != null && price != null && currency != null && pType != null) {
      String subscriptionId = productId.toString();
      String transactionId = getTransactionId(param);
      double revenue = Double.valueOf(price.toString()) * 0.000001d;
      double revenueWithDiscount = discountPrice != null ? Double.valueOf(discountPrice.toString()) : 0.0d;
      String currencyCode = currency.toString();
      if (isTrial) {
        revenue = 0.0d;
      } else if (revenueWithDiscount != 0.0d) {
        revenue = revenueWithDiscount;
      }
      appsFlyer.logPurchase(subscriptionId, transactionId, currencyCode, quantity, revenue);
    }
  }

  public void trackSubscription(@NonNull SubscriptionEvent event) {
    AppsFlyerLib.getInstance().logEvent(appsFlyer.context, "af_subscribe", event.toMap());
    appsFlyer.log("sendSubscription  " + event);
  }

  public void trackTotalSession() {
  	// The tracker's session call is posted to the UI thread rather than run on the caller's
  	// thread.
  	MRGSThreadUtil.runOnUiThread(appsFlyer::sendTotalSession);
  }

  public void trackTrial(@NonNull TrialEvent event) {
    // Logged under af_start_trial, with the parameters taken from TrialEvent.toMap.
    AppsFlyerLib.getInstance().logEvent(appsFlyer.context, "af_start_trial", event.toMap());
    appsFlyer.log("sendTrial  " + event);
  }

}
