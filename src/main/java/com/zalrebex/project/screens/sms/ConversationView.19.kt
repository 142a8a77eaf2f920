package com.zalrebex.project.screens.sms

import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ConversationTitleView.OnlineStatusEnum
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.gallery.ZangiGalleryServiceImpl
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.voice.animations.VoiceAnimations
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import java.util.Timer

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener,
    ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver,
    VoiceManagerDelegate {

    private val TAG: String = ConversationView::class.java.simpleName

    private var isViewAppeard = false

    private var conversation
            : Conversation? = null

    private var conversationAdapter: ConversationAdapter? = null

    private var isForceDeleteReplyView = false

    private var conversationScreen
            : ConversationScreen? = null

    private var bottomSheet: BottomSheet? = null
    private var conversationTitleView
            : ConversationTitleView? = null

    private var chatSensor: ChatSensor? = null
    private var recordState: ChatSensor.RECORD_STATE? = null
    private var chatSensorListener: ChatSensorPresenterListener? = null
    private var didAppearTimer: Timer? = null
    private var isOptimizedConversation = false

    override fun stopRecording(path: String?, duration: Long) {
        conversationAdapter?.updatePlayItems()
        if (!TextUtils.isEmpty(path)) {
            // An empty or null path sends nothing, but play items are refreshed either way. The
            // duration is narrowed to Int and the current time in milliseconds is passed as a
            // string.
            sendMessageFromChatScreen(2, null, path, duration.toInt(), "" + System.currentTimeMillis(), "", 0.0, 0.0)
        }
    }

    override fun tarnsferIdCreated(conversationId: String, message: ZangiMessage) {
        // The result of the comparison is not used.
        conversation?.conversationJid.equals(conversationId)
    }

    /**
     * Only updates for the open conversation are applied. The reload and the adapter update are
     * posted to the main looper, so this may be called from any thread.
     */
    override fun updateConversationWithMessage(message: ZangiMessage?, conversationJid: String?) {
        if (conversation?.conversationJid == conversationJid) {
            Handler(Looper.getMainLooper()).post {
                val item: ZangiMessage?
                if (message != null
                        && message.parentId > 0L
                        && message.messageType == MessageType.image && !message.isGif) {
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_CHILDE_MESSAGE, message)
                    item = Engine.getInstance().storageService.getMessageByDbID(message.parentId)
                } else {
                    item = Engine.getInstance().storageService.getMessageById(message?.msgId)
                }
                updateItem(item)
            }
        }
    }

    /**
     * For one-to-one chats, the display email is filled once from an incoming message and
     * persisted. It is never overwritten after it is set.
     */
    fun updateItem(message: ZangiMessage?) {
        if (message != null) {
            if (conversation?.isGroup == false) {
                if (TextUtils.isEmpty(conversation?.displayEmail) && !TextUtils.isEmpty(message.email) && message.isIncoming) {
                    conversation?.displayEmail = message.email
                    getStorageService().updateConversation(conversation)
                }
            }

            conversationAdapter?.updateItem(message)
        } else {
            Log.i(TAG, "!!!!!Update Message is null")
        }
    }

    fun updateItemStatus(message: ZangiMessage?) {
        if (message != null) {
            conversationAdapter?.updateItemStatus(message)
        } else {
            Log.i(TAG, "!!!!!Update Message is null")
        }
    }

    override fun updateMessageItem(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post { updateItem(message) }
    }

    override fun updateMessageStatus(message: ZangiMessage?, chatJid: String?) {
        if (conversation?.conversationJid == chatJid) {
            updateItemStatus(message)
        }
    }

    /**
     * Both branches write the same smile flag and the same -1 values for the link flag and both
     * widths. A new info record is stored first, then attached and the message saved, so the
     * message row refers to it.
     */
    fun updateOrAddMessageInfo(message: ZangiMessage) {
        val html = StringBuilder()
        val hasSmile: Boolean = SmileGetterItem.parseEmojisResult(message.msg, html)
        val spannedText: Spanned = Html.fromHtml(html.toString(), SmileGetterItem(resources, false), null)
        UIUtils.setCentredSpan(html.length, spannedText)
        val support: ZangiMessageInfo
        val msgInfo = message.zangiMessageInfo
        if (msgInfo == null) {
            support = ZangiMessageInfo()
            if (hasSmile) {
                support.setHasSmile(1)
            } else {
                support.setHasSmile(0)
            }

            support.setHasLink(-1)

            support.setWidth(-1f)
            support.setlWidth(-1f)
            support.setMsgId(message.msgId)
            getStorageService().addMessageInfo(support)
            message.zangiMessageInfo = support
            getStorageService().updateMessage(message)
        } else {
            if (hasSmile) {
                message.zangiMessageInfo?.setHasSmile(1)
            } else {
                message.zangiMessageInfo?.setHasSmile(0)
            }

            message.zangiMessageInfo?.setHasLink(-1)

            message.zangiMessageInfo?.setWidth(-1f)
            message.zangiMessageInfo?.setlWidth(-1f)
            getStorageService().updateMessageInfo(message.zangiMessageInfo)
        }

        getStorageService().saveLinkIfMessageContainsLink(message)
    }

    fun updateUIWithConversation(newConversation: Conversation?, animated: Boolean) {
        // Switching to a different conversation while voice recording or playback is active
        // restarts the voice manager. Animations are off only during the stop, so the view is
        // re-added without a close animation.
        if (newConversation?.conversationJid != conversation?.conversationJid) {
            val voiceManager = VoiceManager
            val animations = VoiceAnimations

            voiceManager.apply {
                if (state != VoiceManagerState.none) {
                    animations.canAnimateViews = false
                    stopManager()
                    animations.canAnimateViews = true
                    conversationScreen?.addView(voiceView)
                    startManager(this@ConversationView)
                }
            }
        }

        // The draft is saved before changeConversation so that it belongs to the conversation
        // being left. Moving this call after the switch would change which conversation it is
        // saved to.
        saveIncompleteAndDraftText()
        changeConversation(newConversation)
        checkHasEditOrNo(newConversation)
        getIncompleteTextIfInNotGifState(newConversation)
        checkHasReplyOrNo(newConversation)
        checkUserBackground()
        // Both paths show the bottom sheet for conversations not from the server. Only the
        // animated path also hides the keyboard and resets the sheet.
        if (!animated) {
            if (newConversation != null && !newConversation.isFromServer) {
                bottomSheet?.visibility = View.VISIBLE
            }
        } else {
            if (newConversation != null && !newConversation.isFromServer) {
                bottomSheet?.visibility = View.VISIBLE
            }

            hideKeyPad(bottomSheet?.messageInput)
            bottomSheet?.backToFirstState()
        }
        if (newConversation != null) {
            if (newConversation.isNew) {
                showContactList()
            } else {
                hideContactList()
            }
            updateTitleContactNameAndAvatar()
        }
        // The title state is chosen from the current conversation field, but the member text comes
        // from newConversation.
        if (conversation?.isGroup == true) {
            newConversation?.let {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.GROUP, it.getConversationMembersString(getString(R.string.members_lowercase_text), getString(R.string.group_delete_title)) ?: "")
            }
        } else if (conversation?.isSystemMessage == true) {
            conversationTitleView?.setOnlineStatus(OnlineStatusEnum.SYSTEM_MESSAGE)
        } else {
            conversationTitleView?.setOnlineStatus(OnlineStatusEnum.TAB_FOR_INFO)
        }
        // Portrait is forced while the chat is shown over a video call. It is released only if it
        // is still portrait, so any other requested orientation is kept.
        if (ScreenVideoCall.chatFragmentIsVisible) {
            getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (getActivity()?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        // This applies only to one-to-one, non-personal chats while didAppearTimer is set. The
        // timer is checked again inside the posted block because it may be cleared before the
        // block runs.
        if (conversation?.isGroup != true && conversation?.isPersonal != true && didAppearTimer != null) {
            val contact = newConversation?.contactNumber?.firstContact
            if (contact == null) {
                Handler(Looper.getMainLooper()).post {
                    if (didAppearTimer != null) {
                        addContactItem(true)
                    }
                }
            }
        }

        // Raise-to-ear sensors and the async resume work start only for conversations that are not
        // new.
        if (newConversation != null && !newConversation.isNew) {
            run {
                createSensor()
                if (chatSensor != null) {
                    // If chatSensorListener is null here, this throws.
                    chatSensor?.startRaiseToEarSensors(chatSensorListener!!, this)
                }
            }

            AsyncTask.THREAD_POOL_EXECUTOR.execute { onResumeAsync() }
        }
        setMessagesToAdapter()
        // The kick bar is hidden when there is no group or member list, or when the user is listed
        // as owner. It is shown for every other member.
        if (conversation?.zangiGroup == null || conversation?.zangiGroup?.actualMembers == null) {
            val kBLayout = conversationScreen?.mKickBottomLayout
            if (kBLayout != null) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            }
        } else {
            if (conversation?.zangiGroup?.actualMembers!!.contains(ChatMember(getUsername(), MemberRole.OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }

        clearBadges()
        getActivity()?.invalidateOptionsMenu()
        // The record state is reset on every switch, even when the same conversation is shown
        // again.
        recordState = ChatSensor.RECORD_STATE.NONE
        scrollDown()
    }

    fun viewDidAppear() {
        if (conversation?.isGroup != true && conversation?.isPersonal != true && didAppearTimer != null) {
            val contact = conversation?.contactNumber?.firstContact
            if (contact == null) {
                Handler(Looper.getMainLooper()).post {
                    if (didAppearTimer != null) {
                        addContactItem(true)
                    }
                }
            }
        }
        // During an active call the sensor is created only if the call did not start from video.
        // Without a call, any existing conversation gets one.
        if (chatSensor == null) {
            run {
                if (AVSession.getActiveSession() != null) {
                    if (conversation != null && !conversation!!.isNew) {
                        val activeSession = AVSession.getActiveSession()
                        if (activeSession != null && !activeSession.isCallStartFromVideo) {
                            createSensor()
                        }
                    }
                } else {
                    if (conversation != null && !conversation!!.isNew) {
                        createSensor()
                    }
                }
            }
        }

        // Sensors start only when no listener is attached yet, so repeated appearances do not
        // start them twice.
        if (chatSensor?.presenterListener == null) {
            if (chatSensor != null) {
                chatSensor?.startRaiseToEarSensors(chatSensorListener!!, this)
            }
        }

        Engine.getInstance().soundService.initOpenPanelSound(R.raw.open_panel)
        Engine.getInstance().soundService.initChatButtonsSound(R.raw.chat_buttons)
        Engine.getInstance().soundService.initClosePanelSound(R.raw.close_panel)
        ZangiGalleryServiceImpl.getInstance().loadItems()

        // isViewAppeard becomes true only after the edit, draft and reply state are restored on
        // the main looper. The forced reply removal happens once, because the flag is cleared
        // right after it.
        Handler(Looper.getMainLooper()).post {
            getBottomSheet()?.configureFantasticGroup()
            checkHasEditOrNo(getConversation())
            getIncompleteTextIfInNotGifState(getConversation())
            if (isForceDeleteReplyView()) {
                getBottomSheet()?.replyCancelButtonClick()
                setForceDeleteReplyView(false)
            } else {
                checkHasReplyOrNo(getConversation())
            }
            initAdapterScrollListener()
            isViewAppeard = true
            scrollToMsgId()
        }

        // The profile fetch is skipped for optimized and personal conversations. With no
        // conversation it still runs, with a null number.
        if (!isOptimizedConversation) {
            if (conversation == null || !conversation!!.isPersonal) {
                ZangiProfileServiceImpl.GetUserProfileFromServerAsync(conversation?.e164number, ProfileCallback()).executeOnExecutor(MainApplication.getMainExecutor())
            }
        }

        // Group info is refreshed only for groups that have a last message and from which the user
        // has not been kicked.
        if ((conversation == null || !conversation!!.isKicked) && conversation?.lastMessage != null && conversation != null && conversation!!.isGroup) {
            ZangiEngine.getInstance().messagingService.updateGroupInfo(conversation?.conversationJid)
        }

        if (Constants.IS_STICKER_MARKET_ENABLED) {
            getStickerService().loadFeaturedStickers()
        }
    }
}
