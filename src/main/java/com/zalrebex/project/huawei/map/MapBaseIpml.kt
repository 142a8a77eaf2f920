/*
 * Implements IMapKit with methods that do nothing, and serves as the map-ready callback for both
 * map libraries and as a platform LocationListener. Every method only writes a debug log line. The
 * getters return fixed values: 0.0 for coordinates and camera positions, 1 for the map type and 0
 * for the maximum zoom. The class is open, so a subclass can override the calls it supports and
 * inherit these logging no-ops for the rest.
 */
package com.zalrebex.project.huawei.map

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback as GoogleOnMapReadyCallback
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.OnMapReadyCallback

/**
 * Both libraries name their callback interface OnMapReadyCallback, so the Google one is imported
 * under an alias to implement both.
 */
open class MapBaseIpml: IMapKit, GoogleOnMapReadyCallback, LocationListener, OnMapReadyCallback {

    private val TAG = "MapBaseIpml"

    /**
     * This overload and the HuaweiMap one both come from a callback interface method named
     * onMapReady. Kotlin tells them apart by parameter type.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        Log.d(TAG,"onMapReady")
    }

    override fun initMap(activity: AppCompatActivity, mapFragmentId: Int) {
        Log.d(TAG,"initMap")
    }

    override fun getMapAsync(delegate: ZMapKitDelegate) {
        Log.d(TAG,"getMapAsync")
    }

    override fun animateCamera(latitude: Double, longitude: Double, mapZoomValue: Float) {
        Log.d(TAG,"animateCamera")
    }

    override fun moveCamera(latitude: Double, longitude: Double, mapZoomValue: Float) {
        Log.d(TAG,"moveCamera")
    }

    override fun clear() {
        Log.d(TAG,"clear")
    }

    override fun setMyLocationEnabled(enabled: Boolean) {
        Log.d(TAG,"setMyLocationEnabled")
    }

    override fun getCameraPositionX(): Double {
        Log.d(TAG,"getCameraPositionX")
        return 0.0
    }

    override fun getCameraPositionY(): Double {
        Log.d(TAG,"getCameraPositionY")
        return 0.0
    }

    override fun onLocationChanged(location: Location) {
        Log.d(TAG,"onLocationChanged")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        Log.d(TAG,"onStatusChanged")
    }

    override fun onProviderEnabled(provider: String) {
        Log.d(TAG,"onStatusChanged")
    }

    override fun onProviderDisabled(provider: String) {
        Log.d(TAG,"onProviderEnabled")
    }

    override fun addMarker(options: ZMarkerOptions) {
        Log.d(TAG,"getMapAsync")
    }

    override fun getLatitude(): Double {
        Log.d(TAG,"getLatitude")
        return 0.0
    }

    override fun getLongitude(): Double {
        Log.d(TAG,"getLongitude")
        return 0.0
    }

    override fun setMyLocationButtonEnabled(enabled: Boolean) {
        Log.d(TAG,"setMyLocationButtonEnabled")
    }

    override fun onMapReady(map: HuaweiMap?) {
        Log.d(TAG,"getMapAsync")
    }

    override fun setOnMapClickListener(target:ZOnMapClickListener) {
        Log.d(TAG,"getMapAsync")
    }

    override fun setOnCameraMoveCanceledListener(target: ZOnMapCameraMoveCanceledListener) {
        Log.d(TAG,"setOnCameraMoveCanceledListener")
    }

    override fun setOnCameraIdleListener(target: ZOnCameraIdleListener) {
        Log.d(TAG,"setOnCameraIdleListener")
    }

    override fun setOnCameraMoveListener(target: ZOnMapCameraMoveListener) {
        Log.d(TAG,"setOnCameraMoveListener")
    }

    override fun setOnCameraMoveStartedListener(target: ZOnMapCameraMoveStartedListener) {
        Log.d(TAG,"setOnCameraMoveStartedListener")
    }

    override fun setMapType(type: Int) {
        Log.d(TAG,"setMapType")
    }

    override fun getMapType(): Int {
        Log.d(TAG,"getMapType")
        // In the Google Maps library, 1 is GoogleMap.MAP_TYPE_NORMAL.
        return 1
    }

    override fun getMaxZoomLevel(): Float {
        Log.d(TAG,"getMaxZoomLevel")
        return 0.0F
    }

}
