/*
 * Declares one no-argument callback, onCameraIdle, with no return value.
 */
package com.zalrebex.project.huawei.map

interface ZOnCameraIdleListener {
    fun onCameraIdle()
}
