package com.zalrebex.project.screens.sms;

import android.location.Location;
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
 * location message to the open chat.
 */
public class MapLocationPicker extends AppModeNotifierActivity implements ZMapKitDelegate {

    private static final float ZOOM = 15f;
    private ZMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        FrameLayout mapContainer = new FrameLayout(this);
        mapContainer.setId(View.generateViewId());
        root.addView(mapContainer);
        Button send = new Button(this);
        send.setText(R.string.send_location_message);
        send.setOnClickListener(v -> sendLocation());
        root.addView(send, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        ConversationManager.INSTANCE.setMapLocationPickerActivity(new WeakReference<>(this));
        map = new ZMap(this, mapContainer.getId());
        map.getMapAsync(this);
    }

    void sendLocation() {
        ConversationManager.INSTANCE.sendLocation(map.getLatitude(), map.getLongitude());
        finish();
    }

    @Override
    public void onMapReady() {
        map.setMyLocationEnabled(true);
        map.setMyLocationButtonEnabled(true);
        map.setOnMapClickListener((lat, lng) -> {
            map.clear();
            map.addMarker(new ZMarkerOptions(lat, lng, -1, false));
            map.animateCamera(lat, lng, ZOOM);
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        map.moveCamera(location.getLatitude(), location.getLongitude(), ZOOM);
    }

    @Override
    protected void onDestroy() {
        if (ConversationManager.INSTANCE.getMapLocationPickerActivity() != null
                && ConversationManager.INSTANCE.getMapLocationPickerActivity().get() == this) {
            ConversationManager.INSTANCE.setMapLocationPickerActivity(null);
        }
        super.onDestroy();
    }
}
