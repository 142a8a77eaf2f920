package com.zalrebex.project.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.project.Engine;

/**
 * On a network change broadcast the engine reconnects through the new network.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Engine.getInstance().networkChange();
    }
}
