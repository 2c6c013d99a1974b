/*
 * Stands in for Xiaomi GetApps' install referrer library (see GetAppsReferrerClient): the referrer
 * details the store would give, read from its Bundle.
 */
package com.miui.referrer.api;

import android.os.Bundle;

public final class GetAppsReferrerDetails {
    private final Bundle details;

    public GetAppsReferrerDetails(Bundle details) {
        this.details = details;
    }

    public String getInstallReferrer() {
        return details.getString("install_referrer");
    }

    public String getInstallVersion() {
        return details.getString("install_version");
    }

    public long getReferrerClickTimestampSeconds() {
        return details.getLong("referrer_click_timestamp_seconds");
    }

    public long getReferrerClickTimestampServerSeconds() {
        return details.getLong("referrer_click_timestamp_server_seconds");
    }

    public long getInstallBeginTimestampSeconds() {
        return details.getLong("install_begin_timestamp_seconds");
    }

    public long getInstallBeginTimestampServerSeconds() {
        return details.getLong("install_begin_timestamp_server_seconds");
    }
}
