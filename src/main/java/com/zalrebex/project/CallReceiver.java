/*
 * Registers a phone-state listener each time a broadcast arrives, then uses cellular call-state
 * changes to hold, resume or hang up the app's active audio/video session. The static
 * sRegisteredListener lets a new receiver instance unregister the previous instance's listener
 * before registering its own. The static mWasRinging flag carries state between callbacks, and it
 * decides whether going off-hook holds the in-app call. Ringing and off-hook states also broadcast
 * the caller number to the app's own package.
 */
package com.zalrebex.project;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.ZangiInviteSession;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiPredicate;

public class CallReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = CallReceiver.class.getCanonicalName();
    private Intent mIntent;
    private Context mContext;
    private TelephonyManager mTelephonyManager;
    /**
     * Static because each receiver instance has its own phoneStateListener, so a later instance
     * needs this reference to unregister the earlier one.
     */
    private static PhoneStateListener sRegisteredListener;
    /**
     * Set when a cellular call rings or goes off-hook while a session is active. Cleared on idle
     * when a session exists.
     */
    public static boolean mWasRinging;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "CALL_STATE_OFFHOOK -> onReceive");
        mContext = context;
        mIntent = intent;
        try {
            // getSystemService may return null, so registration is skipped in that case rather
            // than failing.
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null) {
                if (sRegisteredListener != null) {
                    // Without this, listeners from earlier broadcasts would keep firing and repeat
                    // the hold, resume or hang-up actions.
                    mTelephonyManager.listen(sRegisteredListener, PhoneStateListener.LISTEN_NONE);
                }
                sRegisteredListener = phoneStateListener;
                mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't create TelephonyManager, error = " + e.getLocalizedMessage());
        }


    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Every state change is dropped once the registration service reports that its
            // background time limit has been reached.
            if (RegistrationService.INSTANCE.isTimeReachedInBackground()) {
                return;
            }
            Log.i(TAG, "INCOMING_CALL_NUMBER ==== " + incomingNumber);
            Log.i(TAG, "CALL_STATE==== " + state);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                String number = "no_cli";
                // Null and numbers of four characters or fewer are sent as "no_cli". For example,
                // "1234" becomes "no_cli" while "12345" is sent unchanged.
                if (incomingNumber != null && incomingNumber.length() > 4) {
                    number = incomingNumber;
                }
                Log.i(TAG, "INCOMING_CALL_NUMBER_SEND_BR ==== " + incomingNumber);
                sendBroadcastWithCallNumber(number);
            }
            // A null result means no active in-app session, and each case below branches on that.
            AVSession mAVSession = AVSession.getSession(new ZangiPredicate<AVSession>() {
                @Override
                public boolean apply(AVSession session) {
                    return session != null && session.isActive();
                }
            });
            Log.i(TAG, "CALL_STATE_OFFHOOK -> START");
            switch (state) {
                default:
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> default");
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_IDLE");
                    if (mAVSession != null) {
                        // Resumes only a call that is locally held, which is the state the
                        // off-hook case below can leave it in.
                        if (mAVSession.isLocalHeld()) {
                            mAVSession.resumeCall();
                        }
                        mWasRinging = false;
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_RINGING");
                    // With no session, ringing is only announced to the app. With a session, the
                    // flag is recorded so that a following off-hook holds the call.
                    if (mAVSession == null) {
                        MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.voltamovement.org.voltasecurecommunications.CALL_RECIVER"));
                    } else {
                        mWasRinging = true;
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mAVSession == null) {
                        Log.i(TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");
                        MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.voltamovement.org.voltasecurecommunications.CALL_RECIVER"));
                        break;
                    }
                    // An established call is held only if ringing came first. A session not yet in
                    // a call is hung up instead.
                    if (mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL) {
                        Log.i(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
                        if (!mAVSession.isLocalHeld()) {
                            if (mWasRinging) {
                                Log.i(TAG, "CALL_STATE_OFFHOOK -> !mAVSession.isLocalHeld() && mWasRinging");
                                mAVSession.holdCall();
                            }
                        }
                    } else {
                        Log.i(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
                        mAVSession.hangUpCall();
                    }
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> FINISH");
                    // Any off-hook with a session sets the flag, so a second off-hook before idle
                    // also holds the call.
                    mWasRinging = true;
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * setPackage limits delivery to receivers in the app's own package.
     */
    public void sendBroadcastWithCallNumber(String phoneNumber) {
        Context mainContext = MainApplication.Companion.getMainContext();
        Intent intent = new Intent("com.voltamovement.org.voltasecurecommunications.CALLING_PHONE_NUMBER_FOR_LOGIN");
        intent.setPackage(mainContext.getPackageName());
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.PHONE_NUMBER_FOR_LOGIN", phoneNumber);
        mainContext.sendBroadcast(intent);
    }
}
