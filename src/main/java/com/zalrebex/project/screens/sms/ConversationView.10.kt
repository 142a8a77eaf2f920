package com.zalrebex.project.screens.sms

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.ChatUtils
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate

import java.io.File
import java.util.GregorianCalendar

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {

    private var conversationScreen: ConversationScreen? = null
    private var conversationTitleView: ConversationTitleView? = null
    var conversationAdapter: ConversationAdapter? = null
    var presenter: IConversationPresenter? = null

    private var bottomSheet: BottomSheet? = null
    private var conversation: Conversation? = null
    private var contactIsExist: Boolean = false
    private var groupCallIsExist: Boolean = false

    private var isInSearchMode: Boolean = false
    private var msgList: List<ZangiMessage>? = null
    private var inVisibleMenuFromImageBrowser = false
    private var callItem: MenuItem? = null
    private var isOutgoinSMS: Boolean = false

    private var recordState: ChatSensor.RECORD_STATE? = null

    private var _currentSearchedMessageId: Long = 0

    private fun sendSticker(stickerUrl: String) {
        val conv = conversation
        if (conv == null) return
        presenter?.sendSticker(stickerUrl, conv.isGroup(), ConversationManager.mReplyMessage)
        // The reply is cleared after sending so the next message is not sent as a reply.
        ConversationManager.mReplyMessage = null
        bottomSheet?.deleteReplyView()
    }

    private fun sendUriAsDocument(uri: Uri) {
        var name = ""
        try {
            val extension: String
            val fileMimeType: String
            // Before KitKat the MIME type comes from the path's extension, and a missing type
            // becomes the text "null". That text matches no prefix below, so the file is sent as a
            // document.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.path)
                fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).toString()
            } else {
                fileMimeType = context!!.contentResolver.getType(uri) ?: ""
                extension = if (fileMimeType.isNotEmpty()) MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType) ?: "" else ""
            }

            val returnCursor = context?.contentResolver?.query(uri, null, null, null, null)

            // If there is no cursor, the URI path is treated as a plain file path. If the cursor
            // has no row, the size is 0 and the name stays empty.
            val size: Long = if (returnCursor != null) {
                val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE)
                val cursorSize = if (returnCursor.moveToFirst()) {
                    name = returnCursor.getString(nameIndex)
                    java.lang.Long.toString(returnCursor.getLong(sizeIndex)).toLong()
                } else {
                    0L
                }
                returnCursor.close()
                cursorSize
            } else {
                val file = File(uri.path)
                name = file.name
                file.length()
            }


            // 300 MiB is 300 * 1024 * 1024 = 314,572,800 bytes, which still fits in an Int. Files
            // at or above this size are refused unless the user is premium.
            val mb300 = 300 * 1024 * 1024
            if (size >= mb300 && !PremiumManager.isPremium()) {
                showCustomAlertText(getString(R.string.file_size_is_too_big))
                return
            }

            val isFromGoogleDrive = uri.toString().startsWith("content://com.google.android.apps.docs.storage/")

            var fileName = name

            // Strips the extension so it is not sent twice: "report.pdf" with extension "pdf"
            // becomes "report".
            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(extension) && fileName.endsWith(extension)) {
                fileName = fileName.replace(".$extension", "")
            }

            // Drive content goes through its own send path and returns before the copy into app
            // storage below.
            if (isFromGoogleDrive) {
                ChatUtils.sendFileFromGoogleDrive(context, conversation, uri, fileName, extension, bottomSheet?.mReplyMessage)
                bottomSheet?.deleteReplyView()
                return
            }

            val parsedPath = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(uri)


            if (fileMimeType.startsWith("image")) {
                ChatUtils.sendImage(conversation, parsedPath)
            } else if (fileMimeType.startsWith("video")) {
                ChatUtils.sendVideo(conversation, parsedPath)
            } else if (fileMimeType.startsWith("audio")) {
                ChatUtils.sendAudio(conversation, parsedPath, fileName, extension)
            } else {
                ChatUtils.sendDocument(conversation, parsedPath, fileName, extension)
            }

            bottomSheet?.deleteReplyView()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("file SHARE", "Can not share the file")
        }

    }

    internal fun setAdapterItems(value: List<ZangiMessage>?, retainEndOffset: Boolean) {
        if (value == null) return
        if (!value.isEmpty()) {
            hideNotStoredInfo()
        }
        // The not-stored info is hidden even when the screen is detached. The adapter is filled
        // only while the screen is added.
        if (!isAdded) return
        conversationAdapter?.setItems(value, retainEndOffset)

    }

    private fun setCurrentSearchedMessageId(value: Long) {
        _currentSearchedMessageId = value
        conversationAdapter?.setCurrentSearchedMessageId(_currentSearchedMessageId)
    }

    private fun setMessagesToAdapter() {
        // New conversations have nothing stored to show.
        if (conversation != null && !conversation!!.isNew()) {
            val allMessages: List<ZangiMessage>?
            if (msgList != null) {
                conversationAdapter?.setUnreadMessagesCount(conversation?.unreadMsgCount ?: 0)
                allMessages = msgList
            } else {
                allMessages = getMessages()
            }
            // msgList is used once. Clearing it makes the next call load through getMessages(),
            // and the unread count is applied only for the preloaded list.
            msgList = null

            setAdapterItems(allMessages, true)
        }
    }

    private fun setOnlineState(lastActivity: LastActivity) {
        // System-message conversations never get an online line.
        if (conversation == null || !conversation!!.isSystemMessage()) {
            when {
                lastActivity.status == LastActivityState.unavalabile -> conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.TAB_FOR_INFO, -1)
                lastActivity.lastActivity == 0L -> conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.ONLINE, -1)
                else -> {
                    val calendar = GregorianCalendar()
                    // lastActivity is a number of seconds ago. For example, 90 gives a time 90,000
                    // ms before now, and 0 means online.
                    calendar.time = java.util.Date(System.currentTimeMillis() - lastActivity.lastActivity * 1000)
                    val date = DateTimeUtils.getConversationTitleFriendlyOnlineDateString(MainApplication.mainContext, calendar)

                    conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.LAST_VISIT, date)
                }
            }
        }
    }

    private fun setOutgoinSMS(value: Boolean) {
        isOutgoinSMS = value
    }

    internal fun setRecordState(state: ChatSensor.RECORD_STATE) {
        when (state) {
            ChatSensor.RECORD_STATE.PROCESS -> {
                this.recordState = ChatSensor.RECORD_STATE.PROCESS
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.PROCESS)
            }
            ChatSensor.RECORD_STATE.LOCK -> {
                this.recordState = ChatSensor.RECORD_STATE.LOCK
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.LOCK)
            }
            ChatSensor.RECORD_STATE.NONE -> {
                this.recordState = ChatSensor.RECORD_STATE.NONE
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.NONE)

                // Leaving recording releases the orientation and re-enables typing. PROCESS and
                // LOCK leave both as they are.
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

                bottomSheet?.getMessageInput()?.isEnabled = true
            }
            else -> {
            }
        }

    }

    private fun setSearchTheme() {
        activity?.setTheme(R.style.SearchChatTheme)
    }

    private fun setStatusBarColor(color: Int) {
        // Acts only while inVisibleMenuFromImageBrowser is set. color is a color resource id, not
        // a color value.
        if (!inVisibleMenuFromImageBrowser)
            return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val view = activity?.window

            view?.addFlags(Int.MIN_VALUE)

            if (context != null && view != null)
                view.statusBarColor = ContextCompat.getColor(context!!, color)
        }
    }

    internal fun setTypingState(state: Int, typingObject: TypingObject? = null) {
        // Only 1 means typing. Any other value returns the title to its previous status.
        val enum = if (state == 1) ConversationTitleView.OnlineStatusEnum.TYPING else ConversationTitleView.OnlineStatusEnum.PREV
        conversationTitleView?.setOnlineStatus(enum, -1, typingObject)
    }

    private fun setVoiceButtonTransparentInActiveSesion(state: Boolean) {
        // The send button is shown only while the input holds text.
        if (TextUtils.isEmpty(bottomSheet?.getMessageInput()?.text)) {
            bottomSheet?.changeSendButtonVisability(false)
        } else {
            bottomSheet?.changeSendButtonVisability(true)

        }
    }

    private fun sharedMediaMenuClick() {
        // Requires a conversation with a jid. It is passed as a one-element array.
        val mUserPhoneNumber = arrayOf(this.conversation!!.conversationJid!!)
        val intent = Intent(activity, SharedMediaActivity::class.java)
        intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, mUserPhoneNumber)
        startActivity(intent)
    }

    private fun showCallIcon(visible: Boolean) {
        val item = callItem ?: return
        // Search mode, group and personal chats hide the call item whatever visible says.
        if (isInSearchMode || conversation?.isGroup() == true || conversation?.isPersonal() == true) {
            item.isVisible = false
            return
        }
        item.isVisible = visible
    }

    private fun showHideJoinButton() {
        val conv = conversation
        val group = conv?.getZangiGroup()
        // Throws unless the conversation is a group, so callers must only use this for group
        // chats.
        val recent = ZangiEngine.getInstance().storageService.getRecentByGroupFieldId(group!!.filedId)
        if (recent != null) {
            if (AVSession.getCurrentAvSession()?.id == recent.callId) {
                groupCallIsExist = false
                hideTvNumberOrEmailTopLine(View.GONE)
            } else {
                // Equal start and end times mark a group call that has not ended. The join line
                // shows only when that call is not the session already in progress.
                if (recent.startTime - recent.endTime == 0L) {
                    groupCallIsExist = true
                    hideTvNumberOrEmailTopLine(View.VISIBLE)
                } else {
                    groupCallIsExist = false
                    hideTvNumberOrEmailTopLine(View.GONE)
                }
            }
        } else {
            groupCallIsExist = false
            hideTvNumberOrEmailTopLine(View.GONE)
        }
        if (conversation != null) updateGroupChatUi(conversation!!)
    }

    internal fun showNotStoredInfo(value: Boolean) {
        // Each branch only shows its own container and never hides the other one.
        if (value) {
            conversationScreen?.getEmptyPersonalConvInfoContainer()?.visibility = View.VISIBLE
        } else {
            conversationScreen?.getEmptyConvInfo()?.visibility = View.VISIBLE
        }
    }

    private fun showSearchBottomView() {
        if (!contactIsExist || groupCallIsExist) {
            hideTvNumberOrEmailTopLine(View.GONE)
        }

        // Requires a conversation. Conversations from the server never get the bottom sheet made
        // visible here.
        val isNotFromServer = !conversation!!.isFromServer()

        if (isNotFromServer) {
            bottomSheet?.visibility = View.VISIBLE
        }
        conversationScreen?.isVisibleKickBottomLayout(false)
        bottomSheet?.showBottomSearchView()
        bottomSheet?.getBottomSearchView()?.bringToFront()
    }

    private fun showSoftKeyboard(view: View?) {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The view is focused first so the input method has a target to show the keyboard for.
        view?.requestFocus()
        inputMethodManager?.showSoftInput(view, 0)
        bottomSheet?.setKeyboardIsOpen(true)
    }

    private fun startConferenceCall(group: ZangiGroup) {
        // When permission is missing, the listener starts the call once it is granted. Both paths
        // set the same call screen state and must stay alike.
        if (ZangiPermissionUtils.hasPermission(context, 1001, true, StartConferenceCallHasPermission(group))) {
            ConferenceManager.startCall(group, true)
            Engine.getInstance().screenService.arguments.putInt(
                Constants.CALL_SCREEN_STATE, 4
            )
        }
    }
}

/**
 * Holds the group until the permission result arrives, then starts the same call as the direct
 * path.
 */
private class StartConferenceCallHasPermission constructor(private val group: ZangiGroup) : ZangiPermissionUtils.OnActivityResultPermissionListener {

    override fun onSuccesPermission() {
        ConferenceManager.startCall(group, true)
        Engine.getInstance().screenService.arguments.putInt(Constants.CALL_SCREEN_STATE, 4)
    }
}
