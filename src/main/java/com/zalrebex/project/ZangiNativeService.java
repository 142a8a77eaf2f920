package com.zalrebex.project;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's background service (NativeService): a started service that nothing binds to.
 */
public class ZangiNativeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
