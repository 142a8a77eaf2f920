// Stand-in for Huawei HMS Core (base: com.huawei.hms:base), not served by any registry here. HMS is never available.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() { return INSTANCE; }

    /** 0 would mean available; 1 (SERVICE_MISSING) is always answered. */
    public int isHuaweiMobileServicesAvailable(Context context) { return 1; }
}
