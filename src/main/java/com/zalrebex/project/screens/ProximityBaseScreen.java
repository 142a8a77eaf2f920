/*
 * An abstract screen that couples the proximity sensor to a proximity-screen-off wake lock.
 * onCreate registers the sensor listener and creates the lock. onSensorChanged then acquires or
 * releases the lock each time the near/far state flips, but drops the lock while audio goes to the
 * speakerphone or over Bluetooth. processProximityEvent lets another component switch this off
 * (unregister, release the lock, keep the screen on) or back on. onDestroyView and onDestroy
 * unregister the listener, and onDestroyView also releases a held lock.
 */
package com.zalrebex.project.screens;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.phone.event.ProximityEventProcessor;

public abstract class ProximityBaseScreen extends BaseScreen
		implements SensorEventListener, ProximityEventProcessor {

	protected static final String TAG = ProximityBaseScreen.class.getCanonicalName();

	public static boolean speakerOn = false;

	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private SensorManager mSensorManager;
	private Sensor mProximity;
	/**
	 * Last near state applied to the lock; the lock is touched only when a reading changes it, and
	 * releaseProximityLock resets it to false so the next near reading acquires again.
	 */
	private boolean isProximityNear;
	private int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

	private TelephonyManager telephonyManager;

	private Window window;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Must follow the SensorManager lookup above, because onProximity uses mSensorManager
		// straight away.
		onProximity();

        window = getActivity().getWindow();
        view = window.getDecorView().findViewById(android.R.id.content);

		telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

		powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// The lock is created only here, so every method that calls wakeLock relies on onCreate
		// having run first.
		wakeLock = powerManager.newWakeLock(wakeLockLevel, getClass().toString());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		offProximity();

		// The listener is already unregistered by offProximity, so leaving early only skips the
		// window changes.
		if (getActivity() == null) {
			return;
		}

		Log.i(TAG, "setKeepScreenOn in proximity base screen on destroy");
		WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();

		view.setKeepScreenOn(true);
		if (view.getKeepScreenOn()) {
			view.setKeepScreenOn(true);
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setVisibility(View.VISIBLE);
			getActivity().getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}

		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mSensorManager.unregisterListener(this);

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Looks up the default proximity sensor once and caches it, so later calls only re-register
	 * the listener.
	 */
	void onProximity() {
		if (mProximity == null) {
			mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	void offProximity() {
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Resetting isProximityNear matters: without it, a near reading after re-enabling would match
	 * the stale state and never acquire the lock.
	 */
	private void releaseProximityLock() {
		isProximityNear = false;
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (getActivity() == null) {
			return;
		}
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

			if (getContext() != null) {
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

				// With the speakerphone on, the screen stays on. Returning here first releases any
				// held lock and resets isProximityNear.
				if (audioManager != null && audioManager.isSpeakerphoneOn()) {
					releaseProximityLock();
					return;
				}
				if (getEngine().getZangiMediaRoutingService().isAudioGoesByBluetooth()) {
					releaseProximityLock();
					return;
				}
			}

			// Near means the reading is below both the sensor's maximum range and 3; a sensor with
			// range 5 reporting 0 is near and 5 is far, while one with range 1 reporting 1 is far
			// and 0 is near.
			boolean newIsNear = event.values[0] < Math.min(event.sensor.getMaximumRange(), 3);
			if (newIsNear != isProximityNear) {
				isProximityNear = newIsNear;
				try {
					if (isProximityNear) {
						// 20 * 60 * 1000 = 1,200,000 ms, so the lock releases itself after 20
						// minutes even if no far reading ever arrives.
						wakeLock.acquire(20 * 60 * 1000L);
					} else {
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "onSensorChanged CRASHH");
				}
			}
		}
	}

	@Override
	public void processProximityEvent(boolean isOn) {

        if (isOn) {
            offProximity();
            releaseProximityLock();

            if (getActivity() == null) {
                return;
            }

            Log.i(TAG, "setKeepScreenOn in proximity base screen");

            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();

            view.setKeepScreenOn(true);
            if (view.getKeepScreenOn()) {
                view.setKeepScreenOn(true);
                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                view.setVisibility(View.VISIBLE);
                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            onProximity();
        }
	}
}
