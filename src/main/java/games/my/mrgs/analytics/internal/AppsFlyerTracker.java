/*
 * Wraps the AppsFlyerLib singleton: initialize configures the library with the dev key and marks
 * the tracker ready, start passes it the Activity, and all events, including the purchase and
 * total-session maps built here, go through sendEvent. The ready flag and the stored application
 * context are shared by those paths, so nothing is sent and no install id is given before
 * initialize.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the SDK's events and purchases to the AppsFlyer SDK. Nothing is sent before initialize.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AppsFlyerTracker extends MRGSAppsFlyer {
  private static final String TAG = "MRGSAppsFlyer";
  private static final String TOTAL_SESSION_EVENT = "mrgs_total_session";

  /**
   * Read once, inside initialize, so it must be set before that call to take effect.
   */
  volatile boolean isHuawei;
  @Nullable
  volatile Activity activity;
  @Nullable
  volatile Context context;
  /**
   * Volatile and written last in initialize, after context, so a thread that sees true also sees
   * the stored context used by sendEvent and getAppsFlyerId.
   */
  private volatile boolean ready;

  /**
   * Throws IllegalArgumentException when the dev key is empty.
   */
  void initialize(@NonNull Context context, @NonNull MRGSAppsFlyerParams params, boolean anonymize) {
    Preconditions.checkStringNotEmpty(params.getDevKey(), "AppsFlyer devKey cannot be null or empty.");
    // Keeps the application context rather than an Activity; falls back to the given context when
    // getApplicationContext returns null.
    Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
    // Huawei devices have no Google advertising id; AppsFlyer then identifies them by OAID.
    appsFlyerLib.setCollectOaid(isHuawei);
    appsFlyerLib.anonymizeUser(anonymize);
    // The null second argument means no conversion listener is registered.
    appsFlyerLib.init(params.getDevKey(), null, appContext);
    this.context = appContext;
    ready = true;
    log("initialized, huawei: " + isHuawei + ", anonymized: " + anonymize);
  }

  boolean isReady() {
    return ready;
  }

  void start(@NonNull Activity activity) {
    this.activity = activity;
    AppsFlyerLib.getInstance().start(activity);
    log("started with " + activity.getClass().getSimpleName());
  }

  @Override
  public void sendEvent(@NonNull String name, @Nullable Map<String, Object> values) {
    // Events sent before initialize are dropped, not queued; only a log line remains.
    if (!ready) {
      log("sendEvent " + name + " skipped: AppsFlyer is not initialized");
      return;
    }
    AppsFlyerLib.getInstance().logEvent(context, name, values);
    log("sendEvent " + name + " " + values);
  }

  @Nullable
  @Override
  public String getAppsFlyerId() {
    return ready ? AppsFlyerLib.getInstance().getAppsFlyerUID(context) : null;
  }

  /**
   * Logs AppsFlyer's purchase event; revenue is in currency units.
   */
  void logPurchase(@NonNull String productId, @NonNull String transactionId, @NonNull String currencyCode,
                   int quantity, double revenue) {
    // A purchase of one item at 4.99 becomes a map with quantity 1 and revenue 4.99 under
    // AppsFlyer's parameter names; sendEvent drops it before initialize.
    Map<String, Object> values = new HashMap<>();
    values.put(AFInAppEventParameterName.CONTENT_ID, productId);
    values.put(AFInAppEventParameterName.ORDER_ID, transactionId);
    values.put(AFInAppEventParameterName.CURRENCY, currencyCode);
    values.put(AFInAppEventParameterName.QUANTITY, quantity);
    values.put(AFInAppEventParameterName.REVENUE, revenue);
    sendEvent(AFInAppEventType.PURCHASE, values);
  }

  /**
   * Sends the app's total session time in seconds.
   */
  void sendTotalSession() {
    Map<String, Object> values = new HashMap<>();
    values.put("total_session_time", ((MRGSApplicationImpl) MRGSApplication.getInstance()).getTotalSessionTime());
    sendEvent(TOTAL_SESSION_EVENT, values);
  }

  void log(@NonNull String message) {
    MRGSLog.d(TAG + " " + message);
  }
}
