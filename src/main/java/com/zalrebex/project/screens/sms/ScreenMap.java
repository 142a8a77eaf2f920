/*
 * Reads the point from the intent and builds a map in a container with a generated id. Once the
 * map is ready, it adds the marker, moves the camera there at zoom 15 and calls
 * setMyLocationEnabled. Each location reported after that rewrites the title.
 */
package com.zalrebex.project.screens.sms;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrebex.project.huawei.map.ZMap;
import com.zalrebex.project.huawei.map.ZMapKitDelegate;
import com.zalrebex.project.huawei.map.ZMarkerOptions;

/**
 * Shows a received location: a marker at the "latitude" and "longitude" extras, with the distance
 * from the device in the title once the device's location is known.
 */
public class ScreenMap extends AppModeNotifierActivity implements ZMapKitDelegate {

    private static final float ZOOM = 15f;
    private ZMap map;
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read as floats and widened to double; a missing extra gives 0.
        latitude = getIntent().getFloatExtra("latitude", 0f);
        longitude = getIntent().getFloatExtra("longitude", 0f);
        FrameLayout mapContainer = new FrameLayout(this);
        mapContainer.setId(View.generateViewId());
        setContentView(mapContainer);
        map = new ZMap(this, mapContainer.getId());
        map.getMapAsync(this);
    }

    @Override
    public void onMapReady() {
        map.addMarker(new ZMarkerOptions(latitude, longitude, -1, false));
        map.moveCamera(latitude, longitude, ZOOM);
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Recomputed on every report, from the reported device position to the shown point.
        setTitle(MapHelper.getDistance(location.getLatitude(), location.getLongitude(), latitude, longitude));
    }
}
