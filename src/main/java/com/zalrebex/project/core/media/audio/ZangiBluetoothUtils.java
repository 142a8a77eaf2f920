/*
 * Tracks whether a Bluetooth headset is connected and whether its SCO audio link is up, and
 * notifies registered listeners on each change. start() sets the started flag and asks the adapter
 * for a headset profile proxy. When the proxy arrives, onServiceConnected keeps it, reports a
 * headset that is already connected, and registers a receiver for connection and audio state
 * broadcasts. The receiver updates the two flags and fans the events out to listeners. stop()
 * clears the flag and closes the proxy, and a proxy that arrives after stop() is closed at once.
 */
package com.zalrebex.project.core.media.audio;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zalrebex.project.core.utils.Log;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ZangiBluetoothUtils implements ZangiBluetoothObservable {
	
	private final static String TAG = ZangiBluetoothUtils.class.getName();

	private BluetoothAdapter mBluetoothAdapter;

	private AudioManager mAudioManager;
	
	private Context mContext;
	
	/**
	 * Copy-on-write iteration works on a snapshot, so a listener can add or remove listeners from
	 * inside a callback without disturbing the current loop, and adding the same listener twice
	 * keeps one entry.
	 */
	private Set<ZangiBluetoothListener> bluetoothListeners = new CopyOnWriteArraySet<ZangiBluetoothListener>();

	private BluetoothHeadset mBluetoothHeadset;

	private BluetoothDevice mConnectedHeadset;
	
	/**
	 * Set and cleared only by onHeadsetConnected and onHeadsetDisconnected, and read by
	 * isBluetoothConnected.
	 */
	private boolean headSetConnected;

	private boolean headSetAudioConnected;

	private boolean mIsStarted;
	
	public ZangiBluetoothUtils(Context context) {
		this.mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	
	private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
		@TargetApi(11)
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			Log.d(TAG, "Profile listener onServiceConnected");
			// If stop() ran before the asynchronous proxy arrived, the proxy is released here and
			// no receiver is registered, so stopBluetooth has nothing to undo.
			if (!mIsStarted) {
				mBluetoothAdapter.closeProfileProxy(profile, proxy);
				return;
			}
			mBluetoothHeadset = (BluetoothHeadset) proxy;
			List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
			Log.i(TAG, String.valueOf(devices.size()));
			if (devices.size() > 0) {
				// Only the first connected device is taken, so with two headsets the second is not
				// tracked until a broadcast names it.
				mConnectedHeadset = devices.get(0);
				onHeadsetConnected();
				Log.d(TAG, "Start count down bluetooth");
			}
			// Both actions go to the same receiver, which tells them apart by action string.
			mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
			mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
		}
		public void onServiceDisconnected(int profile) {
			Log.d(TAG, "Profile listener onServiceDisconnected");
			// Only the audio flag is cleared here; headSetConnected and mBluetoothHeadset keep
			// their values.
			onScoAudioDisconnected();
		}
	};

	private void onHeadsetConnected() {
		headSetConnected = true;
		for (ZangiBluetoothListener l : bluetoothListeners) {
			l.onBluetoothHeadsetConnected();
		}
	}

	private void onHeadsetDisconnected() {
		headSetConnected = false;
		for (ZangiBluetoothListener l : bluetoothListeners) {
			l.onBluetoothHeadsetDisconnected();
		}
	}

	private void onScoAudioConnected() {
		headSetAudioConnected = true;
		for (ZangiBluetoothListener l : bluetoothListeners) {
			l.onScoAudioConnected();
		}
	}

	private void onScoAudioDisconnected() {
		headSetAudioConnected = false;
		for (ZangiBluetoothListener l : bluetoothListeners) {
			l.onScoAudioDisconnected();
		}
	}
	
	private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
		@TargetApi(11)
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
				Log.d(TAG, "Action = " + action + "State = " + state);
				switch (state) {
				case BluetoothHeadset.STATE_DISCONNECTED:
					mConnectedHeadset = null;
					onHeadsetDisconnected();
					Log.d(TAG, "Headset disconnected");
					break;
				// A connecting headset changes nothing; the flag flips only on the connected or
				// disconnected state.
				case BluetoothHeadset.STATE_CONNECTING:
					break;
				case BluetoothHeadset.STATE_CONNECTED:
					mConnectedHeadset = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					onHeadsetConnected();
					Log.d(TAG, "Start count down");
					break;
				}
			} else {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 10); // 12 : STATE_AUDIO_CONNECTED, 11 : STATE_AUDIO_CONNECTING 
				if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					onScoAudioConnected();
					Log.d(TAG, "Headset audio connected");
				} else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
					onScoAudioDisconnected();
					Log.d(TAG, "Headset audio disconnected");
				}
			}
		}
	};
	
	@TargetApi(11)
	private boolean startBluetooth() {
		Log.d(TAG, "startBluetooth");
		// Fails fast when the device has no Bluetooth adapter or SCO audio cannot be used outside
		// a call.
		if (mBluetoothAdapter != null && mAudioManager.isBluetoothScoAvailableOffCall()) {
			try {
			if (mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET))
				return true;
			}catch (Exception ex) {
				Log.e(TAG, ex.getLocalizedMessage());
			}
		}
		Log.d(TAG, "Fail startBluetooth");
		return false;
	}

	@Override
	public void addBluetoothListener(ZangiBluetoothListener listener) {
		bluetoothListeners.add(listener);
	}

	@Override
	public boolean isBluetoothAudioConnected() {
		return headSetAudioConnected;
	}

	@Override
	public boolean isBluetoothConnected() {
		return headSetConnected;
	}

	@Override
	public void removeBluetoothListener(ZangiBluetoothListener listener) {
		bluetoothListeners.remove(listener);
	}
	
	public boolean start() {
		if (!mIsStarted) {
			mIsStarted = true;
			// The flag is raised before requesting the proxy so that the profile callback, which
			// checks it, does not close the proxy; it is then replaced by the result, so a refused
			// or failed request leaves the object stopped and start() may be retried.
			mIsStarted = startBluetooth();
		}
		return mIsStarted;
	}
	
	public void stop() {
		if (mIsStarted) {
			// Clearing the flag first means a proxy callback still on its way will close its proxy
			// instead of registering the receiver.
			mIsStarted = false;
			try {
			stopBluetooth();
			} catch(Exception e) {
				Log.e(TAG, "Can't stop bluetooth");
			}
		}
	}
	
	@TargetApi(11)
	protected void stopBluetooth() {
		Log.d(TAG, "stopBluetooth");
		// The receiver is registered only after mBluetoothHeadset is set, so this check pairs the
		// unregister with that registration.
		if (mBluetoothHeadset != null) {
			mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			mBluetoothHeadset = null;
		}
	}

}
