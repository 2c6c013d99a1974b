// Stand-in for Huawei HMS's OpenDevice (opendevice), whose ODID comes from HMS Core on the device:
// here the id is a random UUID made once per install and kept in SharedPreferences, given by an
// already completed task. Only the members the SDK calls.
package com.huawei.hms.opendevice;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.UUID;

public final class OpenDevice {

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        final Context appContext = context.getApplicationContext();
        return new OpenDeviceClient() {
            @Override
            public Task<OdidResult> getOdid() {
                SharedPreferences prefs = appContext.getSharedPreferences("stand_in_hms_odid", Context.MODE_PRIVATE);
                final String id;
                synchronized (OpenDevice.class) {
                    String kept = prefs.getString("id", null);
                    if (kept == null) {
                        kept = UUID.randomUUID().toString();
                        prefs.edit().putString("id", kept).commit();
                    }
                    id = kept;
                }
                return new Task<OdidResult>() {
                    @Override
                    public boolean isComplete() {
                        return true;
                    }

                    @Override
                    public boolean isSuccessful() {
                        return true;
                    }

                    @Override
                    public OdidResult getResult() {
                        return new OdidResult(id);
                    }

                    @Override
                    public Exception getException() {
                        return null;
                    }
                };
            }
        };
    }

    private OpenDevice() {
    }
}
