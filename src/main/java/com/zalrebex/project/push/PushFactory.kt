/*
 * Maps a provider type to its push implementation built on the application's main context; every
 * non-Huawei type gets the Google one.
 */
package com.zalrebex.project.push

import com.zalrebex.project.MainApplication

object PushFactory {
    fun getPushFactory(typePush: PushDistributeType): IPushKit {
        if (typePush == PushDistributeType.HUAWEI_SERVICES) {
            return HuaweiIPushBaseImplImpl(MainApplication.mainContext)
        } else {
            return PushGoogleIImpl(MainApplication.mainContext)
        }
    }
}
