/*
 * Singleton that manages per-conversation mute records held by the storage service. Lookups reduce
 * a jid with getNumberFromJidWithoutPlus and pass the result through checkMuteState. That method
 * deletes expired or NOT_MUTED records and posts a MUTE_CHANGED notification, so any read may also
 * change storage. Muting and unmuting update storage and the conversation's current mute, then
 * post the same notification. One shared Timer, created lazily by either startMuteCheckTimer
 * overload, polls the mutes every two seconds and stops itself when nothing is left to watch.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Intent;

import com.zalrebex.project.core.model.mute.Mute;
import com.zalrebex.project.core.model.mute.Mute.MuteType;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.IZangiMuteService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ZangiMuteService extends BaseService implements IZangiMuteService{
    private final String TAG = ZangiMuteService.class.getCanonicalName();
	public interface OnMuteFinishedCallback {
		public void onMuteFinished(boolean isChanged);
	}

	@Override
	public Mute getMute(Conversation _conv) {
		if (_conv == null) {
			return null;
		}
		return getMute( _conv.getConversationJid());
	}

	@Override
	public MuteType getMutedType(Conversation _conv) {
		if (_conv == null) {
			return null;
		}
		return getMutedType(_conv.getConversationJid());
	}

	/**
	 * Packs the mute type, conversation id and end time into an Intent and posts it through
	 * NotificationCenter. The end time is 0L when no mute is given.
	 */
	private void broadcastMute(Mute _mute, Long convId, MuteType type) {
		Intent intent = new Intent("com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED");
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_TYPE", type);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_CONVID", convId);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_TILL_WHEN", _mute != null ? _mute.getWhenMuteEnding() : 0L);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MUTE_CHANGED, intent);
	}

	/**
	 * Returns the mute if it is still active; otherwise broadcasts the
	 * unmute, deletes the mute from storage and returns null.
	 *
	 * @param _mute
	 * @return returns actual mute if it exists, otherwise return null
	 */
	private Mute checkMuteState(Mute _mute) {
		if (_mute == null) {
			return null;
		}
		long mutedTime = _mute.getMutedTime();
		long mutedInterval = _mute.getMutedInterval();
		long currentTime = getCurrentTime();
		switch (_mute.getMuteType()) {
		case NOT_MUTED: {
            broadcastMute( _mute, _mute.getConvId(), com.zalrebex.project.core.model.mute.Mute.MuteType.NOT_MUTED);
            getStorageService().deleteMute(_mute);
            return null;
		}
		
		case MUTED_FOREVER: {
            return _mute;
		}

		case MUTED_15_MIN:
		case MUTED_60_MIN:
		case MUTED_24_HRS:
		case MUTED_8_HRS: {
            // A timed mute stays active while mutedTime + mutedInterval is in the future. Example:
            // muted at 1,000,000 ms with a 900,000 ms interval, it stays active until the clock
            // reaches 1,900,000, then it is deleted and reported as NOT_MUTED.
            if (mutedTime + mutedInterval > currentTime) {
                return _mute;
            } else {
                broadcastMute( _mute, _mute.getConvId(), com.zalrebex.project.core.model.mute.Mute.MuteType.NOT_MUTED);
                getStorageService().deleteMute(_mute);
                return null;
            }
		}
		}
        // Reached for mute types not listed in the switch, which are treated like an expired mute.
        broadcastMute( _mute, _mute.getConvId(), com.zalrebex.project.core.model.mute.Mute.MuteType.NOT_MUTED);
        getStorageService().deleteMute(_mute);
        return null;
		
	}

	private long getCurrentTime() {
		return System.currentTimeMillis();
	}

	private static class InstanceHolder {
		private final static ZangiMuteService instance = new ZangiMuteService();
	}

	public static ZangiMuteService getInstance() {
		return InstanceHolder.instance;
	}

    @Override
	public boolean muteConversation(Conversation _conv, MuteType _type) {
		// Personal conversations are refused at once. The storage result decides whether the
		// conversation and listeners are updated, but the check timer is started either way.
		if (_conv.isPersonal()) {
			return false;
		}
		Mute mute = Mute.createMuteByConversation(_conv, _type, getCurrentTime());
		if (mute == null) {
			return false;
		}

		boolean result = getStorageService().insertOrUpdateMute(mute);

        if (result) {
            _conv.setCurrentMute(mute);
            broadcastMute( mute, _conv.getConversationFildId(), _type);
        }

        startMuteCheckTimer(_conv);
		
		return result;
	}
	
	/**
	 * Shared by both startMuteCheckTimer overloads and by stopMuteCheckTimer; it is non-null while
	 * a poll is scheduled, so at most one timer runs at a time.
	 */
	Timer checkTimer = null;
	
    @Override
	public synchronized void startMuteCheckTimer(final Conversation conv) {
		// When a timer already exists, this call does nothing and conv is ignored, so the first
		// caller's conversation decides what the timer watches. Each tick counts that
		// conversation's mutes other than MUTED_FOREVER and stops the timer at zero. An expired
		// mute is still counted on the tick that deletes it, so the timer stops on a later tick.
		if (checkTimer == null) {
			checkTimer = new Timer();
			Log.i(TAG, "mute timer create");
			TimerTask timerTask = new TimerTask() {
				public void run() {
					Log.i(TAG, "mute timer tick");
					List<Mute> uploadList = getStorageService().getAllMutes();
					int count = 0;
					for (Mute mute : uploadList) {
						if (conv != null && mute != null
								&& mute.getConvId() == conv.getConversationFildId()) {
							checkMuteState(mute);
							if (mute.getMuteType() != MuteType.MUTED_FOREVER)
								count++;
						}
					}
					if (count <= 0) {
						stopMuteCheckTimer();
					}
				}
			};

			// First run after 2000 ms, then every 2000 ms on the timer's own background thread.
			checkTimer.schedule(timerTask, 2000, 2000);
		}
	}

	@Override
	public synchronized void stopMuteCheckTimer() {
		if (checkTimer != null) {
			Log.i(TAG, "mute timer destroy");
			// May be called from inside the timer's own task; the running tick finishes and no
			// further ticks run.
			checkTimer.cancel();
			checkTimer = null;
		}
	}

    @Override
	public boolean unMuteConversation(Conversation _conv) {
		// Personal conversations are refused. A NOT_MUTED record is built only to identify what to
		// delete, and the conversation is cleared and listeners are told only when the delete
		// succeeds.
		if (_conv.isPersonal()) {
			return false;
		}
		MuteType muteType = MuteType.NOT_MUTED;
		Mute mute = Mute.createMuteByConversation(_conv, muteType,
				getCurrentTime());
		if (mute == null) {
			return false;
		}
		boolean isDeleted = getStorageService().deleteMute(mute);
		if (isDeleted) {
			_conv.setCurrentMute(null);
			broadcastMute(mute, _conv.getConversationFildId(), muteType);
		}

		return isDeleted;
	}

    @Override
	public boolean start() {
		return true;
	}

    @Override
	public boolean stop() {
		return true;
	}

    @Override
    public Mute getMute(String muteStrId) {
        // Null or empty ids return null without touching storage.
        if (ZangiStringUtils.isNullOrEmpty( muteStrId)) {
            return null;
        }
        muteStrId = ZangiEngineUtils.getNumberFromJidWithoutPlus(muteStrId);
        Mute mute = getStorageService().getMuteByStrId( muteStrId);
        return checkMuteState( mute);
    }

    @Override
    public MuteType getMutedType(String muteStrId) {
        if (ZangiStringUtils.isNullOrEmpty( muteStrId)) {
            return null;
        }
        muteStrId = ZangiEngineUtils.getNumberFromJidWithoutPlus(muteStrId);
        // Going through checkMuteState means an expired record is deleted here and null is
        // returned instead of its old type.
        Mute mute = checkMuteState(getStorageService().getMuteByStrId( muteStrId));
        if (mute == null) {
            return null;
        }
        return mute.getMuteType();
    }

    @Override
    public synchronized void startMuteCheckTimer() {
        // Unlike the conversation overload, this tick checks every stored mute and stops only when
        // storage holds no mutes at all, so any MUTED_FOREVER record keeps it running. The count
        // comes from the list fetched before deletions, so the timer stops on the tick after the
        // last record is removed.
        if (checkTimer == null) {
            checkTimer = new Timer();
            Log.i(TAG, "mute timer create");
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    Log.i(TAG, "mute timer tick");
                    List<Mute> uploadList = getStorageService()
                            .getAllMutes();
                    for (Mute mute : uploadList) {
                        if (mute != null) {
                            checkMuteState(mute);

                        }
                    }
                    int count = uploadList.size();
                    if (count <= 0) {
                        stopMuteCheckTimer();
                    }
                }
            };

            checkTimer.schedule(timerTask, 2000, 2000);
        }
    }

}
