package com.zalrebex.project.interfaces

import com.zalrebex.project.enums.PointEnum

/** The incoming call screen: the target the circle was dropped on, and the screen width. */
interface IHeartBeatCallback {
    fun callback(point: PointEnum?)
    fun getDeviceWith(): Int
}
