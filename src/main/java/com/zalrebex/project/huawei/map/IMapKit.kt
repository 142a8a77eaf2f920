/*
 * Declares the map operations the app uses without naming a map provider: setting up the map in a
 * fragment, moving or animating the camera to a latitude, longitude and zoom, and adding markers.
 * It also covers toggling the my-location layer, reading camera and map state, and registering
 * camera and click listeners through the package's own types. MapFactory returns an implementation
 * of it.
 */
package com.zalrebex.project.huawei.map

import android.location.Location
import androidx.appcompat.app.AppCompatActivity

interface IMapKit {

    fun onLocationChanged(location: Location)
    fun initMap(activity: AppCompatActivity, mapFragmentId: Int)
    fun getMapAsync(delegate: ZMapKitDelegate)
    fun animateCamera(latitude: Double, longitude: Double, mapZoomValue: Float)
    fun moveCamera(latitude: Double, longitude: Double, mapZoomValue: Float)
    fun addMarker(options: ZMarkerOptions)
    fun setOnMapClickListener(target: ZOnMapClickListener)
    fun getLatitude(): Double
    fun getLongitude(): Double
    fun clear()
    fun setMyLocationEnabled(enabled: Boolean)
    fun setMyLocationButtonEnabled(enabled: Boolean)
    fun getCameraPositionX(): Double
    fun getCameraPositionY(): Double
    fun setOnCameraMoveCanceledListener(target:ZOnMapCameraMoveCanceledListener)
    fun setOnCameraIdleListener(target:ZOnCameraIdleListener)
    fun setOnCameraMoveListener(target:ZOnMapCameraMoveListener)
    fun setOnCameraMoveStartedListener(target:ZOnMapCameraMoveStartedListener)
    fun setMapType(type:Int)
    fun getMapType():Int
    fun getMaxZoomLevel():Float

}
