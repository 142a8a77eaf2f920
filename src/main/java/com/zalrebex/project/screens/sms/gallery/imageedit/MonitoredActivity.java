package com.zalrebex.project.screens.sms.gallery.imageedit;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that tells its listeners when it is destroyed, so background jobs started for it
 * (see CropImageView.startBackgroundJob) do not touch it afterwards.
 */
public class MonitoredActivity extends AppCompatActivity {

    public interface LifeCycleListener {
        void onActivityDestroyed(MonitoredActivity activity);
    }

    private final List<LifeCycleListener> listeners = new ArrayList<>();

    public synchronized void addLifeCycleListener(LifeCycleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeLifeCycleListener(LifeCycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        List<LifeCycleListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (LifeCycleListener listener : copy) {
            listener.onActivityDestroyed(this);
        }
    }
}
