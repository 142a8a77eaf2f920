/*
 * Builds a full-screen map with a Send button along the bottom, registers itself with
 * ConversationManager, and then feeds GPS fixes in through onLocationChanged. Once onMapReady has
 * run, the map supplies the point to send; before that, the latest GPS fix does. A tap on the map
 * places a single marker, animates the camera to it, and stops later fixes from moving the camera.
 * Sending hands the coordinates to ConversationManager and finishes the activity.
 */
package com.zalrebex.project.screens.sms;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalrebex.project.R;
import com.zalrebex.project.huawei.map.ZMap;
import com.zalrebex.project.huawei.map.ZMapKitDelegate;
import com.zalrebex.project.huawei.map.ZMarkerOptions;
import com.zalrebex.project.screens.ConversationManager;

import java.lang.ref.WeakReference;

/**
 * Lets the user pick a point on the map (the map's centre, moved by a tap) and sends it as a
 * location message to the open chat. The device's location comes from the location service; where
 * no map shows, that location is what is sent. Send is enabled once the map or a location is there.
 */
public class MapLocationPicker extends AppModeNotifierActivity implements ZMapKitDelegate, LocationListener {

    private static final float ZOOM = 15f;
    private ZMap map;
    private boolean mapReady;
    private Location location;
    private Button send;
    private boolean pointPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        FrameLayout mapContainer = new FrameLayout(this);
        mapContainer.setId(View.generateViewId());
        root.addView(mapContainer);
        send = new Button(this);
        send.setText(R.string.send_location_message);
        // Only onMapReady or onLocationChanged turns the button on, so when it can first be tapped
        // either the map is ready or location has been set.
        send.setEnabled(false);
        send.setOnClickListener(v -> sendLocation());
        root.addView(send, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        // The weak reference does not keep this activity alive after it finishes; onDestroy clears
        // it.
        ConversationManager.INSTANCE.setMapLocationPickerActivity(new WeakReference<>(this));
        map = new ZMap(this, mapContainer.getId());
        map.getMapAsync(this);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                // The map object is created above this call, and onLocationChanged needs it for
                // moveCamera.
                onLocationChanged(last);
            }
            // A minimum time of 0 and a minimum distance of 0 mean every GPS update is passed on.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission or no GPS on the device: only the map can give the point
        }
    }

    void sendLocation() {
        if (mapReady) {
            ConversationManager.INSTANCE.sendLocation(map.getLatitude(), map.getLongitude());
        } else {
            // The button is enabled only after a fix arrives or the map becomes ready, so in this
            // branch location is not null.
            ConversationManager.INSTANCE.sendLocation(location.getLatitude(), location.getLongitude());
        }
        finish();
    }

    @Override
    public void onMapReady() {
        mapReady = true;
        send.setEnabled(true);
        map.setMyLocationEnabled(true);
        map.setMyLocationButtonEnabled(true);
        map.setOnMapClickListener((lat, lng) -> {
            // Marks the point as chosen by the user, so later GPS fixes in onLocationChanged stop
            // moving the camera away from it.
            pointPicked = true;
            // Removes the previous marker, so only one shows at a time.
            map.clear();
            map.addMarker(new ZMarkerOptions(lat, lng, -1, false));
            map.animateCamera(lat, lng, ZOOM);
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        send.setEnabled(true);
        if (!pointPicked) {
            map.moveCamera(location.getLatitude(), location.getLongitude(), ZOOM);
        }
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        // Cleared only while the manager still points at this activity, so a newer picker that
        // registered itself in the meantime keeps its registration.
        if (ConversationManager.INSTANCE.getMapLocationPickerActivity() != null
                && ConversationManager.INSTANCE.getMapLocationPickerActivity().get() == this) {
            ConversationManager.INSTANCE.setMapLocationPickerActivity(null);
        }
        super.onDestroy();
    }
}
