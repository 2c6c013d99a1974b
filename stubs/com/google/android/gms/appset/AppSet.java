// Stand-in for Google Play services' AppSet (play-services-appset), whose app set id comes from the
// Play services app on the device: here the id is a random UUID made once per install and kept in
// SharedPreferences. Only the members the SDK calls.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {

    public static AppSetIdClient getClient(Context context) {
        final Context appContext = context.getApplicationContext();
        return new AppSetIdClient() {
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                SharedPreferences prefs = appContext.getSharedPreferences("stand_in_gms_app_set_id", Context.MODE_PRIVATE);
                synchronized (AppSet.class) {
                    String id = prefs.getString("id", null);
                    if (id == null) {
                        id = UUID.randomUUID().toString();
                        prefs.edit().putString("id", id).commit();
                    }
                    // The task is already complete when it is returned. The library's task
                    // completes later, after Play services answers.
                    return Tasks.forResult(new AppSetIdInfo(id));
                }
            }
        };
    }

    private AppSet() {
    }
}
