/*
 * Turns contact-row intents (content URIs of the contacts provider with a custom MIME type) and
 * web deep links into audio calls, video calls, outgoing calls or chats inside the app.
 * handleIntent picks a path by MIME type. Each type handler reads a text value from the contact
 * row through getInfoText and strips a localized prefix to get a number or an email. It then
 * checks permissions and either acts or forwards the request to HomeActivity as intent extras.
 * Deep links open an existing conversation, one built from a local contact, or one built after a
 * background server lookup. onCreate handles the intent at once when the engine is started and
 * otherwise waits for the ENGINE_START_2 notification.
 */
package com.zalrebex.project

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.HomeActivity

class NativeContactsHandlerActivity : AppCompatActivity() {
    /**
     * Set once onCreate has handled the intent directly, so that a later ENGINE_START_2
     * notification does not handle the same intent a second time.
     */
    private var isHandleIntent = false

    /**
     * Sets the call to audio-only through CallHelper.callVideo(false) and then goes through the
     * block check in checkAndCall. The result of callVideo is not checked here, so the call
     * proceeds either way.
     */
    private fun _audioCall(number: String, email: String?) {
        CallHelper.callVideo(false)
        checkAndCall(number, ZangiEngineUtils.getZipCode(), email)
    }

    /**
     * Unlike the audio path, this stops without calling when CallHelper.callVideo(true) returns
     * false.
     */
    private fun _videoCall(number: String, email: String?) {
        if (!CallHelper.callVideo(true)) return
        checkAndCall(number, ZangiEngineUtils.getZipCode(), email)
    }

    /**
     * Calls hasPermission with false and a no-op callback, so it only reads the current grant.
     * When the microphone permission is missing, the number and email go to HomeActivity so the
     * call can be continued there.
     */
    private fun audioCall(number: String, email: String?) {
        val permission = ZangiPermissionUtils.hasPermission(this@NativeContactsHandlerActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, false) { _, _ -> }
        if (permission) {
            _audioCall(number, email)
        } else {
            openHomScreenWhenNoPermissionInCall("vnd.android.cursor.item/vnd.com.volta.audio", number, email)
        }
    }

    /**
     * type 0 means an audio call and any other value means a video call. The email must first
     * resolve to a stored contact number that has a non-empty fullNumber.
     */
    private fun callFromEmail(email: String, type: Int) {
        // When no stored contact matches the email, this returns without finishing. The
        // handleIntent branch that called it finishes the activity afterwards.
        val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(null, email) ?: return
        val fullNumber = contactNumber.fullNumber
        if (!fullNumber.isNullOrEmpty()) {
            if (type == 0) {
                audioCall(fullNumber, email)
            } else {
                videoCall(fullNumber, email)
            }
        } else {
            finish()
        }
    }

    /**
     * Normalizes the number to E.164 without a plus, using the device zip code, and looks it up in
     * the block-number service. A blocked number only finishes the activity, and no call is
     * placed.
     */
    private fun checkAndCall(number: String, zip: String, email: String?) {
        val updatedCallNumber = ZangiEngineUtils.getE164WithoutPlus(number, zip, true)
        val contact = Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(updatedCallNumber)
        if (contact == null) {
            // Runs only when no HomeActivity instance exists. It sends a badge broadcast, stores
            // tab position 1 in the screen service arguments and shows the home screen before the
            // call starts.
            if (HomeActivity.getInstance() == null) {
                val passBadgeIntent = Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge")
                MainApplication.getMainContext().sendBroadcast(passBadgeIntent)
                Engine.getInstance().screenService.arguments.putInt("com.voltamovement.org.voltasecurecommunications.CURRENT_TAB_POSITION", 1)
                Engine.getInstance().screenService.checkEmailIsSuccessAndShowHomeScreen()
            }

            CallHelper._makeCall(this, number, email)
            // The stored call number is cleared for email calls and set to the dialed number
            // otherwise.
            if (!TextUtils.isEmpty(email)) {
                BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        } else {
            finish()
        }
    }

    /**
     * Returns null when the contacts permission is missing (hasPermission is called with true
     * here), when the query returns no cursor, or when the cursor is empty. Each handler treats
     * null or empty as a reason to forward to HomeActivity.
     */
    private fun getInfoText(intent: Intent): String? {
        if (!ZangiPermissionUtils.hasPermission(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, true) { _, _ -> }) return null
        val cursor = this.contentResolver.query(intent.data!!, null, null, null, null)
        var infoText: String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row's "DATA3" column is read. That is the text the type handlers
                // search for their prefix.
                infoText = cursor.getString(cursor.getColumnIndex("DATA3"))
            }
            cursor.close()
        }
        return infoText
    }

    /**
     * Runs the network lookup on a new thread. All UI work, opening the conversation and
     * finishing, is posted back to the main handler. Only the first user in the response body is
     * used, and its username serves as both number and fullNumber.
     */
    private fun getUserInfoFromServer(userNumber: String, conversation: Conversation) {
        Thread {
            val userList = ArrayList<String>()
            userList.add(userNumber)
            val contacts = ArrayList<String>()
            val users = ZangiHTTPServices.getInstance().checkUserIsZangi(contacts, userList, false)

            if (users != null && users.body != null && users.body.isNotEmpty()) {
                val contactNumber = ContactNumber()
                contactNumber.number = users.body[0].username
                contactNumber.email = users.body[0].email
                contactNumber.fullNumber = users.body[0].username

                if (users.body[0].profileInfo != null) {
                    val prInfo = users.body[0].profileInfo

                    val prf = Profile()
                    prf.firstName = prInfo.firstName
                    prf.lastName = prInfo.lastName
                    prf.img = prInfo.imageHash


                    // state is set to 2 when no local profile exists for the number or when the
                    // first or last name differs from the stored one. Otherwise the stored profile
                    // is left as is.
                    val dbUserProfile = BaseScreen.getStorageService().getUserProfile(contactNumber.fullNumber)
                    if (dbUserProfile == null) {
                        prf.state = 2
                        ZangiEngine.getInstance().zangiProfileService.saveUserProfileValues(prf, contactNumber.fullNumber)
                        ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(prf, contactNumber.fullNumber, "avatar")
                    } else {
                        if (prf.firstName != dbUserProfile.firstName || prf.lastName != dbUserProfile.lastName) {
                            prf.state = 2
                            BaseScreen.getStorageService().updateProfile(prf, contactNumber.fullNumber)
                        }

                        // A null stored image is treated as "", so any non-null server image hash
                        // counts as changed and the avatar is downloaded.
                        if (dbUserProfile.img == null) dbUserProfile.img = ""
                        if (prf.img != null && prf.img != dbUserProfile.img) {
                            ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(prf, contactNumber.fullNumber, "avatar")
                        }
                    }
                    contactNumber.profile = prf
                }

                MainApplication.getMainHandler().post {
                    conversation.createSingleChatWithContactNumber(contactNumber, userNumber)
                    ConversationManager.openConversation(conversation)
                    finish()
                }
            } else {
                // A null response, a null body or an empty body means the user was not found, so
                // the home screen is shown instead of a chat.
                MainApplication.getMainHandler().post {
                    Engine.getInstance().screenService.checkEmailIsSuccessAndShowHomeScreen()
                    finish()
                }
            }
        }.start()
    }

    private fun isContactsUri(uri: Uri?): Boolean {
        return uri != null && uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority == ContactsContract.AUTHORITY
    }

    private fun handleIntent(intent: Intent) {
        // Stops a second run from the ENGINE_START_2 observer after onCreate has already handled
        // the intent.
        if (isHandleIntent) return
        if (intent.type != null) {
            if (!isContactsUri(intent.data)) {
                finish()
                return
            }
            // Each known type is handled and then the activity finishes. For any other type
            // nothing happens, and this method does not call finish.
            when (intent.type) {
                "vnd.android.cursor.item/vnd.com.volta.audio" -> {
                    handleMimeTypeAudioCall(intent)
                    finish()
                }
                "vnd.android.cursor.item/vnd.com.volta.video" -> {
                    handleMimeTypeVideoCall(intent)
                    finish()
                }
                "vnd.android.cursor.item/vnd.com.volta.chat" -> {
                    // Clearing the action makes the ENGINE_START_2 observer, which requires
                    // ACTION_VIEW, skip this intent afterwards.
                    intent.action = null
                    handleMimeTypeChat(intent)
                    finish()
                }
                "vnd.android.cursor.item/vnd.com.volta.out" -> {
                    handleMimeTypeOutCall(intent)
                    finish()
                }
                else -> {}
            }
        } else if (intent.data != null && (intent.data!!.scheme == "https" || intent.data!!.scheme == "http") && intent.data!!.host == "services.example" && intent.data!!.path!!.startsWith("/dl/")) {
            // The last path segment of the deep link is the user number
            val userNumber = intent.data.toString().split("/").last()

            val cItem = Engine.getInstance().storageService?.getConversationItemByChat(userNumber)
            if (cItem != null) {
                ConversationManager.openConversation(cItem, HomeActivity.getInstance())
                finish()
                return
            }

            // A local contact attached to the number gives an immediately complete conversation.
            // Without one, the conversation is filled asynchronously by getUserInfoFromServer,
            // which also finishes the activity.
            val contactNum = ZangiEngine.getInstance().storageService.createInternalNumberIfNeeded(userNumber, null)
            val contacts = contactNum?.firstContact

            val conversation = Conversation()
            if (contacts == null) {
                getUserInfoFromServer(userNumber, conversation)
                return
            }
            conversation.createSingleChatWithContact(contacts, userNumber)
            conversation.isComplete = true
            ConversationManager.openConversation(conversation)
            finish()
        } else {
            finish()
        }
    }

    private fun handleMimeTypeAudioCall(intent: Intent) {
        val infoText = getInfoText(intent)
        if (!infoText.isNullOrEmpty()) {
            // The prefix is the localized free_call string plus a space. For example, that string
            // followed by a space and 15550100 yields 15550100. replace removes every occurrence
            // of the prefix, not only a leading one. Text without the prefix does nothing.
            val callOutieTwoText = getString(R.string.free_call) + " "
            if (infoText.contains(callOutieTwoText)) {
                val number = infoText.replace(callOutieTwoText, "")
                if (number.contains("@")) {
                    callFromEmail(number, 0)
                } else {
                    audioCall(number, null)
                }
            }
        } else {
            openCHomeScreenWhenNoContactPermission("vnd.android.cursor.item/vnd.com.volta.audio", intent.data)
        }
    }

    private fun handleMimeTypeChat(intent: Intent) {
        val infoText = getInfoText(intent)
        if (!infoText.isNullOrEmpty()) {
            val messageFromMessage = getString(R.string.message_from_message) + " "
            if (infoText.contains(messageFromMessage)) {
                // Anything containing "@" is treated as an email. It is resolved to the contact's
                // fullNumber, or to its number when fullNumber is null, and is kept as-is if no
                // contact matches.
                var callNumber = infoText.replace(messageFromMessage, "")
                var callEmail: String? = null

                if (callNumber.contains("@")) {
                    val contactNumber: ContactNumber? = ZangiEngine.getInstance().storageService.getContactNumber(null, callNumber)
                    callEmail = contactNumber?.email

                    if (contactNumber?.fullNumber != null) {
                        callNumber = contactNumber.fullNumber!!
                    } else {
                        contactNumber?.number?.let { callNumber = it }
                    }
                }

                ConversationManager.openConversationWithJid(callNumber, callEmail, HomeActivity.getInstance(), false)
            }
        } else {
            openCHomeScreenWhenNoContactPermission("vnd.android.cursor.item/vnd.com.volta.chat", intent.data)
        }
    }

    private fun handleMimeTypeOutCall(intent: Intent) {
        val infoText = getInfoText(intent)
        if (!infoText.isNullOrEmpty()) {
            val callOutie = getString(R.string.call_out) + " "
            // After the call_out prefix and its space are removed, the rest is dialed as an
            // outgoing call through CallHelper.zangiOut, using an empty email. It is not
            // normalized or block-checked first.
            if (infoText.contains(callOutie)) {
                val gsmNumber = infoText.replace(callOutie, "")
                val permission = ZangiPermissionUtils.hasPermission(this@NativeContactsHandlerActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, false) { _, _ -> }

                if (permission) {
                    CallHelper.zangiOut(this@NativeContactsHandlerActivity, gsmNumber, "", null)
                } else {
                    openHomScreenWhenNoPermissionInCall("vnd.android.cursor.item/vnd.com.volta.out", gsmNumber, "")
                }
            }
        } else {
            openCHomeScreenWhenNoContactPermission("vnd.android.cursor.item/vnd.com.volta.out", intent.data)
        }
    }

    private fun handleMimeTypeVideoCall(intent: Intent) {
        val infoText = getInfoText(intent)
        if (!infoText.isNullOrEmpty()) {
            val videoCallOutite = getString(R.string.video_call) + " "
            if (infoText.contains(videoCallOutite)) {
                val number = infoText.replace(videoCallOutite, "")
                if (number.contains("@")) {
                    callFromEmail(number, 1)
                } else {
                    videoCall(number, null)
                }
            }
        } else {
            openCHomeScreenWhenNoContactPermission("vnd.android.cursor.item/vnd.com.volta.video", intent.data)
        }
    }

    /**
     * Forwards the MIME type under "intentType" and the contact URI under "uriData" so
     * HomeActivity can repeat the request. "uriData" is omitted when the URI is null.
     */
    private fun openCHomeScreenWhenNoContactPermission(type: String, data: Uri?) {
        val intent = Intent(this@NativeContactsHandlerActivity, HomeActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        val bundle = Bundle()
        bundle.putString("intentType", type)
        if (data != null) {
            bundle.putString("uriData", data.toString())
        }
        intent.putExtras(bundle)
        startActivity(intent)
        // Zero animations make the switch to HomeActivity happen without a visible transition. The
        // screen service is then told HomeActivity is current.
        overridePendingTransition(0, 0)
        Engine.getInstance().screenService.setCurrentScreen(HomeActivity::class.java.canonicalName)
    }

    /**
     * Here the MIME type goes on the intent itself, and the extras carry a true
     * "contactsPermissinon" flag, the number and the email, which may be null or "".
     */
    private fun openHomScreenWhenNoPermissionInCall(type: String, callNumber: String, email: String?) {
        val intent = Intent(this@NativeContactsHandlerActivity, HomeActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.type = type
        val bundle = Bundle()
        bundle.putBoolean("contactsPermissinon", true)
        bundle.putString("callNumber", callNumber)
        bundle.putString("email", email)
        intent.putExtras(bundle)
        startActivity(intent)
        overridePendingTransition(0, 0)
        Engine.getInstance().screenService.setCurrentScreen(HomeActivity::class.java.canonicalName)
    }

    /**
     * Needs the combined camera and record-audio permission, checked without prompting. Otherwise
     * it mirrors audioCall.
     */
    private fun videoCall(number: String, email: String?) {
        val permission = ZangiPermissionUtils.hasPermission(this@NativeContactsHandlerActivity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO, false) { _, _ -> }

        if (permission) {
            _videoCall(number, email)
        } else {
            openHomScreenWhenNoPermissionInCall("vnd.android.cursor.item/vnd.com.volta.video", number, email)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent

        // Handles the intent right away only when ismStarted2 reports true, then sets the guard
        // flag.
        if (Engine.getInstance().ismStarted2()) {
            handleIntent(intent)
            isHandleIntent = true
        }

        // Without auto-login, MainActivity is started and this activity finishes. The observer
        // below is still registered.
        if (!LoginManager.autoLogin) {
            val startActivity = Intent(this@NativeContactsHandlerActivity, MainActivity::class.java)
            startActivity(startActivity)
            finish()
        }

        // Fires on ENGINE_START_2 and handles only ACTION_VIEW intents. The guard inside
        // handleIntent skips intents already handled in onCreate.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.ENGINE_START_2) {
            if (intent == null || intent.action == null || intent.action != Intent.ACTION_VIEW) {
                return@addObserver
            }
            handleIntent(intent)
        }
    }

    /**
     * Removes the ENGINE_START_2 observer registered in onCreate so no notification reaches this
     * activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserver(this)
    }
}
