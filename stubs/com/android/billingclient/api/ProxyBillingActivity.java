// Stand-in for Google Play Billing's ProxyBillingActivity (see BillingClient.java): the activity the
// billing library shows during a purchase flow; the SDK only checks its class name.
package com.android.billingclient.api;

import android.app.Activity;

public final class ProxyBillingActivity extends Activity {
}
