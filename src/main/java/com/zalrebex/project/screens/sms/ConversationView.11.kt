package com.zalrebex.project.screens.sms

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.Log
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
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.managers.VoiceManager
import java.util.ArrayList

class ConversationView : BaseScreen(),
    ConversationTitleView.ConversationToolBarDelegate,
    IConversationView,
    ConversationScreen.ConversationScreenDelegate,
    ToolbarSearchView.ToolbarSearchViewDelegate,
    MessageClickHandler,
    VoiceRecordFragment.VoiceRecordListener,
    ChatStateListener,
    ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate,
    LastActivityModel,
    ZKeyboardHeightObserver,
    VoiceManagerDelegate {


    internal var conversationAdapter: ConversationAdapter? = null

    override fun getConversationContext(): Context? {
        return context
    }

    override fun buttonsClick(tag: Int) {
        when (tag) {
            // Tag 0 is the close button and has no entry in ConversationViewExtendBarTags.
            0 -> {
                conversationAdapter?.onMenuCloseButtonClick()
            }
            ConversationViewExtendBarTags.COPY_BUTTON.value -> {
                conversationAdapter?.onMenuCopyButtonClick()
            }
            ConversationViewExtendBarTags.INFO_BUTTON.value -> {
                conversationAdapter?.onMenuInfoButtonClick()
            }
            ConversationViewExtendBarTags.REPLY_BUTTON.value -> {
                // Reply and delete leave search mode before acting on the selection. Forward does
                // not.
                if (isInSearchMode) {
                    closeSerchViewAndBottomSheetBackToFirstState()
                }
                conversationAdapter?.onMenuReplyButtonClick()
            }
            ConversationViewExtendBarTags.FORWARD_BUTTON.value -> {
                val manager = ConversationManager
                val context: Context? = getContext()
                if (VoiceManager.isRecording()) {
                    // While a voice message is being recorded, forwarding first asks to discard
                    // it. On confirm, the recorder is reset and the manager stopped before the
                    // forward starts. Any edit in progress is dropped in both branches.
                    AlertDialogUtils.showAlertWithMessage(context, R.string.app_name, R.string.record_end_in_conversation, R.string.cancel, R.string.popup_discard_button, null, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            VoiceManager.voiceRecorderManager.resset()
                            VoiceManager.stopManager()
                            conversationAdapter?.onMenuForwardButtonClick(null)
                            bottomSheet?.editedMessage = null
                        }
                    }, true)
                } else {
                    conversationAdapter?.onMenuForwardButtonClick(null)
                    bottomSheet?.editedMessage = null
                }
            }
            ConversationViewExtendBarTags.DELETE_BUTTON.value -> {
                if (isInSearchMode) {
                    closeSerchViewAndBottomSheetBackToFirstState()
                }
                conversationAdapter?.onMenuDeleteButtonClick()
            }
        }
    }

    private var _extandedBar: ExtendedBar? = null
    var conversation: Conversation? = null
        private set
    private var conversationTitleView: ConversationTitleView? = null
    private var contactIsExist: Boolean = false
    private var groupCallIsExist: Boolean = false
    internal var presenter: IConversationPresenter? = null
    var conversationScreen: ConversationScreen? = null
        private set
    var bottomSheet: BottomSheet? = null
        private set
    private var isInSearchMode: Boolean = false
    private var menu: Menu? = null
    private var searchBy: SearchBy? = null
    private var chatSearchHolder: IChatSearchHolder? = null
    var chatSensor: ChatSensor? = null
        private set
    private var mLastClickTime: Long = 0
    var appBarHeight: Int = 0
        private set

    /**
     * The ordinals double as menu item ids, as in addContactItem. Reordering these entries changes
     * the ids of items already added to the menu.
     */
    enum class MenuIds {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID
    }

    // Tags of the extended bar buttons, passed to buttonsClick
    enum class ConversationViewExtendBarTags(val value: Int) {
        /**
         * Matching in buttonsClick is by value, not by declaration order. Values must stay
         * distinct and non-zero, because 0 is the close button.
         */
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private fun toolBarClick() {
        if (conversation?.isFromServer()!!) {
            return
        }
        // Taps within 1000 ms of the last accepted tap are ignored. The timestamp is stored only
        // after the new-chat title check, so taps on a new chat never start this window.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }

        if (conversationTitleView?.getConversationTitle()?.equals(getString(R.string.new_chat))!!) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        if (conversation == null) {
            return
        }
        if (conversation!!.isSystemMessage()) {
            return
        }
        if (conversation!!.isGroup()) {
            openGroupInfo()
        } else if (conversation!!.isPersonal()) {
            openPersonalSharedMedia()
        } else {
            openContactInfo()
        }

    }

    private fun updateConversationWithNumber(number: String?, email: String?, contact: Contact?): Boolean {
        // Returns false without touching the UI when number is null or checkNumber rejects it.
        if (number == null) return false
        val checkedNumber = checkNumber(number)
        if (checkedNumber != null) {
            // The raw number is looked up first, then the form returned by checkNumber. A
            // non-empty email overrides the display email of either match.
            var conversation: Conversation? = presenter?.getConversationByNumber(number)
            if (presenter != null && conversation == null) {
                conversation = presenter?.getConversationByNumber(checkedNumber)
            }
            if (conversation != null && !TextUtils.isEmpty(email)) {
                conversation!!.displayEmail = email
            }

            // With no stored match, a single chat is created, stamped with the current time and
            // saved as an empty draft conversation before the UI switches to it.
            if (conversation == null) {
                conversation = Conversation()
                if (!TextUtils.isEmpty(email)) {
                    conversation!!.displayEmail = email
                }
                if (contact != null) {
                    conversation!!.createSingleChatWithContact(contact, checkedNumber)
                } else {
                    conversation!!.createSingleChat(checkedNumber)
                }

                conversation!!.lastUpdateDate = System.currentTimeMillis()
                val engine = ZangiEngine.getInstance()
                engine.storageService.createEmptyConversationForDraftText(conversation)
            }
            updateUIWithConversation(conversation!!, false)
            return true
        }
        return false
    }

    private fun updateGroupChatUi(targetConversation: Conversation) {
        if (!isAdded) return
        // The work is posted to the main looper. isAdded is checked again inside because the
        // fragment may detach before the runnable runs.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (!isAdded) return
                val group: ZangiGroup? = targetConversation.getZangiGroup()
                conversation?.zangiGroup = group
                // Member text and kick state come from targetConversation, while only its group
                // object is copied onto the current conversation.
                conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, targetConversation.getConversationMembersString(getString(R.string.members_lowercase_text), getString(R.string.group_delete_title)))
                conversationScreen?.isVisibleKickBottomLayout(targetConversation.isKicked())
                if (bottomSheet != null && !bottomSheet!!.keyboardIsOpen) {
                    hideKeyPad(bottomSheet?.messageInput)
                }
            }
        })
    }

    private fun updateTitleContactNameAndAvatar() {
        // A missing or empty jid shows the new-chat title and skips the avatar, menu and
        // number-line updates.
        if (conversation?.getConversationJid() == null || conversation!!.getConversationJid()!!.isEmpty()) {
            conversationTitleView?.setConversationTitle(context?.resources?.getString(R.string.new_chat))
            return
        }
        conversationTitleView?.configureAvatar(conversation)
        if (conversation != null && conversation!!.isPersonal()) {
            conversationTitleView?.setConversationTitle(MainApplication.getMainContext().getString(R.string.personal_messages))
        } else {
            conversationTitleView?.setConversationTitle(conversation?.name)
        }
        // Groups return here after the join button is handled, so the add-contact menu item is
        // never changed for them.
        if (conversation != null && conversation!!.isGroup()) {
            if (conversation != null) {
                showHideJoinButton()
                return
            }
        } else {
            groupCallIsExist = false
        }
        if (conversation?.contactNumber?.firstContact != null) {
            contactIsExist = true
            hideTvNumberOrEmailTopLine(View.GONE)
            addContactItem(false)
        } else {
            if (conversation != null && !conversation!!.isPersonal() && !isInSearchMode) {
                contactIsExist = false
                // The number or email line is shown only for non-personal chats without a contact
                // while not searching.
                hideTvNumberOrEmailTopLine(View.VISIBLE, _extandedBar != null && getExtandedBar().visibility == View.VISIBLE)
            }
            addContactItem(true)
        }
    }

    private fun videoCallMenuClick() {
        // When the permission is already granted, the call starts at once. Otherwise the listener
        // starts it only if the request result is positive.
        val ok = ZangiPermissionUtils.hasPermission(activity, 1009, true, object : ZangiPermissionUtils.OnPermissionResult {
            override fun onResult(lst: ArrayList<Pair<String, Boolean>>, status: Boolean) {
                if (status) {
                    makeCall(true)
                }
            }
        })
        if (ok) {
            makeCall(true)
        }

    }

    fun addContactItem(add: Boolean) {
        val context = context ?: MainApplication.getMainContext()
        // The add-contact item is never touched for server, personal, system or new conversations.
        if (conversation?.isFromServer()!!) return
        if (conversation != null && conversation!!.isPersonal()) return
        if (conversation != null && conversation!!.isSystemMessage()) return
        if (conversation != null && conversation!!.isNew()) return
        if (add) {
            // findItem is checked first so that repeated calls never add a second item.
            if (menu?.findItem(MenuIds.ADD_CONTACT_MENU_ID.ordinal) == null) {
                if (menu != null) {
                    menu?.add(0, MenuIds.ADD_CONTACT_MENU_ID.ordinal, 0, context.getString(R.string.add_to_contacts))
                        ?.setIcon(R.drawable.invite_btn)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                }
            }
        } else {
            if (menu?.findItem(MenuIds.ADD_CONTACT_MENU_ID.ordinal) != null) {
                menu?.removeItem(MenuIds.ADD_CONTACT_MENU_ID.ordinal)
            }
        }
    }

    fun addItem(msg: ZangiMessage) {
        conversationAdapter?.addItem(msg)
    }

    override fun arrowDownClick() {
        Log.info("CHAT_SEARCH ", "arrowDownClick ")
        chatSearchHolder?.let {
            // In date search the arrows are swapped, so down steps to the previous result and up
            // steps to the next. arrowUpClick mirrors this, and both must change together.
            if (searchBy == SearchBy.DATE) {
                it.goToPrev()
            } else {
                it.goToNext()
            }
        }
    }

    override fun arrowUpClick() {
        Log.info("CHAT_SEARCH ", "arrowUpClick ")
        chatSearchHolder?.let {
            if (searchBy == SearchBy.DATE) {
                it.goToNext()
            } else {
                it.goToPrev()
            }
        }
    }

    fun callBack(zangiNumber: String) {
        val engine = Engine.getInstance()
        val zangiBlockNumber = engine.zangiBlockContactService.getZangiBlockNumber(zangiNumber)

        // Only numbers that are not blocked reach the call-back path. Blocked ones get the alert
        // instead.
        if (zangiBlockNumber == null) {
            showCallBackProgress(conversationScreen!!.callBackProgressLayout, conversationScreen, conversationScreen?.callBackProgressBar)
            val ok = makeCallBack(zangiNumber, conversationScreen!!.callBackProgressLayout, conversationScreen)
            // The progress is shown before makeCallBack and hidden again when it returns false.
            if (!ok) {
                hideCallBackProgress()
            }
        } else {
            CallHelper.blockedContactCallOrSendMessageAlert(activity, zangiNumber, null)
        }
    }

    override fun cancelRecording() {
        conversationAdapter?.updatePlayItems()
    }

    fun checkUserBackground() {
        conversationScreen?.checkUserBackground(conversation, true)
    }

    fun cleareFocuse() {
        bottomSheet?.messageInput?.clearFocus()
    }

    override fun closeImageBrowser() {
        clearBadges()
    }

    fun closeSerchViewAndBottomSheetBackToFirstState(): Boolean {
        // Voice draft handling and the keepVoiceDraft reset run only when search mode was actually
        // left. The result reports whether that happened.
        if (backFromSearchMode()) {
            keepAudioMessageDraftOrBackToFirstState()
            ConversationManager.keepVoiceDraft = false
            return true
        }
        return false
    }

    override fun contactListViewCreated() {
        if (conversation != null && conversation!!.isGroup()) {
            initFilterableListView()
        }
    }

    fun deleteMessage(message: ZangiMessage) {
        conversationAdapter?.deleteMessage(message)
    }

    override fun deleteSelectedMessage(message: ZangiMessage?, selected: Boolean) {
        if (message == null) return
        // This runs before the deletion, using the list size as it is then. It passes -1 when no
        // message list is available.
        conversationAdapter?.deleteUnreadInfoMessageIfLastMessageIsDeleted(message.getId(), getMessages()?.size ?: -1)
        conversationAdapter?.deleteSelectedMessage(message, selected)
    }

    override fun didTyping(typing: Boolean) {
        val is_group = if (conversation == null) false else conversation!!.isGroup()
        // The group flag is sent as 1 for groups and 0 otherwise, including when there is no
        // conversation.
        presenter?.sendTyping(typing, conversation?.conversationJid, if (is_group) 1 else 0)
    }

    override fun getContextForVoiceView(): Context {
        return context ?: MainApplication.getMainContext()
    }
}
