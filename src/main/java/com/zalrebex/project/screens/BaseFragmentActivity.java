/*
 * Hosts one fragment under the toolbar, whose home arrow acts as back. onCreate sets the layout
 * and toolbar, then builds the fragment only on a first start. sInstance points at the latest
 * instance created until that instance is destroyed.
 */
package com.zalrebex.project.screens;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

/**
 * Hosts one screen under the app's toolbar: the fragment class that ScreenService.showFragment
 * puts in the "FragmentName" extra, created with the intent's extras as its arguments.
 */
public class BaseFragmentActivity extends AppModeNotifierActivity {
    private static final String TAG = BaseFragmentActivity.class.getCanonicalName();
    public static final String FRAGMENT_NAME = "com.voltamovement.org.voltasecurecommunications.FragmentName";

    /**
     * Cleared in onDestroy only if it still points at this instance, so an older instance being
     * destroyed does not clear a newer one.
     */
    public static BaseFragmentActivity sInstance;

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.base_fragment_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // On re-creation the fragment manager restores the fragment, and adding another would put
        // two screens in the container.
        if (savedInstanceState == null) {
            showScreen();
        }
    }

    private void showScreen() {
        Object screen = getIntent().getSerializableExtra(FRAGMENT_NAME);
        // Anything that is not a Fragment class closes the activity, so it never shows an empty
        // host.
        if (!(screen instanceof Class) || !Fragment.class.isAssignableFrom((Class<?>) screen)) {
            Log.e(TAG, "no screen to show: " + screen);
            finish();
            return;
        }
        try {
            // A class without an accessible no-argument constructor ends up in the catch, which
            // closes the screen.
            Fragment fragment = (Fragment) ((Class<?>) screen).newInstance();
            // All the extras, the class name among them, become the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            // commitNow runs the transaction before onCreate returns, and the class name becomes
            // the fragment's tag.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout_general, fragment, ((Class<?>) screen).getCanonicalName())
                    .commitNow();
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "cannot create " + screen + ": " + e.getMessage());
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped one at a time before back closes the activity
        // itself.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
