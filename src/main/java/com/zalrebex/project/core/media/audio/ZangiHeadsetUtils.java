/*
 * Reports wired headset plug and unplug events to listeners and keeps the last known state.
 * start() registers a receiver for the headset-plug broadcast and stop() unregisters it, with
 * isStarted making repeated calls to either one do nothing. The receiver maps the broadcast's
 * state extra to connected or disconnected and notifies each listener in turn.
 */
package com.zalrebex.project.core.media.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrebex.project.core.utils.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ZangiHeadsetUtils implements ZangiHeadsetObservable {
	
	private final static String TAG = ZangiHeadsetUtils.class.getName();
	private BroadcastReceiver myReceiver = new ZangiHeadsetReceiver();
	private boolean isStarted = false;
	private boolean headsetConnected = false;
	/**
	 * Copy-on-write set, so listeners may be added or removed while a notification loop runs.
	 */
	private Set<ZangiHeadsetListener> headsetListeners = new CopyOnWriteArraySet<>();
	private Context context;

	public  ZangiHeadsetUtils(Context context) {
		this.context = context;
	}

	private void onHeadsetConnected() {
		headsetConnected = true;
		for (ZangiHeadsetListener l : headsetListeners) {
			l.onHeadsetConnected();
		}
	}

	private void onHeadsetDisconnected() {
		headsetConnected = false;
		for (ZangiHeadsetListener l : headsetListeners) {
			l.onHeadsetDisconnected();
		}
	}

	@Override
	public void addHeadsetListener(ZangiHeadsetListener listener) {
		headsetListeners.add(listener);
	}

	@Override
	public boolean isHeadsetConnected() {
		return headsetConnected;
	}

	@Override
	public void removeHeadsetListener(ZangiHeadsetListener listener) {
		headsetListeners.remove(listener);
	}
	
	public void start() {
		if (isStarted) {
			return;
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(myReceiver, filter);
		// Set only after registration succeeds, so an exception from registerReceiver leaves the
		// object stopped.
		isStarted = true;
	}
	
	public void stop() {
		if (!isStarted) {
			return;
		}
		context.unregisterReceiver(myReceiver);
		isStarted = false;
	}
	
	private class ZangiHeadsetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// A missing state extra gives -1, which falls to the default branch and leaves
				// headsetConnected unchanged.
				int state = intent.getIntExtra("state", -1);
				String name = intent.getStringExtra("name");
				// The name and microphone extras are read only for the log line.
				int microphone = intent.getIntExtra("microphone", -1);
				Log.i(TAG, "name = " + name + ": microphone" + microphone); 
				switch (state) {
				case 0:
					Log.i(TAG, "Headset is unplugged");
					onHeadsetDisconnected();
					break;
				case 1:
					Log.i(TAG, "Headset is plugged");
					onHeadsetConnected();
					break;
				default:
					Log.i(TAG, "I have no idea what the headset state is");
				}
			}

		}
	}
}
