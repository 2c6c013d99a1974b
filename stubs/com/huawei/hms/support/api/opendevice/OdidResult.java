// Stand-in for Huawei HMS's OdidResult (opendevice): the ODID. Only the members the SDK calls.
package com.huawei.hms.support.api.opendevice;

public class OdidResult {
    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
