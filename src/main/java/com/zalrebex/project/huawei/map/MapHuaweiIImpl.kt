/*
 * Mirrors the Google adapter for HMS Maps, wrapping a Huawei SupportMapFragment behind the same
 * MapBaseIpml operations and Z-prefixed listener types. initMap attaches the fragment, and
 * getMapAsync registers the delegate and asks the fragment for its HuaweiMap. onMapReady stores
 * that map and then notifies the delegate. Each override calls super first and then mirrors the
 * change on map with null-safe calls, so nothing reaches the SDK before the map arrives, and
 * getters return super's values until then.
 */
package com.zalrebex.project.huawei.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.SupportMapFragment
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.MarkerOptions

import java.lang.ref.WeakReference

class MapHuaweiIImpl(val context: Context) : MapBaseIpml() {

    /**
     * Null until initMap runs; getMapAsync relies on it and does nothing if it is still null.
     */
    private var mapFragment: SupportMapFragment? = null
    /**
     * The only route to the SDK; it stays null until onMapReady and is never reset by this class.
     */
    private var map: HuaweiMap? = null
    /**
     * A weak reference, so a delegate with no other strong holder can be collected, and later
     * callbacks to it are skipped silently.
     */
    private var mapDelegate: WeakReference<ZMapKitDelegate>? = null

    override fun initMap(activity: AppCompatActivity, containerId: Int) {
        super.initMap(activity, containerId)
        mapFragment = SupportMapFragment()
        // The transaction is committed asynchronously, so the fragment is not yet attached when
        // this method returns.
        activity.supportFragmentManager.beginTransaction().add(containerId, mapFragment!!).commit()
    }

    override fun getLatitude(): Double {
        // Returns the latitude of the camera target, falling back to super when the map or its
        // camera position is unavailable.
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
            // Without either permission this assignment is skipped, while super has already been
            // called with the requested value.
            map?.isMyLocationEnabled = isMyLocationEnabled
        }
    }

    override fun setMyLocationButtonEnabled(isMyLocationButtonEnabled: Boolean) {
        super.setMyLocationButtonEnabled(isMyLocationButtonEnabled)
        map?.uiSettings?.setMyLocationButtonEnabled(isMyLocationButtonEnabled)
    }

    override fun getCameraPositionX(): Double {
        // Camera X is latitude and camera Y is longitude, matching getLatitude and getLongitude
        // exactly.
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

        // -1 selects the default marker icon; any other value is treated as a drawable resource id
        // for the icon. The created marker is not kept, so only clear() can remove it.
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
        // This object is passed as the ready callback, which routes the HuaweiMap into onMapReady
        // below.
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

    /**
     * HuaweiMap arrives as nullable here. A null argument leaves map null, yet the delegate is
     * still told the map is ready, after which setters do nothing and getters return super's
     * values.
     */
    override fun onMapReady(googleMap: HuaweiMap?) {
        super.onMapReady(googleMap)
        map = googleMap
        mapDelegate?.get()?.onMapReady()
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // Forwards only to the delegate and leaves the map untouched.
        mapDelegate?.get()?.onLocationChanged(location)
    }

    override fun setOnCameraIdleListener(target: ZOnCameraIdleListener) {
        super.setOnCameraIdleListener(target)
        // Each call replaces the map's previous listener of this kind; when the map is not ready
        // yet, no SDK listener is attached.
        map?.setOnCameraIdleListener(object : HuaweiMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                target.onCameraIdle()
            }
        })
    }

    override fun setOnMapClickListener(target: ZOnMapClickListener) {
        super.setOnMapClickListener(target)
        map?.setOnMapClickListener(object : HuaweiMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng) {
                target.onMapClick(latLng.latitude, latLng.longitude)
            }
        })
    }

    override fun setOnCameraMoveStartedListener(target: ZOnMapCameraMoveStartedListener) {
        super.setOnCameraMoveStartedListener(target)
        map?.setOnCameraMoveStartedListener(object : HuaweiMap.OnCameraMoveStartedListener {
            // The reason argument is ignored; the target receives a bare notification that the
            // camera started moving.
            override fun onCameraMoveStarted(reason: Int) {
                target.setOnCameraMoveStartedListener()
            }
        })
    }

    override fun setOnCameraMoveListener(target: ZOnMapCameraMoveListener) {
        super.setOnCameraMoveListener(target)
        map?.setOnCameraMoveListener(object : HuaweiMap.OnCameraMoveListener {
            override fun onCameraMove() {
                target.setOnCameraMoveListener()
            }
        })
    }

    override fun setOnCameraMoveCanceledListener(target: ZOnMapCameraMoveCanceledListener) {
        super.setOnCameraMoveCanceledListener(target)
        map?.setOnCameraMoveCanceledListener(object :
            HuaweiMap.OnCameraMoveCanceledListener {
            override fun onCameraMoveCanceled() {
                target.setOnCameraMoveCanceledListener()
            }
        })
    }
}
