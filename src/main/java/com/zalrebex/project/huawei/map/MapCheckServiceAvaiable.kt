/*
 * Decides which mobile services back the map by asking each library whether its services are
 * usable on the device.
 */
package com.zalrebex.project.huawei.map

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability

class MapCheckServiceAvaiable {
    companion object {
        /**
         * Google Play services win whenever they report SUCCESS. Huawei Mobile Services are chosen
         * only when Google is unavailable and HMS reports SUCCESS. If neither is available, the
         * result falls back to GOOGLE_SERVICES.
         */
        fun getAvailableService(context: Context): MapDistributeType {
            val typePush: MapDistributeType
            val googleApkAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            if (googleApkAvailable == ConnectionResult.SUCCESS) {
                typePush = MapDistributeType.GOOGLE_SERVICES
            } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS) {
                typePush = MapDistributeType.HUAWEI_SERVICES
            } else {
                typePush = MapDistributeType.GOOGLE_SERVICES
            }
            return typePush
        }
    }
}
