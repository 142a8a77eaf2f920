/*
 * Counts started activities through lifecycle callbacks that are registered once on the
 * application. Only the start that lifts the count from zero tells listeners the app came to the
 * foreground, and only the stop that brings it back to zero tells them it went to the background.
 */
package com.zalrebex.project.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities and tells its listeners when the app goes to the background (no
 * activity started) or comes back to the foreground.
 */
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground(Activity activity);

        void onBecameBackground(Activity activity);
    }

    private static BackgroundManager instance;
    private final List<Listener> listeners = new ArrayList<>();
    private int startedCount = 0;

    /**
     * The first call creates the single instance and registers it on the application context, so
     * later calls with any context return that same object; starts before this first call are
     * never counted.
     */
    public static synchronized BackgroundManager get(Context context) {
        if (instance == null) {
            instance = new BackgroundManager();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isBackground() {
        return startedCount == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old count, so only the step from 0 to 1 notifies; a second
        // activity starting while one is visible moves 1 to 2 silently.
        if (startedCount++ == 0) {
            // Looping over a copy lets a listener add listeners during its callback without a
            // ConcurrentModificationException on the live list.
            for (Listener listener : new ArrayList<>(listeners)) listener.onBecameForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives for a start that was
        // not counted, e.g. one started before registration.
        if (startedCount > 0 && --startedCount == 0) {
            for (Listener listener : new ArrayList<>(listeners)) listener.onBecameBackground(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
