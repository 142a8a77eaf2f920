/*
 * Builds a bare FrameLayout as the content and adds the camera fragment to it on a first start
 * only.
 */
package com.zalrebex.project.screens;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.zalrebex.project.R;
import com.zalrebex.project.screens.camera.CaptureCameraFragment;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

/**
 * Hosts the camera that reads the web-desktop login QR code.
 */
public class CaptureCameraActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // The id gives the transaction a container, and after re-creation the fragment is restored
        // into it.
        root.setId(R.id.fragment_container);
        setContentView(root);
        // After a restore the fragment manager brings back the camera fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new CaptureCameraFragment())
                    .commit();
        }
    }
}
