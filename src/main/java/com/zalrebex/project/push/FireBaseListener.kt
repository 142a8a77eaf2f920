/*
 * Handles Firebase push messages: onMessageReceived wires ConversationManager and SignalingManager
 * into the engine services, runs the device-token check, then posts onReceive to the main thread.
 * onReceive drops the push when no registration ID is stored or the sender is null. Only while
 * LoginManager.autoLogin is set does it branch on the case-insensitive status_zangi value, calling
 * acquireLockForDevice for each known status. A NewUser push also finds the joined contact, marks
 * its matching numbers and shows a join notification. Unless an early return fires, the signalling
 * service is then woken, and when Constants.IS_DEBUG is set its registration is rechecked 4000 ms
 * later.
 */
package com.zalrebex.project.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.managers.SignalingManager
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.DeviceTokenResolver
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FireBaseListener : FirebaseMessagingService() {

    /**
     * Holds the context last passed to onReceive; null until a message has been handled.
     */
    var ctx: Context? = null
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Devices DeviceManager flags as Xiaomi, Huawei or Asus get acquireFullWakeLock and all others
     * get acquirePowerLock, both with 5000; the log line then records whether the engine is
     * started and signalling is registered.
     */
    fun acquireLockForDevice() {
        if (DeviceManager.isXiaomi || DeviceManager.isHuawei || DeviceManager.isAsus) {
            SystemServiceManager.acquireFullWakeLock(5000)
            Log.i(TAG, "BT -> FULL WAKE LOCK REQUESTED")
        } else {
            SystemServiceManager.acquirePowerLock(5000)
            Log.i(TAG, "BT -> PARTIAL WAKE LOCK REQUESTED")
        }
        Log.i(TAG, String.format("BT -> Engine started = %b,  Signaling registered =%b", Engine.getInstance().isStarted, Engine.getInstance().signallingService.isRegistered))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i(TAG, "BT - > onMessageReceived start")
        super.onMessageReceived(message)
        val from = message.from
        val data = message.data
        Engine.getInstance().messagingService.setConversationManager(ConversationManager)
        Engine.getInstance().signallingService.signalingManager = SignalingManager
        Engine.getInstance().storageService.setConversationManager(ConversationManager)
        DeviceTokenResolver.checkAndRegisterDeviceToken(MainApplication.mainContext)
        mainHandler.post {
            // The message's sender goes in as deviceToken and its data map as intent; the Handler
            // is bound to the main looper, so this runs on the main thread.
            onReceive(applicationContext, data, from)
        }
        Log.i(TAG, "BT - > onMessageReceived Finish")

    }

    fun onReceive(context: Context, intent: Map<*, *>, deviceToken: String?) {


        Log.i(TAG, "BT - > FCM/firebase DATA onReceive  intent = $intent")
        this.ctx = context

        // A missing stored registration ID is treated as logged out: the push is dropped and
        // wakeFromPush is not reached.
        val devID = Engine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, null)
        if (devID == null) {
            Log.e(TAG, "BT -> !!!!!Device ID is NULL logged out")
            return
        }

        if (deviceToken == null) {
            Log.e(TAG, "BT -> !!!!!Invalid Device Token old " + Engine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, null))
            return
        }

        if (LoginManager.autoLogin) {

            Log.i(TAG, "BT -> !!!!!GCM message status= " + intent["status_zangi"])
            // Matching ignores case, and a missing status_zangi never matches, so such a push
            // falls to the warning branch; for example "call" and "CALL" both take this branch.
            if ("Call".equals(intent["status_zangi"] as String?, true)) {

                acquireLockForDevice()

            } else if (Constants.IS_DEBUG && "Postman".equals(intent["status_zangi"] as String?, true)) {

                acquireLockForDevice()

                // The debug-only Postman push shows contact_name and message_zangi from the
                // payload as a debug notification.
                Engine.getInstance().showDebugNotification(intent["contact_name"] as String?, intent["message_zangi"] as String?)

            } else if ("Message".equals(intent["status_zangi"] as String?, true)) {

                acquireLockForDevice()

            } else if ("NewUser".equals(intent["status_zangi"] as String?, true)) {

                acquireLockForDevice()

                var fromNumber: String? = intent["from_zangi"] as String?

                var contact = ContactsManager.getContactByNumber(fromNumber)
                // A join push about the user's own contact returns here, skipping the
                // notification, wakeFromPush and the debug check.
                if (contact != null && contact.isMe()) {
                    return
                }
                Log.i(TAG, "!!!!!Joined number=" + fromNumber)

                // Retry the lookup with the country code replaced by a leading zero
                if (contact == null) {
                    if (fromNumber != null) {
                        val countryCode = ZangiEngineUtils.getZipCode()
                        // With country code "374", "37491123456" becomes "091123456". Only a
                        // leading code is removed.
                        fromNumber = "0" + fromNumber.removePrefix(countryCode)
                    }
                    contact = ContactsManager.getContactByNumber(fromNumber)
                }
                var number: ContactNumber?
                if (contact != null && fromNumber != null) {
                    // fromNumber may already be the zero-prefixed retry form, so after a retry
                    // "091123456" is what each stored number's e164Number and number are compared
                    // with; every match is flagged isZangi = 1 and saved.
                    for (i in 0 until contact.contactNumbers.size) {
                        number = contact.contactNumbers[i]
                        if (fromNumber == number.e164Number || fromNumber == number.number) {
                            number.isZangi = 1
                            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
                        }
                    }
                }
                if (contact != null) {
                    // The name falls back from displayNumber to getName(), firstName and
                    // ppUriSuffix, taking the first non-null one, and then has the just_joined_to
                    // text appended.
                    var name: String? = contact.displayNumber
                    if (name == null) {
                        name = contact.getName()
                    }
                    if (name == null) {
                        name = contact.firstName
                    }
                    if (name == null) {
                        name = contact.ppUriSuffix
                    }
                    name = name + " " + context.getString(R.string.just_joined_to)
                    Engine.getInstance().showContactJoin(R.drawable.join_icon_notification, name, contact, fromNumber)
                }

            } else if ("Missed".equals(intent["status_zangi"] as String?, true)) {
                acquireLockForDevice()
            } else {
                Log.i(TAG, "BT -> Unnormal push WAAAARRRRRRRRRNNNNIIIIIIINNNNNNGGGGGGGGGGGGGGGGGG")
            }
        }

        Log.i(TAG, "BT -> PING-PONG onReceive END  intent = $intent")
        // Reached for every status and also when autoLogin is off, but not after the early returns
        // above.
        ZangiEngine.getInstance().signallingService.wakeFromPush()

        if (Constants.IS_DEBUG) {

            mainHandler.postDelayed({
                // Runs 4000 ms later on the main thread; the test notification is shown only if
                // signalling is still unregistered by then.
                if (!Engine.getInstance().signallingService.isRegistered) {
                    Log.i(TAG, "BT -> PUSH TEST $intent")
                    Engine.getInstance().showDebugNotification("Test", "PushTest")
                }
            }, 4000)
        }


    }
}
