// Stand-in for Huawei HMS Map Kit (com.huawei.hms:maps), not served by any registry here.
package com.huawei.hms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
