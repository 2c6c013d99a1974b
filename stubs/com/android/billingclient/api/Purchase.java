// Stand-in for Google Play Billing's Purchase (see BillingClient.java); the SDK only names the type.
package com.android.billingclient.api;

public final class Purchase {
    private Purchase() {
    }
}
