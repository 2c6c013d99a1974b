// Stand-in for Google Play services' AppSetIdInfo (play-services-appset): the app set id. Only the
// members the SDK calls.
package com.google.android.gms.appset;

public final class AppSetIdInfo {
    private final String id;

    public AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
