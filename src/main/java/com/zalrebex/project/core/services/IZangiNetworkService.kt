package com.zalrebex.project.core.services

/**
 * The device's network: its type, whether it is online, and its local address.
 */
interface IZangiNetworkService : IBaseService {

    val activeNetworkType: Int

    val isOnline: Boolean

    fun getLastIpAddress(): String?

    fun getLocalIP(getIPv6: Boolean): String?
}
