package com.zalrebex.project.huawei.map

/**
 * The map service that the device offers.
 */
enum class MapDistributeType {
    GOOGLE_SERVICES, HUAWEI_SERVICES
}
