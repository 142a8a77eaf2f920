package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.util.Pair
import android.view.View
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler, VoiceRecordFragment.VoiceRecordListener,
    ChatStateListener, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {

    companion object

    var presenter: IConversationPresenter? = null

    var conversation: Conversation? = null
    private var gifSearchText: String? = null
    private var conversationTitleView: ConversationTitleView? = null
    private var bottomSheet: BottomSheet? = null

    private var _extandedBar: ExtendedBar? = null
    private var chatSearchHolder: IChatSearchHolder? = null
    private var searchBy: SearchBy? = null

    private var searchedContact: Pair<String, String>? = null

    private var isViewAppeard = false
    private var isInFront = false
    private var mLastUpdate: Long = 0
    private var mSearchedMsgId: Long? = null
    private var didAppearTimer: Timer? = null
    private var conversationScreen: ConversationScreen? = null
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    private var contactIsExist: Boolean = false
    private var groupCallIsExist: Boolean = false
    private var isInSearchMode: Boolean = false
    private var isBlocked = false

    override fun onResume() {
        super.onResume()
        isBlocked = Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(conversation?.e164number) != null
        val instance = ConversationManager
        if (instance.conversationDrawablesItemsHelper == null) instance.initConversationDrawablesItemsHelper(getContext())
        val voiceManager = VoiceManager
        // The voice manager is started only once and not while the video call chat fragment is
        // visible. setVoiceEnable at the end of onResume follows the same condition.
        if (!voiceManager.managerIsStarting() && !ScreenVideoCall.chatFragmentIsVisible) {
            voiceManager.startManager(this)
            conversationScreen?.addView(voiceManager.voiceView)
        }
        RegistrationService.setOnBackground(false)
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
        // This is a one-shot flag: it is cleared after the first scroll, so later resumes keep the
        // scroll position.
        if (ConversationManager.openWithNotification) {
            scrollDown()
            ConversationManager.openWithNotification = false
        }
        Constants.SHOW_MENU = false
        ConversationManager.mReplyMessage = null
        conversationScreen?.recyclerView?.clipChildren = false
        // Stays false until the delayed viewDidAppear runs.
        isViewAppeard = false
        isInFront = true
        conversationTitleView?.setChangeWithAnimation(true)
        setVoiceButtonTransparentInActiveSesion(false)
        val currentTime = SystemClock.elapsedRealtime()
        // Title and avatar are refreshed only when more than 3000 ms of elapsedRealtime have
        // passed since mLastUpdate. That clock is monotonic, so wall-clock changes do not affect
        // it.
        if (currentTime - mLastUpdate > 3000) {
            updateTitleContactNameAndAvatar()
        }
        engine.messagingService.setPresenter(presenter)
        val conversationManager = ConversationManager
        conversationManager.setConversationScreenRef(WeakReference<ConversationView>(this))
        // Requires the fragment to be attached; the !! throws if activity is null.
        conversationManager.setActivity(WeakReference(activity!!))
        // The flag is cleared before reloading, so each request reloads the adapter once.
        if (conversationManager.isNeedUpdate) {
            conversationManager.isNeedUpdate = false
            setMessagesToAdapter()
        }

        if (mSearchedMsgId != null) conversationScreen?.searchMsgProgressLayout?.visibility = View.VISIBLE
        // A new Timer is made on each resume. viewDidAppear runs 600 ms later on that Timer's own
        // thread, not on the main thread.
        didAppearTimer = Timer()
        didAppearTimer?.schedule(object : TimerTask() {
            override fun run() {
                viewDidAppear()
            }
        }, 600)
        // Connection status and onResumeAsync are skipped for a null or new conversation.
        // onResumeAsync runs on the AsyncTask thread pool.
        if (conversation == null || (conversation != null && conversation!!.isNew)) {
        } else {
            conversationTitleView?.connectionStatusChanged(ZangiEngine.getInstance().signallingService.isRegistered)
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                onResumeAsync()
            }
        }
        conversationScreen?.isVisibleKickBottomLayout((conversation != null && conversation!!.isKicked))
        if (conversation != null && conversation!!.isGroup) {
            conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, conversation?.getConversationMembersString(getString(R.string.members_lowercase_text), getString(R.string.group_delete_title)).orEmpty())
        }
        // conversation must be non-null from here on; the !! throws otherwise.
        if (conversation?.isFromServer!!) {
            bottomSheet?.visibility = View.GONE
        }

        if (bottomSheet?.conversation != conversation) {
            bottomSheet?.setConversation(conversation)
        }

        // Resets every tag controller before clearing the map, so only one controller, keyed by
        // the current conversation, remains after resume.
        val iterator = GroupMemberTagChooseViewController.map.keys.iterator()
        while (iterator.hasNext()) {
            val conv = iterator.next()
            val holder = GroupMemberTagChooseViewController.map[conv]
            holder?.ressetController()
        }
        GroupMemberTagChooseViewController.map.clear()
        GroupMemberTagChooseViewController.map[conversation] = GroupMemberTagChooseViewController(R.color.color_group_tag_view_bg_color, R.color.color_white, R.color.color_black)
        GroupMemberTagChooseViewController.map[conversation]?.ressetController()
        if (conversation?.isGroup == true && bottomSheet?.messageInput != null) {
            GroupMemberTagChooseViewController.map[conversation]?.configureGroupMemberTagChooseViewController(conversationScreen?.conversationBackgroundLayout!!, conversation!!, bottomSheet?.messageInput!!, conversationScreen!!)
        }
        if (contactIsExist) {
            hideTvNumberOrEmailTopLine(View.GONE)
        } else {
            // Reached only when no contact exists, and the !! requires a conversation here.
            if (conversation!!.displayNumber.isNullOrEmpty() && conversation!!.displayEmail.isNullOrEmpty()) {
                hideTvNumberOrEmailTopLine(View.GONE)
            } else {
                if (!isInSearchMode) {
                    if (_extandedBar == null) {
                        hideTvNumberOrEmailTopLine(View.VISIBLE)
                    } else if (_extandedBar != null) {
                        if (conversation == null || !conversation!!.isPersonal) {
                            // Shows the top line when exactly one of contactIsExist and
                            // groupCallIsExist is true. In this branch contactIsExist is already
                            // false, so it reduces to groupCallIsExist.
                            if (!contactIsExist && groupCallIsExist || contactIsExist && !groupCallIsExist) {
                                hideTvNumberOrEmailTopLine(View.VISIBLE, true)
                            }
                        } else {
                            hideTvNumberOrEmailTopLine(View.GONE)
                        }
                    } else {
                        hideTvNumberOrEmailTopLine(View.GONE)
                    }
                } else {
                    hideTvNumberOrEmailTopLine(View.GONE)
                }
            }
            // Returning here for a conversation with no JID or a group skips the rest of onResume,
            // so the GIF layout, keyboard reopening, voice enabling and date footer hiding below
            // never run in that case.
            with(conversation!!) {
                if (conversationJid == null) return
                if (isGroup) return
            }
        }
        if (!isInSearchMode) {
            bottomSheet?.openGifLayout()
            if (gifSearchText != null) bottomSheet?.messageInput?.setText(gifSearchText)
        }

        // Reopens the keypad if it was open when the screen was left.
        if (bottomSheet != null && bottomSheet!!.keyboardIsOpen) {
            bottomSheet?.messageInput?.isFocusable = true
            showKeyPad(bottomSheet?.messageInput)
        }
        bottomSheet?.setVoiceEnable(!ScreenVideoCall.chatFragmentIsVisible)
        conversationScreen?.dateFooterView?.visibility = View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (conversation != null) {
            // The conversation JID is stored under the key "conversationId".
            outState.putSerializable("conversationId", conversation?.conversationJid)
        }
    }

    override fun onSearchButtonClik() {
        Log.info("CHAT_SEARCH ", "onSearchButtonClik ")
        chatSearchHolder?.goToPrev()
    }

    override fun onSearchContactClick(searchKey: String?) {
        if (chatSearchHolder != null) {
            conversationScreen?.contactFilterListView?.visibility = View.GONE
            chatSearchHolder?.setCurrentSearchKey(searchKey, true, searchBy)
        }
    }

    override fun onSetSearchedContact(contact: Any) {
        if (chatSearchHolder != null) {
            // Any argument that is not a Pair clears the searched contact. The cast to String
            // elements is unchecked.
            searchedContact = if (contact !is Pair<*, *>) null else contact as Pair<String, String>
        }
    }

    override fun onStop() {
        super.onStop()
        // The draft is saved from the input before setLastText("") below clears the last text.
        saveIncompleteAndDraftText(conversation, bottomSheet?.messageInput?.text.toString(), false)
        if (bottomSheet != null && !bottomSheet!!.isVoiceViewVisible && !isInSearchMode) {
            isScreenAwake()
            // GIF state means the text watcher is registered. The search text is kept only if the
            // GIF layout was edited, and onResume puts it back into the input.
            val textWatcherIsRegistered = bottomSheet?.chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF
            if (textWatcherIsRegistered && bottomSheet != null && bottomSheet!!.isGifLayoutEdited) {
                gifSearchText = bottomSheet?.messageInput?.text.toString()
            } else {
                gifSearchText = null
                bottomSheet?.setSendTyping(false)
            }
        }
        bottomSheet?.setLastText("")
        // Pairs with the controller created in onResume, so a stopped screen leaves no controller
        // in the shared map.
        GroupMemberTagChooseViewController.map[conversation]?.ressetController()
        GroupMemberTagChooseViewController.map.remove(conversation)
    }

    override fun onToolBarLayoutClick() {
        val instance = ConversationManager
        val context = context
        if (VoiceManager.isRecording()) {
            // While recording, the discard button resets the recorder and stops the voice manager
            // before the toolbar action. Cancel leaves the recording running.
            AlertDialogUtils.showAlertWithMessage(context, R.string.app_name, R.string.record_end_in_conversation, R.string.cancel, R.string.popup_discard_button, null, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    val instance = VoiceManager
                    instance.voiceRecorderManager.resset()
                    instance.stopManager()
                    toolBarClick()
                }
            }, true)
        } else {
            toolBarClick()
        }
    }


}
