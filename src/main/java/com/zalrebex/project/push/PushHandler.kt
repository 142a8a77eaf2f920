/*
 * Handles incoming push data messages. onMessageReceived wires the conversation and signaling
 * managers into the engine, then hands onReceive to mainThread. onReceive drops messages without a
 * token. Otherwise it dispatches the map by its status_zangi value, wakes signaling, and in debug
 * builds checks registration later. Known statuses first take a 5000 ms wake lock, and NewUser
 * also flags the sender's numbers and shows a join notification.
 */
package com.zalrebex.project.push

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.mainDelay
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.ZangiContactUtils
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.managers.SignalingManager
import com.zalrebex.project.screens.ConversationManager

object PushHandler {

    /**
     * Xiaomi, Huawei and Asus devices get the full wake lock and all others the partial one, both
     * for 5000 ms. The engine and signaling state are then logged.
     */
    private fun acquireLockForDevice() {
        if (DeviceManager.isXiaomi || DeviceManager.isHuawei || DeviceManager.isAsus) {
            SystemServiceManager.acquireFullWakeLock(5000)
            Log.i(TAG, "BT -> FULL WAKE LOCK REQUESTED")
        } else {
            SystemServiceManager.acquirePowerLock(5000)
            Log.i(TAG, "BT -> PARTIAL WAKE LOCK REQUESTED")
        }
        Log.i(
            TAG,
            java.lang.String.format(
                "BT -> Engine started = %b,  Signaling registered =%b",
                Engine.getInstance().isStarted(),
                Engine.getInstance().signallingService.isRegistered
            )
        )
    }


    /**
     * Only NewUser, Call, Message and Missed, compared ignoring case, take a lock; any other
     * status, including an empty one, is only logged.
     */
    private fun acquireLockIfNeeded(status: String) {
        if (isNewUserPush(status) || isCallPush(status) || isMessagePush(status) || isMissedPush(
                status
            )
        ) {
            acquireLockForDevice()
        } else {
            Log.i(TAG, "BT -> Unnormal push WAAAARRRRRRRRRNNNNIIIIIIINNNNNNGGGGGGGGGGGGGGGGGG")
        }
    }


    /**
     * The lookup first tries the raw from_zangi number. If that fails, it retries with the zip
     * code stripped and a leading 0 added; for example, with zip code 49, 4915123 becomes 015123.
     * Pushes about the user's own contact end here.
     */
    private fun handleNewUserPush(map: Map<*, *>) {
        var fromNumber = map["from_zangi"] as String?
        var contact: Contact? = ContactsManager.getContactByNumber(fromNumber)

        if (contact != null && contact.isMe()) {
            return
        }
        Log.i(TAG, "!!!!!Joined number=$fromNumber")
        if (contact == null) {
            if (fromNumber != null) {
                // removePrefix leaves the number whole when it lacks the zip code, and a 0 is
                // still prepended.
                fromNumber = "0" + fromNumber.removePrefix(ZangiEngineUtils.getZipCode())
            }
            contact = ContactsManager.getContactByNumber(fromNumber)
        }

        if (contact != null && fromNumber != null) {
            val numbers = contact.contactNumbers
            // Each number equal to the sender in E.164 or raw form gets isZangi = 1 and is saved.
            for (n in numbers) {
                if (fromNumber == n.e164Number || fromNumber == n.number) {
                    n.isZangi = 1
                    ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(n)
                }
            }

        }

        if (contact != null) {
            ZangiContactUtils.fillProfileToContact(
                contact,
                ZangiContactUtils.isShowContactProfile(contact),
                contact.ppUriSuffix
            )
            val joinToText = contact.getName() + " " + MainApplication.mainContext.getString(R.string.just_joined_to)
            Engine.getInstance().showContactJoin(R.drawable.join_icon_notification, joinToText, contact, fromNumber)
        }
    }


    /**
     * Pushes arriving while autoLogin is false return before any wake lock.
     */
    private fun handlePushIntent(map: Map<*, *>) {
        if (!LoginManager.autoLogin) {
            Log.e(TAG, "recived push from server, when app not log in")
            return
        }
        // A missing status becomes an empty string, which matches no known status.
        var status = map["status_zangi"] as String?

        if (status == null) {
            status = ""
        }
        Log.i(TAG, "BT -> !!!!!GCM message status= $status")
        acquireLockIfNeeded(status)

        // Call, Message and Missed pushes only take the wake lock here.
        if (isNewUserPush(status)) {
            handleNewUserPush(map)
        }
    }

    private fun isCallPush(status: String): Boolean {
        return "Call".equals(status, ignoreCase = true)
    }

    private fun isMessagePush(status: String): Boolean {
        return "Message".equals(status, ignoreCase = true)
    }

    private fun isMissedPush(status: String): Boolean {
        return "Missed".equals(status, ignoreCase = true)
    }

    private fun isNewUserPush(status: String): Boolean {
        return "NewUser".equals(status, ignoreCase = true)
    }

    /**
     * A null token stops everything, including the signaling wake-up; a null map skips only status
     * handling.
     */
    internal fun onReceive(map: Map<*, *>?, token: String?) {
        Log.i(TAG, "BT - > FCM/firebase DATA onReceive  intent = $map")

        if (token == null) {
            Log.e(
                TAG,
                "BT -> !!!!!Invalid Device Token old " + Engine.getInstance().configurationService.getString(
                    ZangiConfigurationEntry.PROPERTY_REG_ID,
                    null
                )
            )
            return
        }
        if (map != null) {
            handlePushIntent(map)
        }
        Log.i(TAG, "BT -> PING-PONG onReceive END  intent = $map")
        // This runs for every push that has a token, whatever its status or login state.
        ZangiEngine.getInstance().signallingService.wakeFromPush()
        showPushTestNotificationIfNotConnected()
    }

    /**
     * Debug builds only: after 4000 ms, if signaling is still unregistered, a Test/PushTest
     * notification is shown.
     */
    private fun showPushTestNotificationIfNotConnected() {
        if (Constants.IS_DEBUG) {
            mainDelay( {
                if (!Engine.getInstance().signallingService.isRegistered) {
                    Engine.getInstance().showDebugNotification("Test", "PushTest")
                }
            }, 4000)
        }
    }


    /**
     * The managers are assigned on the calling thread before onReceive goes to mainThread, so they
     * are set before processing starts.
     */
    fun onMessageReceived(token: String?, map: Map<*, *>?) {
        Log.i(TAG, "BT - > onMessageReceived start")
        Engine.getInstance().messagingService.conversationManager = ConversationManager
        Engine.getInstance().signallingService.signalingManager = SignalingManager
        Engine.getInstance().storageService.setConversationManager(ConversationManager)

        mainThread {
            onReceive(map, token)
        }
        Log.i(TAG, "BT - > onMessageReceived Finish")
    }
}
