// Stand-in for Google Play services' AppSetIdClient (play-services-appset): the client AppSet.getClient
// gives. Only the members the SDK calls.
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
