/*
 * Maps the detected service type to an implementation: HUAWEI_SERVICES gives the Huawei map and
 * any other value the Google map, each built with MainApplication.mainContext.
 */
package com.zalrebex.project.huawei.map

import com.zalrebex.project.MainApplication

object MapFactory {
    fun getMapFactory(typePush: MapDistributeType): IMapKit {
        if (typePush == MapDistributeType.HUAWEI_SERVICES) {
            return MapHuaweiIImpl( MainApplication.mainContext )
        } else {
            return MapGoogleIImpl( MainApplication.mainContext )
        }
    }
}
