package com.zalrebex.project.screens.sms

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import java.util.Timer

class ConversationView : BaseScreen,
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

    private var conversationScreen: ConversationScreen? = null
    private var conversation: Conversation? = null
    private var bottomSheet: BottomSheet? = null
    internal var conversationAdapter: ConversationAdapter? = null

    private val TAG: String

    private var didAppearTimer: Timer? = null

    private var groupCallIsExist = false

    private var showScrollButton = false
    private var date: String? = null

    private var searchItem: MenuItem? = null

    private val POSITION_HIDE_SHOW_SCROLL_BUTTON: Int

    /**
     * this method initial scroller listener
     */
    private fun initAdapterScrollListener() {
        conversationScreen?.let { conversationScreen ->
            conversationScreen.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

                    val firstPosition = layoutManager?.findFirstVisibleItemPosition() ?: -1
                    /*
                     * for date footer
                     */
                    val visibleItemCount = layoutManager?.let {
                        // This is last minus first, one less than the number of visible rows. Rows
                        // 10 to 14 give 4. With no layout manager, firstPosition is -1 and this is
                        // 0.
                        it.findLastVisibleItemPosition() - firstPosition
                    } ?: 0
                    val totalItemCount = layoutManager?.itemCount ?: 0

                    /*
                     * for scroll record listener
                     */
                    if (firstPosition + visibleItemCount > totalItemCount - POSITION_HIDE_SHOW_SCROLL_BUTTON) {
                        // The visible window has reached the last POSITION_HIDE_SHOW_SCROLL_BUTTON
                        // items, so the scroll button and new-message info are hidden.
                        getConversationScreen()?.mScrollButton?.visibility = View.GONE
                        getConversationScreen()?.mInfoNewMessage?.visibility = View.GONE
                        showScrollButton = false
                    } else if (firstPosition + visibleItemCount <= totalItemCount - POSITION_HIDE_SHOW_SCROLL_BUTTON) {
                        // The flag is set even while recording, so the wanted state is kept
                        // although the button stays hidden.
                        showScrollButton = true
                        if (getRecordServiceState() != MediaRecordAndPlay.MediaState.RECORDING) {
                            getConversationScreen()?.scrollButton?.visibility = View.VISIBLE
                        }
                    }
                    var dateString: String? = null
                    // The footer date changes only below the first row, when the list overflows
                    // the screen, and when firstPosition is a valid adapter index.
                    if (firstPosition > 0 && totalItemCount > visibleItemCount && (conversationAdapter?.getItemCount() ?: 0) > firstPosition) {
                        val currentMessage = conversationAdapter?.getItem(firstPosition)
                        val messageDate = currentMessage?.getTime()
                        dateString = DateTimeUtils.getDateForRecentHistory(context, messageDate!!)
                        // Text is written only when the day changes. The cache is updated only
                        // once the footer view exists.
                        if (date != dateString) {
                            if (getConversationScreen()?.dateFooterView != null) {
                                getConversationScreen()?.dateFooterView?.text = dateString
                                date = dateString
                            }
                        }
                    } else if (firstPosition == 0 && getConversationScreen()?.dateFooterView != null) {
                        // At the top of the list the footer is hidden and the cached date cleared,
                        // so the next scroll downward rewrites it.
                        getConversationScreen()?.dateFooterView!!.visibility = View.INVISIBLE
                        getConversationScreen()?.dateFooterView!!.text = ""
                        date = ""
                    }

                    // When the top rows show their own date bubble, the footer is hidden so the
                    // two dates do not overlap.
                    if (isDataFooterOnDateBubble()) {
                        changeDateFooterVisibility(false)
                    }
                }
            })
        }
    }

    private fun initBroadcastReceiveres() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL) {
            // A new conversation is left when a group call starts.
            if (conversation != null && conversation!!.isNew) {
                onBack()
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_RECENT_LIST) {
            run {
                Log.i(TAG, "recent update")
                // The join button is refreshed only after a group call has been seen in this
                // conversation.
                if (groupCallIsExist) {
                    showHideJoinButton()
                }
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CALL_CLOSED) { setVoiceButtonTransparentInActiveSesion(true) }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED) { updateTitleContactNameAndAvatar() }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_GALLERY) { obj ->
            val i = obj as Intent
            if (i.getBooleanExtra("imageAndVideo", false) || i.getBooleanExtra("savefile", false)) {
                this@ConversationView.bottomSheet?.updateGalleryItem()
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CLEAR_SELECTED_ITEMS) { obj ->
            obj as Intent
            this@ConversationView.keepAudioMessageDraftOrBackToFirstState()
            this@ConversationView.conversationAdapter?.onMenuCloseButtonClick()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_CHANGED) { obj ->
            val conversation = obj as Conversation?
            if (conversation?.conversationJid == getConversation()?.conversationJid) {

                if (getConversation() != null) {
                    if (getConversation()?.isGroup!!) {
                        updateTitleContactNameAndAvatar()
                    }
                }

                // Both the screen's conversation and the notified object are refreshed, but the
                // kick layout follows the notified object's isKicked.
                getConversation()?.updateDeletedGroupSet()
                conversation?.updateDeletedGroupSet()
                getConversationScreen()?.isVisibleKickBottomLayout(conversation != null && conversation.isKicked)

            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.SHOW_TYPING, showTypingObserver(this))

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE) {
            conversationAdapter?.removeUnreadMessageFromForwardMessage()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.IMAGE_BROWSER_CLOSE_ANIMATION_END) { sendMessageSeen() }
    }

    private fun initFilterableListView() {
        val usersArrayList = arrayListOf<Any>()
        // Members are passed only for group conversations. Otherwise the runnable gets null.
        val members = if (conversation != null && conversation?.zangiGroup != null) {
            conversation?.zangiGroup?.actualMembers
        } else {
            null
        }

        // usersArrayList is filled by the runnable, not here.
        MainApplication.getMainExecutor().execute(filterableListRunnable(this,members,usersArrayList))

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initListeners() {
        bottomSheet?.let {
            it.messageInput?.setOnTouchListener { view, event ->
                if (bottomSheet?.chatSmilesView?.visibility == View.VISIBLE) {}
                var res = false
                // The field keeps its own touch handling. The touch counts as consumed only when
                // there is no view.
                res = if (view != null) {
                    view.onTouchEvent(event)
                } else {
                    true
                }
                res
            }
        }
    }


    private fun initializeAnimSounds() {
        // The cancel sound is loaded and played only when chat sounds are turned on.
        if (getIsTurnChatSounds()) {
            Engine.getInstance().soundService.initCancelVoiceMessageSound(R.raw.cancel_voice_message)
            Engine.getInstance().soundService.startCancelVoiceMessageSound()
        }
    }

    private fun inputFocusLost(phoneNumber: String?, text: String?) {
        if (phoneNumber != null && phoneNumber.isNotEmpty()) {
            Log.i(TAG, "!!!!!Input focus lost" + phoneNumber)
            if (phoneNumber.isEmpty()) {
                return
            }
            // hideContactList is posted to the main handler, so the conversation update and
            // online-status request below start before the list is hidden.
            MainApplication.getMainHandler().post {
                hideContactList()
            }
            updateConversationWithNumber(phoneNumber, text, null)
            requestOnlineStatus()
        }
    }

    private fun invalidateDidApearTimer() {
        // Cancel stops the timer and purge drops cancelled tasks. Clearing the field makes later
        // calls do nothing.
        if (didAppearTimer != null) {
            didAppearTimer!!.cancel()
            didAppearTimer!!.purge()
            didAppearTimer = null
        }
    }

    private fun isDataFooterOnDateBubble(): Boolean {
        val layoutManager = (this.conversationScreen?.recyclerView?.layoutManager as LinearLayoutManager?)
                ?: return false
        val firstViewPos = layoutManager.findFirstVisibleItemPosition()
        if (firstViewPos == -1) {
            return false
        }

        // The flags are: first row is the list top, the next row shows a date, and the first row
        // shows a date. Any true flag means a date bubble is on screen.
        val showDate = arrayOf(false, false, false)
        showDate[0] = firstViewPos == 0
        val nextPos = firstViewPos + 1
        // The bound check keeps nextPos a valid index when the first visible row is the last item.
        if (nextPos < conversationAdapter!!.items?.size!!) {
            showDate[1] = conversationAdapter!!.items!![nextPos]?.isShowDate == true
        }

        // Size is 0 when the adapter or its items are null, so the first-row check is skipped.
        val size = if (conversationAdapter != null && conversationAdapter!!.items != null) conversationAdapter!!.items!!.size else 0
        if (firstViewPos < size) {
            showDate[2] = conversationAdapter!!.items!![firstViewPos]?.isShowDate == true
        }

        for (b in showDate) {
            if (b) {
                return true
            }
        }

        return false
    }


    private fun isScreenAwake(): Boolean {
        val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // isInteractive exists from API 20. Older versions use isScreenOn. A missing PowerManager
        // reads as not awake.
        val isScreenAwake: Boolean = if (Build.VERSION.SDK_INT < 20) {
            powerManager?.isScreenOn ?: false
        } else {
            powerManager?.isInteractive ?: false
        }
        return isScreenAwake
    }

    private fun isSearchViewExpanded(): Boolean {
        // False until the search menu item has been created.
        return searchItem != null && searchItem!!.isActionViewExpanded
    }

    private fun keepAudioMessageDraftOrBackToFirstState() {
        // keepVoiceDraft holds for one pass only. After the draft is kept once, the flag is
        // cleared, so the next call resets the panel.
        if (!ConversationManager.keepVoiceDraft) {
            bottomSheet?.hideVoicePlayView()
            bottomSheet?.changeSendButtonVisability(false)
            changesendImageVoiceItemBAckgroundAndImage(true, false)
            bottomSheet?.backToFirstState()
        } else {
            bottomSheet?.changeSendButtonVisability(true)
            changesendImageVoiceItemBAckgroundAndImage(true, false)
            ConversationManager.keepVoiceDraft = false
        }
    }

}
