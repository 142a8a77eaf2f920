/*
 * Callback that gets the clicked point's latitude and longitude, registered through
 * ZMap.setOnMapClickListener.
 */
package com.zalrebex.project.huawei.map

interface ZOnMapClickListener {
    fun onMapClick(lat: Double, lng: Double)
}
