// Stand-in for Huawei AppGallery Connect config (com.huawei.agconnect:agconnect-core), not served
// by any registry here. There is no agconnect-services.json, so every key reads as missing.
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {
    public static AGConnectServicesConfig fromContext(Context context) { return new AGConnectServicesConfig(); }

    public String getString(String path) { return null; }
}
