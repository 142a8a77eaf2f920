/*
 * Chooses the push provider for the device by checking Google Play services first and Huawei
 * Mobile Services second, so Google wins when both are present.
 */
package com.zalrebex.project.push

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability

class PushCheckServiceAvaiable {
    companion object {
        fun getAvailableService(context: Context): PushDistributeType {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                return PushDistributeType.GOOGLE_SERVICES
            } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0) {
                return PushDistributeType.HUAWEI_SERVICES
            } else {
                // Neither check passed, yet Google is still returned, so callers always get a
                // non-null type.
                return PushDistributeType.GOOGLE_SERVICES
            }
        }
    }
}
