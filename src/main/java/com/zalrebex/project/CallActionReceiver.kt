/*
 * Handles the answer and decline buttons of an incoming-call notification. An answer first tells
 * the signalling service that the app has left background mode, then accepts the current AV
 * session. Only when the accept succeeds does it post a foreground notification, store a call
 * screen state in the screen service arguments and open CallingFragmentActivity. A decline ends
 * the current session, or the active one if there is no current one, and then always stops the
 * foreground service.
 */
package com.zalrebex.project

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.managers.SignalingManager
import com.zalrebex.project.screens.CallingFragmentActivity

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Both extras default to false, so an intent with neither one does nothing. If both are
        // true, only the answer path runs.
        if (intent?.getBooleanExtra("action_answer", false) == true) {
            // This is sent before the accept is tried, so it happens even when the accept fails.
            Engine.getInstance().signallingService.sendBkgModeToServer(false)
            if (AVSession.getCurrentAvSession() != null && AVSession.getCurrentAvSession()!!.isCallStartFromVideo()) {
                if (acceptCall()) {
                    answerButtonClickInCallNotification(intent)
                }
            } else {
                if (acceptCall()) {
                    answerButtonClickInCallNotification(intent)
                }
            }
        } else if (intent?.getBooleanExtra("action_decline", false) == true) {
            declineButtonClickInCallNotification()
        }
    }

    private fun answerButtonClickInCallNotification(intent: Intent?) {
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CALL_FORGROUND_NOTIFICATION, intent)
        val callScreenState: Int
        // The accept uses the current session, but the screen state is read from the active
        // session.
        val session = AVSession.getActiveSession()
        if (session != null && session.isConference()) {
            // The value is 4 for a conference and 2 otherwise. CallingFragmentActivity reads it
            // later through Constants.CALL_SCREEN_STATE.
            callScreenState = 4
            Engine.getInstance().getScreenService().getArguments().putInt(Constants.CALL_SCREEN_STATE, callScreenState)
        } else {
            callScreenState = 2
            Engine.getInstance().getScreenService().getArguments().putInt(Constants.CALL_SCREEN_STATE, callScreenState)
        }
        goToCallScreen()
    }

    private fun acceptCall(): Boolean {
        val currentAvSession = AVSession.getCurrentAvSession()
        // Returns false when there is no current session, so no screen is opened.
        return currentAvSession != null && currentAvSession.acceptCall()
    }

    private fun goToCallScreen() {
        val intent = Intent(MainApplication.mainContext, CallingFragmentActivity::class.java)
        // NEW_TASK is required because a receiver starts this activity from the application
        // context. CLEAR_TOP removes any activities stacked above an existing
        // CallingFragmentActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        MainApplication.mainContext.startActivity(intent)
    }

    private fun declineButtonClickInCallNotification() {

        var session = AVSession.getCurrentAvSession()
        // The hangUpCallInScreen flag is set only on the current session, never on the active
        // session used as a fallback.
        session?.hangUpCallInScreen = true
        if (session == null) {
            session = AVSession.getActiveSession()
        }
        if (session != null) {
            // A fake call is checked before a conference, so a fake conference call is also ended
            // through hangUpFakeCall.
            if (session.isInFakeCallState()) {
                session.hangUpFakeCall()
            } else if (session.isConference()) {
                val registeredUserId = ZangiEngineUtils.getCurrentRegisteredUserId()
                if (ConferenceManager.callMembersMap != null && ConferenceManager.callMembersMap!!
                        .get(registeredUserId) != null
                ) {
                    val cm = ConferenceManager.callMembersMap!!.get(registeredUserId)
                    // Inside a conference, the call is declined while this user's own member
                    // record is not IN_CALL. Once the user has joined, or has no record, the call
                    // is hung up instead.
                    if (cm!!.callState !== ChatMember.CallState.IN_CALL) {
                        session.declineConferenceCall()
                    } else {
                        session.hangUpCall()
                    }
                } else {
                    session.hangUpCall()
                }
            } else {
                session.hangUpCall()
            }
        }
        // This runs even when no session was found.
        SignalingManager.stopOnForegroundService()
    }
}
