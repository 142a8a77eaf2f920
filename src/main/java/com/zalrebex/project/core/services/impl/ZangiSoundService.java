/*
 * Plays the app's call and UI sounds through a single eagerly created instance. The constructor
 * fetches the audio, vibrator and telephony services and preloads a ring-back tone and a silence
 * clip into a one-stream SoundPool on the voice-call stream. playId tracks the playing ring-back
 * stream so that stop, rePlaySound and stopRingBackTone can act on it. UI sounds use MediaPlayers
 * that callers must create through the init methods before the matching start method plays
 * anything, and they stay silent while the cached system volume is 0. DTMF, message and delete
 * sounds create their players on first use.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.services.IZangiSoundService;
import com.zalrebex.project.core.utils.Log;

public class ZangiSoundService extends BaseService implements IZangiSoundService {
	private final static String TAG = ZangiSoundService.class.getCanonicalName();
	private static final int TONE_RELATIVE_VOLUME = 100;
	/**
	 * Serves both as the ToneGenerator volume on its 0–100 scale and as the startTone duration in
	 * milliseconds.
	 */
	private static final int TONE_DTMF_VOLUME = 50;
	
	private static final ZangiSoundService instance = new ZangiSoundService();

	private Uri ringToneUri;
	private Uri inCallRingToneUri;
	
	private MediaPlayer openPanelPlayer, closePanelPlayer, cancelVoiceMessagePlayer, 
		openScreenPlayer, receiveMessagePlayer, senFilePlayer, chatButtonsPlayer;
	private ToneGenerator mDTMFPlayer = null;	

	
	private AudioManager audioManager;
	private TelephonyManager telephonyManager;
	private SoundPool soundPool;
	private int ringBackToneId;
	private int silence;
	private int playId;
	
	private Uri OutgoingCallToneUri;
	protected Ringtone mRingtonePlayer;
	private boolean isRinging = false;
	private Vibrator mVibrator;
	private MediaPlayer mMediaPlayerSound;
	private MediaPlayer mMediaPlayerOutgoingCalSound;
	private MediaPlayer mMediaPlayerOutgoingCallSound;
	protected Ringtone mNotificationPlayer;
	private MediaPlayer mMediaPlayerNotificationSound;
	private MediaPlayer mMediaPlayerDeleteSound;
	private MediaPlayer mMediaPlayerMsgSound;

	private static final int TONE_DELETE_VOLUME = 70;
	private static final int TONE_DELETE_MAX_VOLUME = 100;
	
	/**
	 * -1 means not read yet: getStreamVolume fills it once from STREAM_SYSTEM, and setStreamVolume
	 * can override it.
	 */
	private int streamVolume = -1;

	public ZangiSoundService() {
		playId = 0;
		audioManager = (AudioManager) MainApplication.Companion.getMainContext().getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) MainApplication.Companion.getMainContext().getSystemService(Context.VIBRATOR_SERVICE);
		telephonyManager = (TelephonyManager) MainApplication.Companion.getMainContext().getSystemService(Context.TELEPHONY_SERVICE);

		// maxStreams is 1, so at most one of the preloaded clips plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
		// load is asynchronous and returns sample ids; a play issued before loading finishes
		// produces no sound.
		ringBackToneId = soundPool.load(MainApplication.Companion.getMainContext(), R.raw.outgoing_higher, 1);
		silence = soundPool.load(MainApplication.Companion.getMainContext(), R.raw.silence, 1);
	}
	
	public static ZangiSoundService getInstance() {
		return instance;
	}
	
	public boolean start() {
		Log.d(TAG, "starting...");
		
		return true;
	}

	/**
	 * Stops the ring-back stream and any playing call sounds, then drops the ringtone and the DTMF
	 * generator, so startDTMF builds a new ToneGenerator next time. Each player is checked again
	 * inside its lock because another thread may have cleared the field.
	 */
	public boolean stop()  {
		Log.d(TAG, "stopping...");
		soundPool.stop(playId);
		
		if (mMediaPlayerSound != null ) {
			synchronized (mMediaPlayerSound) {
				if (mMediaPlayerSound != null && mMediaPlayerSound.isPlaying()) {
					mMediaPlayerSound.stop();
				}
			}
		}
		
		if (mMediaPlayerOutgoingCalSound != null ) {
			synchronized (mMediaPlayerOutgoingCalSound) {
				if (mMediaPlayerOutgoingCalSound != null && mMediaPlayerOutgoingCalSound.isPlaying()) {
					mMediaPlayerOutgoingCalSound.stop();
				}
			}
		}
		
		if (mRingtonePlayer != null) {
			synchronized (mRingtonePlayer) {
				if (mRingtonePlayer != null) {
					if (mRingtonePlayer.isPlaying()) {
						mRingtonePlayer.stop();
					}
					
					mRingtonePlayer = null;
				}
			}
		}
		
		if (mDTMFPlayer != null) {
			synchronized (mDTMFPlayer) {
				if (mDTMFPlayer != null) {
					mDTMFPlayer.release();
					mDTMFPlayer = null;
				}
			}
		}
		
		return true;
	}

	/**
	 * Creates the sms player on first call. MediaPlayer.create returns null on failure, and then
	 * nothing plays.
	 */
	public synchronized void msgSound() {
		if (mMediaPlayerMsgSound == null) {
			initMsgSound();
		}

		if (mMediaPlayerMsgSound != null) {
			mMediaPlayerMsgSound.start();
		}
	}
	
	/**
	 * Reads the system-stream volume only once, so later volume changes reach the UI sounds only
	 * through setStreamVolume; any value other than 0 lets them play.
	 */
	private int getStreamVolume() {
        if (streamVolume == -1) {
            streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
		return streamVolume;
	}

	private synchronized void initDeleteSound() {
		if (mMediaPlayerDeleteSound == null) {
			mMediaPlayerDeleteSound = MediaPlayer.create(MainApplication.Companion.getMainContext(), R.raw.delete);
			
			 // 1 - ln(100-70)/ln(100) = 1 - 3.40/4.61 ≈ 0.26, applied to both channels as the
			 // MediaPlayer 0–1 scalar.
			 if (mMediaPlayerDeleteSound != null) {
		            // Set the volume of the tone to be about 70% of max.
		            float volume = (float) (1 - (Math.log(TONE_DELETE_MAX_VOLUME - TONE_DELETE_VOLUME) 
		                    / Math.log(TONE_DELETE_MAX_VOLUME)));

		            mMediaPlayerDeleteSound.setVolume(volume, volume);
		       }
		}
	}

	public synchronized void deleteSound() {
		if (mMediaPlayerDeleteSound == null) {
			initDeleteSound();
		}

		if (mMediaPlayerDeleteSound != null) {
			// Rewinding first lets repeated deletes restart the clip from its beginning.
			mMediaPlayerDeleteSound.seekTo(0);
			mMediaPlayerDeleteSound.start();
		}
	}

	private synchronized void initMsgSound() {
		if (mMediaPlayerMsgSound == null) {
			mMediaPlayerMsgSound = MediaPlayer.create(MainApplication.Companion.getMainContext(), R.raw.sms);
		}
	}

	/**
	 * Pattern: no delay, 700 ms on, 1500 ms off, repeating from index 0 until cancelled. While a
	 * cellular call is ringing or active, vibration is cancelled instead.
	 */
	private void startVibration() {
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			long[] pattern = { 0, 700, 1500 };
			mVibrator.vibrate(pattern, 0);
		} else {
			mVibrator.cancel();
		}
	}

	private void stopVibration() {
		mVibrator.cancel();
	}
	
	/**
	 * Does nothing unless isRinging is set. Silent mode cancels vibration, and vibrate and normal
	 * modes both start it, so no audible ringtone is played here.
	 */
	public synchronized void reproduceRingTone() {
		if (!isRinging) {
			return;
		}

		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			stopVibration();
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			startVibration();
			break;
		default:
			startVibration();
		}
	}

	@Override
	public boolean isInCallMode() {
		return audioManager.getMode() == AudioManager.MODE_IN_CALL
				|| audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
	}

	/**
	 * Loop count -1 repeats the tone until it is stopped; the returned stream id is kept in
	 * playId.
	 */
	public  synchronized void startRingBackTone() {
		playId = soundPool.play(ringBackToneId, 1, 1, 0, -1, 1);
	}

	public synchronized void stopRingBackTone() {
		soundPool.stop(playId);
		// Resetting to 0 also tells a pending rePlaySound callback not to restart the tone.
		playId = 0;
	}
	
	/**
	 * Digits 0–9 map to their DTMF tones, 10 to the star tone and 11 to the pound tone; other
	 * values are ignored. The generator is created on first use on the music stream, and a
	 * creation failure only disables the tones.
	 */
	public synchronized void startDTMF(int number) {
		if (mDTMFPlayer == null) {
            // Creating the tone generator may fail, so catch the RuntimeException
            // and go on without DTMF tones.
            try {
                mDTMFPlayer = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_DTMF_VOLUME);
            } catch (RuntimeException e) {
                Log.w(TAG, "Exception caught while creating local tone generator: " + e);
                mDTMFPlayer = null;
            }
        }
		
		if (mDTMFPlayer != null) {
			synchronized (mDTMFPlayer) {
				if (mDTMFPlayer != null)
					switch (number) {
					case 0:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_0, TONE_DTMF_VOLUME);
						break;
					case 1:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_1, TONE_DTMF_VOLUME);
						break;
					case 2:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_2, TONE_DTMF_VOLUME);
						break;
					case 3:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_3, TONE_DTMF_VOLUME);
						break;
					case 4:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_4, TONE_DTMF_VOLUME);
						break;
					case 5:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_5, TONE_DTMF_VOLUME);
						break;
					case 6:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_6, TONE_DTMF_VOLUME);
						break;
					case 7:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_7, TONE_DTMF_VOLUME);
						break;
					case 8:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_8, TONE_DTMF_VOLUME);
						break;
					case 9:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_9, TONE_DTMF_VOLUME);
						break;
					case 10:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_S, TONE_DTMF_VOLUME);
						break;
					case 11:
						mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_P, TONE_DTMF_VOLUME);
						break;
					default:
						break;
					}
			}
		}
	}

	public synchronized void startOpenPanelSound() {
		
		if (openPanelPlayer != null && getStreamVolume() != 0) {
			openPanelPlayer.start();
		}
	}
	
	public synchronized void startChatButtonsSound() {
		
		if (chatButtonsPlayer != null && getStreamVolume() != 0) {
			chatButtonsPlayer.start();
		}
	}
	
	public synchronized void startClosePanelSound() {
		if(closePanelPlayer != null && getStreamVolume() != 0) {
			closePanelPlayer.start();
		}
	}
	
	public synchronized void startOpenScreenSound() {
		if(openScreenPlayer != null && getStreamVolume() != 0) {
			openScreenPlayer.start();
		}
	}
	
	public synchronized void startSendFileSound() {
		if(senFilePlayer != null && getStreamVolume() != 0) {
			senFilePlayer.start();
		}
	}
	
	public synchronized void startCancelVoiceMessageSound() {
		if(cancelVoiceMessagePlayer != null && getStreamVolume() != 0) {
			cancelVoiceMessagePlayer.start();
		}
	}
	
	public synchronized void startReceiveMessageSound() {
		if(receiveMessagePlayer != null && getStreamVolume() != 0) {
			receiveMessagePlayer.start();
		}
	}

	/**
	 * Interrupts the ring-back with one pass of the silence clip. After 500 ms on the main handler
	 * it restarts the tone, but only if no stopRingBackTone has reset playId meanwhile.
	 */
	public synchronized void rePlaySound() {
		soundPool.stop(playId);
		soundPool.play(silence, 1, 1, 0, 0, 1);
		MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(playId != 0)
					startRingBackTone();
			}
		}, 500);
	}
	
	/**
	 * Initialises once, so a later call with another resource keeps the first player. Only this
	 * method and initChatButtonsSound catch creation exceptions; the other init methods let them
	 * propagate.
	 */
	public synchronized void initOpenPanelSound(final int res) {
		
		if(openPanelPlayer == null) {
			try {
				openPanelPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), res);
			} catch (Exception e) {
				Log.e(TAG, "can't open sound resId = " + res);
			}
		}
	}
	
	public synchronized void initChatButtonsSound(int res) {
		
		if(chatButtonsPlayer == null) {
			try {
				chatButtonsPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), res);
			} catch (Exception e) {
				Log.e(TAG, "Can't init sound, error = " + e.getLocalizedMessage());
			}

		}
	}
	
	public synchronized void initClosePanelSound(int res) {
		
		if(closePanelPlayer == null) {
			closePanelPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), res);
		}
	}
	
	public synchronized void initOpenScreenSound(int res) {
		
		if(openScreenPlayer == null) {
			openScreenPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), res);
		}
	}
	
	public synchronized void initCancelVoiceMessageSound(int res) {
		
		if(cancelVoiceMessagePlayer == null) {
			cancelVoiceMessagePlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), res);
		}
	}
	
	public synchronized void initReceiveMessageSound(int res) {
		
		if(receiveMessagePlayer == null) {
			receiveMessagePlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), res);
		}
	}
	
	public synchronized void initSendFileSound(int res) {
		
		if(senFilePlayer == null) {
			senFilePlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), res);
		}
	}

    /**
     * Overrides the cached volume checked by the start…Sound methods: 0 mutes them, and -1 makes
     * the next read query the system again.
     */
    @Override
    public void setStreamVolume(int streamVolume) {
        this.streamVolume = streamVolume;
    }
}
