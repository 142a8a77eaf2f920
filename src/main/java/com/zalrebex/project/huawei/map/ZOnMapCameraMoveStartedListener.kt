/*
 * No-argument callback that ZMap.setOnCameraMoveStartedListener passes on to the map kit.
 */
package com.zalrebex.project.huawei.map

interface ZOnMapCameraMoveStartedListener {
    fun setOnCameraMoveStartedListener()
}
