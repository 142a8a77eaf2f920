/*
 * Adapts a Google Maps SupportMapFragment to the map operations inherited from MapBaseIpml, so
 * callers work with plain latitude and longitude values and Z-prefixed listener types instead of
 * SDK classes. initMap must run first to create and attach the fragment. getMapAsync then asks
 * that fragment for its GoogleMap, which arrives in onMapReady and is stored in map before the
 * delegate is told. Every override calls its super version first and then applies the same change
 * to map. Every map access is null-safe, so calls made before the map is ready reach only super,
 * and getters return super's value.
 */
package com.zalrebex.project.huawei.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.lang.ref.WeakReference

class MapGoogleIImpl(val context: Context) : MapBaseIpml() {

    /**
     * Created by initMap and null until then, so a getMapAsync call made before initMap requests
     * nothing.
     */
    private var mapFragment: SupportMapFragment? = null
    /**
     * Assigned only in onMapReady; while it is null, each setter below skips the SDK call and each
     * getter falls back to super.
     */
    private var map: GoogleMap? = null
    /**
     * Held weakly, so the caller must keep its own reference to the delegate; once the delegate is
     * collected, ready and location callbacks are dropped without error.
     */
    private var mapDelegate: WeakReference<ZMapKitDelegate>? = null

    override fun initMap(activity: AppCompatActivity, containerId: Int) {
        super.initMap(activity, containerId)
        mapFragment = SupportMapFragment()
        // commit() schedules the transaction rather than running it at once; the !! cannot fail
        // because the field was assigned on the line above.
        activity.supportFragmentManager.beginTransaction().add(containerId, mapFragment!!).commit()
    }

    override fun getLatitude(): Double {
        // Reads the current camera centre, not the device position; for example, after
        // moveCamera(48.1, 11.6, 12f) this returns 48.1.
        return map?.cameraPosition?.target?.latitude ?: super.getLatitude()
    }

    override fun getLongitude(): Double {
        return map?.cameraPosition?.target?.longitude ?: super.getLongitude()
    }

    override fun setMyLocationEnabled(isMyLocationEnabled: Boolean) {
        super.setMyLocationEnabled(isMyLocationEnabled)
        // The location layer is only switched when a location permission is granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            // GoogleMap throws SecurityException if the layer is enabled without either
            // permission; when neither is granted, the map keeps its previous state even though
            // super has already received the new value.
            map?.isMyLocationEnabled = isMyLocationEnabled
        }
    }

    override fun setMyLocationButtonEnabled(isMyLocationButtonEnabled: Boolean) {
        super.setMyLocationButtonEnabled(isMyLocationButtonEnabled)
        map?.uiSettings?.setMyLocationButtonEnabled(isMyLocationButtonEnabled)
    }

    override fun getCameraPositionX(): Double {
        // X maps to latitude and Y maps to longitude, so these two return the same values as
        // getLatitude and getLongitude.
        return map?.cameraPosition?.target?.latitude
            ?: super.getCameraPositionX()
    }

    override fun getCameraPositionY(): Double {
        return map?.cameraPosition?.target?.longitude
            ?: super.getCameraPositionY()
    }

    override fun getMaxZoomLevel(): Float {
        return map?.maxZoomLevel
            ?: super.getMaxZoomLevel()
    }

    override fun getMapType(): Int {
        return map?.mapType ?: super.getMapType()
    }

    override fun setMapType(mapType: Int) {
        super.setMapType(mapType)
        map?.mapType = mapType
    }

    override fun clear() {
        super.clear()
        map?.clear()
    }

    override fun addMarker(options: ZMarkerOptions) {
        super.addMarker(options)

        // A drawableId of -1 means no custom icon, and the else branch lets the SDK draw its
        // default pin. The returned Marker is discarded in both branches, so markers can only be
        // removed together through clear().
        if (options.drawableId != -1) {
            map?.addMarker(
                MarkerOptions()
                    .position(LatLng(options.latitude, options.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(options.drawableId))
                    .draggable(options.draggable)
            )
        } else {
            map?.addMarker(
                MarkerOptions()
                    .position(LatLng(options.latitude, options.longitude))
                    .draggable(options.draggable)
            )
        }

    }

    override fun getMapAsync(delegate: ZMapKitDelegate) {
        super.getMapAsync(delegate)
        mapDelegate = WeakReference(delegate)
        // Passes this object as the callback, so the SDK delivers the map to onMapReady below.
        mapFragment?.getMapAsync(this)
    }

    override fun moveCamera(latitude: Double, longitude: Double, zoom: Float) {
        super.moveCamera(latitude, longitude, zoom)
        map?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(latitude, longitude),
                zoom
            )
        )
    }

    override fun animateCamera(latitude: Double, longitude: Double, zoom: Float) {
        super.animateCamera(latitude, longitude, zoom)
        map?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(latitude, longitude),
                zoom
            )
        )
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // Stored before the delegate is notified, so any calls the delegate makes from its
        // onMapReady already reach the live map.
        map = googleMap
        mapDelegate?.get()?.onMapReady()
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // Only forwards to the delegate; the map itself is not changed.
        mapDelegate?.get()?.onLocationChanged(location)
    }

    override fun setOnCameraIdleListener(target: ZOnCameraIdleListener) {
        super.setOnCameraIdleListener(target)
        // Replaces any listener set earlier on the map; if the map is not ready yet, nothing is
        // attached to the SDK, so these setters take effect only after onMapReady.
        map?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                target.onCameraIdle()
            }
        })
    }

    override fun setOnMapClickListener(target: ZOnMapClickListener) {
        super.setOnMapClickListener(target)
        map?.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng) {
                target.onMapClick(latLng.latitude, latLng.longitude)
            }
        })
    }

    override fun setOnCameraMoveStartedListener(target: ZOnMapCameraMoveStartedListener) {
        super.setOnCameraMoveStartedListener(target)
        map?.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
            // The SDK's reason code is dropped; the target only learns that a move began, not
            // whether a gesture or an animation started it.
            override fun onCameraMoveStarted(reason: Int) {
                target.setOnCameraMoveStartedListener()
            }
        })
    }

    override fun setOnCameraMoveListener(target: ZOnMapCameraMoveListener) {
        super.setOnCameraMoveListener(target)
        map?.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
            override fun onCameraMove() {
                target.setOnCameraMoveListener()
            }
        })
    }

    override fun setOnCameraMoveCanceledListener(target: ZOnMapCameraMoveCanceledListener) {
        super.setOnCameraMoveCanceledListener(target)
        map?.setOnCameraMoveCanceledListener(object : GoogleMap.OnCameraMoveCanceledListener {
            override fun onCameraMoveCanceled() {
                target.setOnCameraMoveCanceledListener()
            }
        })
    }
}
