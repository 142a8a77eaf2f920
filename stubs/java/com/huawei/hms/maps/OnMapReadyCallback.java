// Stand-in for Huawei HMS Map Kit (com.huawei.hms:maps), not served by any registry here.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
