/*
 * Stands in for Xiaomi GetApps' install referrer library (see GetAppsReferrerClient).
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
