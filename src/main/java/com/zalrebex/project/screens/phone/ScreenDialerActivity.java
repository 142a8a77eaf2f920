/*
 * Hosts the keypad. On creation it sets up a toolbar with up navigation and places a
 * ScreenTabDialer fragment in main_layout_general. It publishes itself through a static weak
 * reference. Both the toolbar's home button and the back key finish the activity.
 */
package com.zalrebex.project.screens.phone;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.zalrebex.project.R;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

import java.lang.ref.WeakReference;

public class ScreenDialerActivity extends AppModeNotifierActivity {

    private String TAG = ScreenDialerActivity.class.getCanonicalName();

    /**
     * A weak reference, so holders do not keep the activity alive. Each onCreate overwrites it, so
     * it points at the latest instance or at nothing once that instance is collected.
     */
    public static WeakReference<ScreenDialerActivity> sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = new WeakReference<ScreenDialerActivity>(this);
        setContentView(R.layout.base_fragment_activity);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            View toolbarShadow = findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.calling_label_keypad);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ScreenTabDialer tab_dialer = new ScreenTabDialer();
        // Committed allowing state loss, and then executePendingTransactions forces the fragment
        // to be attached before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, tab_dialer).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    // this event will enable the back
    // function to the button on press
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // After finishing on home, the item is still passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and reports the key as handled. Every other key returns
        // false, since the fallback expression can only be true for back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
