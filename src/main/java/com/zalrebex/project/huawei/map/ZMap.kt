/*
 * Wraps one map implementation chosen when the object is built and forwards every call to it. The
 * constructor asks MapCheckServiceAvaiable which service is available, gets an IMapKit for it from
 * MapFactory, and runs initMap with the activity and map type. Every later method just delegates.
 * If the factory returns null, setters and listeners do nothing and getters return fixed defaults.
 */
package com.zalrebex.project.huawei.map

import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.MainApplication

class ZMap(activity: AppCompatActivity, mapType: Int) {
    /**
     * Overwritten in init, so this default only holds until getAvailableService returns.
     */
    var mapDistributeType: MapDistributeType = MapDistributeType.GOOGLE_SERVICES
    var mapKit: IMapKit? = null

    init {
        mapDistributeType =
            MapCheckServiceAvaiable.getAvailableService(MainApplication.mainContext)
        mapKit = MapFactory.getMapFactory(mapDistributeType)
        // Runs inside the constructor, so every later call reaches a kit that has already had
        // initMap.
        mapKit?.initMap(activity, mapType)
    }

    fun addMarker(options: ZMarkerOptions) {
        mapKit?.addMarker(options)
    }

    fun animateCamera(latitude: Double, longitude: Double, zoom: Float) {
        mapKit?.animateCamera(latitude, longitude, zoom)
    }

    fun clear() {
        mapKit?.clear()
    }

    /**
     * Each getter below returns a fixed fallback when no map kit was created, 0.0 here.
     */
    fun getCameraPositionX(): Double {
        return mapKit?.getCameraPositionX() ?: 0.0
    }

    fun getCameraPositionY(): Double {
        return mapKit?.getCameraPositionY() ?: 0.0
    }

    fun getLatitude(): Double {
        return mapKit?.getLatitude() ?: 0.0
    }

    fun getLongitude(): Double {
        return mapKit?.getLongitude() ?: 0.0
    }

    fun getMapAsync(delegate: ZMapKitDelegate) {
        mapKit?.getMapAsync(delegate)
    }

    fun getMapType(): Int {
        // Falls back to 1 rather than 0 when there is no map kit.
        return mapKit?.getMapType() ?: 1
    }

    fun getMaxZoomLevel(): Float {
        return mapKit?.getMaxZoomLevel() ?: 0f
    }

    fun moveCamera(latitude: Double, longitude: Double, zoom: Float) {
        mapKit?.moveCamera(latitude, longitude, zoom)
    }

    fun setMapType(type: Int) {
        mapKit?.setMapType(type)
    }

    fun setMyLocationButtonEnabled(enabled: Boolean) {
        mapKit?.setMyLocationButtonEnabled(enabled)
    }

    fun setMyLocationEnabled(enabled: Boolean) {
        mapKit?.setMyLocationEnabled(enabled)
    }

    fun setOnCameraIdleListener(target: ZOnCameraIdleListener) {
        mapKit?.setOnCameraIdleListener(target)
    }

    fun setOnCameraMoveCanceledListener(target: ZOnMapCameraMoveCanceledListener) {
        mapKit?.setOnCameraMoveCanceledListener(target)
    }

    fun setOnCameraMoveListener(target: ZOnMapCameraMoveListener) {
        mapKit?.setOnCameraMoveListener(target)
    }

    fun setOnCameraMoveStartedListener(target: ZOnMapCameraMoveStartedListener) {
        mapKit?.setOnCameraMoveStartedListener(target)
    }

    fun setOnMapClickListener(target: ZOnMapClickListener) {
        mapKit?.setOnMapClickListener(target)
    }
}
