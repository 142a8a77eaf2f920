/*
 * Names the two push providers a device can be routed to.
 */
package com.zalrebex.project.push

enum class PushDistributeType {
    GOOGLE_SERVICES,
    HUAWEI_SERVICES,
}
