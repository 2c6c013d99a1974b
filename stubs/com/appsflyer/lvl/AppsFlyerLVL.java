/*
 * Stands in for AppsFlyer's licence-verification add-on (com.appsflyer.lvl), which is not served
 * here and which the AppsFlyer SDK calls when it starts. It asks Google Play's licensing service,
 * which can't be had: like any licence-server stand-in it always refuses.
 */
package com.appsflyer.lvl;

import android.content.Context;

public final class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    private AppsFlyerLVL() {
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("The licensing service is not available"));
    }
}
