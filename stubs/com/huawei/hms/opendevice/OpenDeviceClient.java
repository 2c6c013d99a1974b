// Stand-in for Huawei HMS's OpenDeviceClient (opendevice): the client OpenDevice.getOpenDeviceClient
// gives. Only the members the SDK calls.
package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public interface OpenDeviceClient {
    Task<OdidResult> getOdid();
}
