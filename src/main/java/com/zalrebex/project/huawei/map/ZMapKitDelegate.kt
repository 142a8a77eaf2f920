package com.zalrebex.project.huawei.map

import android.location.Location

/**
 * Told by the map kit when its map is ready and when the device's location changes.
 */
interface ZMapKitDelegate {
    fun onMapReady()
    fun onLocationChanged(location: Location)
}
