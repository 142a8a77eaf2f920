/*
 * Declares one no-argument method, setOnCameraMoveCanceledListener, with no return value.
 */
package com.zalrebex.project.huawei.map

interface ZOnMapCameraMoveCanceledListener {
    fun setOnCameraMoveCanceledListener()
}
