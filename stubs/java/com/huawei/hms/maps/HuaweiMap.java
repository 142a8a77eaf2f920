// Stand-in for Huawei HMS Map Kit (com.huawei.hms:maps), not served by any registry here.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.MarkerOptions;

public interface HuaweiMap {
    CameraPosition getCameraPosition();
    boolean isMyLocationEnabled();
    void setMyLocationEnabled(boolean enabled);
    UiSettings getUiSettings();
    float getMaxZoomLevel();
    int getMapType();
    void setMapType(int type);
    void clear();
    /**
     * Returns nothing here, while the Map Kit's addMarker returns the Marker it adds.
     */
    void addMarker(MarkerOptions options);
    void moveCamera(CameraUpdate update);
    void animateCamera(CameraUpdate update);
    void setOnCameraIdleListener(OnCameraIdleListener l);
    void setOnMapClickListener(OnMapClickListener l);
    void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l);
    void setOnCameraMoveListener(OnCameraMoveListener l);
    void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener l);

    interface OnCameraIdleListener { void onCameraIdle(); }
    interface OnMapClickListener { void onMapClick(LatLng latLng); }
    interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    interface OnCameraMoveListener { void onCameraMove(); }
    interface OnCameraMoveCanceledListener { void onCameraMoveCanceled(); }
}
