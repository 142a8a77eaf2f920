/*
 * Declares one no-argument method, setOnCameraMoveListener, with no return value.
 */
package com.zalrebex.project.huawei.map

interface ZOnMapCameraMoveListener {
    fun setOnCameraMoveListener()
}
