package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.InChatContactAndGroupStatusView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import java.util.ArrayList
import java.util.Calendar

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener,
    ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver,
    VoiceManagerDelegate {

    private val TAG = ConversationView::class.java.canonicalName

    internal var presenter: IConversationPresenter? = null
    internal var conversationAdapter: ConversationAdapter? = null
    private var isViewAppeard: Boolean = false
    private var isMoveClosetConversation: Boolean = false
    private var mScrollMsgID: Long = 0L
    private var xStart: Float = 0.toFloat()
    private var yStart: Float = 0.toFloat()
    private var scrollStart: Boolean = false
    private var conversationTitleView: ConversationTitleView? = null
    private var bottomSheet: com.zalrebex.project.bottomPanel.BottomSheet? = null
    private var conversationScreen: ConversationScreen? = null
    private var conversation: Conversation? = null
    private var notScrollBack = false
    private var _phoneOrEmailStatus: InChatContactAndGroupStatusView? = null
    private var date: String = ""
    private var showScrollButton = false
    private var searchBy: SearchBy? = null
    private lateinit var alphaAnimationHideDateFooter: AlphaAnimation
    private val MSG_ID: String
    private val onDateSetListener: DatePickerDialog.OnDateSetListener
    private val datePickerDialogCancelListener: DialogInterface.OnCancelListener
    private val datePickerDialogShowListener: DialogInterface.OnShowListener
    private var mSearchedMsgId: Long? = null
    private val DELTA_FOR_SCROLL_START: Float
    private val MAX_DELTA_FOR_SCROLL_Y: Float

    // Swiping the conversation to the right closes it; a mostly vertical move cancels the swipe.
    fun onTouchSwipeRefreshConversationListFragment(view: View?, event: MotionEvent?): Boolean {
        // A non-null result means the voice recording UI claimed the touch, so the event is
        // consumed here. A null event is checked at (0, 0).
        val viewHandle =
            VoiceManager.checkViewTouch(CGPoint(event?.x ?: 0f, event?.y ?: 0f), _phoneOrEmailStatus != null && getPhoneOrEmailStatus().visibility == View.VISIBLE)
        if (viewHandle != null) {
            return true
        }
        // While the voice manager is in any state other than none, the swipe-to-close gesture is
        // not handled.
        if (VoiceManager.state != VoiceManagerState.none) {
            return false
        }
        // This runs before the swipe guards below, so open panels and the keyboard are hidden on
        // every press, even when swiping is disabled.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            hideOpened(false)
            hideKeyBoardInVideoScreen()
        }
        if (ScreenVideoCall.chatFragmentIsVisible || notScrollBack) {
            return false
        }
        when (event?.action) {
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                val deltaX = event!!.rawX - xStart
                val deltaY = event.rawY - yStart
                if (!isDataFooterOnDateBubble()) {
                    changeDateFooterVisibility(true)
                } else {
                    changeDateFooterVisibility(false)
                }
                if (scrollStart) {
                    // The swipe is abandoned if the move is more vertical than horizontal or the
                    // vertical drift passes MAX_DELTA_FOR_SCROLL_Y in either direction. The view
                    // then slides back to x = 0 over 200 ms.
                    if (deltaY > deltaX || deltaY > MAX_DELTA_FOR_SCROLL_Y || deltaY < -MAX_DELTA_FOR_SCROLL_Y) {
                        scrollStart = false
                        // Setting the anchor to the view width keeps deltaX at or below zero while
                        // the finger stays within that width. The swipe then cannot restart until
                        // the next press resets the anchor.
                        xStart = conversationScreen?.width!!.toFloat()

                        conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()

                        return false
                    }

                    // The view follows the finger relative to the anchor taken when the swipe
                    // started, so it begins at 0 without a jump.
                    conversationScreen!!.x = event.rawX - xStart
                } else if (deltaX > DELTA_FOR_SCROLL_START) {
                    // The anchor moves to the point where the threshold was crossed, so the drag
                    // starts from that position.
                    xStart = event.rawX
                    yStart = event.rawY
                    scrollStart = true
                }

                // The view is clamped so it can never be dragged left of its resting position.
                if (conversationScreen?.x!! < 0) {
                    conversationScreen!!.x = 0f
                }
            }

            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                xStart = event!!.rawX
                yStart = event.rawY
                if (!isDataFooterOnDateBubble()) {
                    changeDateFooterVisibility(true)
                } else {
                    changeDateFooterVisibility(false)

                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // With a date showing, the footer hides at once if it overlaps the date bubble,
                // and otherwise fades out.
                if (date.isNotEmpty()) {
                    if (isDataFooterOnDateBubble()) {
                        changeDateFooterVisibility(false)
                    } else {
                        conversationScreen?.dateFooterView!!.startAnimation(alphaAnimationHideDateFooter)
                    }
                } else {
                    changeDateFooterVisibility(false)
                }

                if (scrollStart) {
                    scrollStart = false
                    // Close threshold example: width 1080 and anchor 200 give (1080 - 200) / 4 =
                    // 220. An offset of 150 snaps back, while 300 slides the view off by its full
                    // width and closes it.
                    if (conversationScreen!!.x < (conversationScreen!!.width - xStart) / 4) {
                        conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)?.setDuration(200)
                            ?.start()
                    } else {
                        // Both listener interfaces end in the same close path: the flag is set
                        // first, then onBack.
                        conversationScreen?.animate()?.setListener(object :
                            Animator.AnimatorListener, Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animator) {

                            }

                            override fun onAnimationEnd(animation: Animator) {
                                isMoveClosetConversation = true
                                onBack()
                            }

                            override fun onAnimationCancel(animation: Animator) {

                            }

                            override fun onAnimationRepeat(animation: Animator) {

                            }

                            override fun onAnimationStart(animation: Animation?) {

                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                isMoveClosetConversation = true
                                onBack()
                            }

                            override fun onAnimationRepeat(animation: Animation?) {

                            }

                        })
                            ?.translationXBy(conversationScreen!!.width.toFloat())?.setDuration(200)?.start()
                    }
                }
                // The anchors are cleared after every release or cancel, so the next gesture
                // starts fresh.
                xStart = 0f
                yStart = 0f
            }
        }
        // Returning false leaves the event unconsumed for the views underneath.
        return false
    }


    override fun openNativeFiles() {
        val intent: Intent
        // ACTION_OPEN_DOCUMENT exists from KitKat. Older releases fall back to ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        } else
            intent = Intent(Intent.ACTION_GET_CONTENT)
        // Multiple selection is only requested from API 18, where the extra exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("*/*")
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Files that are not stored on the device may also be picked.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        startActivityForResult(intent, BaseScreen.REQUEST_CODE_BROWS_FILE)
    }

    override fun openPhotoCamera() {
        takePhotoclickListener()
    }

    override fun openVideoCamera() {
        takeVideoClickListener()
    }


    override fun profileChanged(jid: String?) {
        // The UI update is posted to the main looper because this callback may arrive on another
        // thread.
        Handler(Looper.getMainLooper()).post {
            updateTitleContactNameAndAvatar()
            conversationAdapter?.notifyDataSetChanged()
        }
    }

    fun recordStateChanged(type: MediaRecordAndPlay.MediaState) {
        when (type) {
            // Once recording ends, the scroll button comes back only if it was meant to be
            // showing.
            MediaRecordAndPlay.MediaState.none -> {
                if (showScrollButton == true)
                    conversationScreen?.scrollButton?.visibility = View.VISIBLE
            }

            else -> null
        }
    }

    override fun registrationEvent(args: RegistrationEventArgs?) {
        if (args == null) {
            Log.e(TAG, "Invalid event args")
            return
        }
        Log.i(TAG, "ScreenChat Signal Receive " + args.eventType + "!!!!!!!!!!")
        when (args.eventType) {
            // Every state short of registered marks the title as disconnected.
            RegistrationEventTypes.REGISTRATION_NOK, RegistrationEventTypes.ON_CONNECTING, RegistrationEventTypes.CONNECTING, RegistrationEventTypes.CAN_START_REGISTRATION, RegistrationEventTypes.REGISTERING, RegistrationEventTypes.ON_DISCONNECTING -> {
                MainApplication.mainHandler.post {
                    Log.i("ConversationTitleView", "connectionStatusChanged -> REGISTRATION_NOK")
                    getConversationTitleView()?.connectionStatusChanged(false)
                }
            }
            RegistrationEventTypes.REGISTRATION_OK -> MainApplication.mainHandler.post {
                Log.i("ConversationView", "connectionStatusChanged -> REGISTRATION_OK")
                getConversationTitleView()?.connectionStatusChanged(true)
                // Seen receipts and an online-status request are sent only once registration
                // succeeds.
                sendMessageSeen()
                requestOnlineStatus()
                MainApplication.mainHandler.post {
                }
            }
            else -> {
            }
        }
    }

    override fun removeGifLayout() {
        conversationScreen?.removeGifLayout()
    }

    override fun replaceMessage(tpackedId: String?, msgId1: String, msgId2: String) {
        // Events for any conversation other than the open one are ignored.
        if (tpackedId == null || conversation == null || conversation?.conversationJid == null || conversation?.conversationJid != tpackedId) {
            return
        }
        // The replacement is looked up by msgId2 and put in place of msgId1. If no such message is
        // found, nothing changes.
        val msg = presenter?.getMessageById(msgId2)
        msg?.let {
            MainApplication.mainHandler.post { replaceItem(msgId1, it) }
        }
    }

    fun requestOnlineStatus() {
        // Online status is requested only for non-group conversations that have a jid. Groups and
        // missing jids return without a request.
        if (conversation == null || !conversation!!.isGroup) {
            if (conversation?.conversationJid == null) {
                return
            }
            val arr = ArrayList<String>()
            arr.add(conversation!!.conversationJid!!)
            MessagingService.requestUsersOnlineStatuses(arr)
        } else {
            return
        }
    }

    override fun saveIncompleteAndDraftText() {
        if (isViewAppeard) {
            // No draft is kept for these fixed conversation ids.
            if (conversation?.conversationJid != "12345678905" && conversation?.conversationJid != "+12345678905") {
                DraftTextManager?.saveIncompleteAndDraftText(bottomSheet?.messageInput?.text, conversation, presenter)
                updateConversationWithMessage(null, conversation?.conversationJid)
            }
        }
    }

    override fun scrollButtonClick() {
        scrollDown()
    }

    fun scrollByMsgId(msgId: Long) {
        // The guard reads mScrollMsgID, not msgId, so setScrollMsgID must be called first.
        // Resetting it to -1 below makes each request run once.
        if (mScrollMsgID < 0) {
            return
        }
        conversationScreen?.let {
            // Posting to the list defers the search until pending layout work has run. The search
            // is linear in the item count.
            it.recyclerView.post {
                // Scrolls to the item whose id matches msgId.
                val adapter = conversationAdapter ?: return@post
                for (position in 0 until adapter.itemCount) {
                    if (adapter.getItemId(position) == msgId) {
                        it.recyclerView.scrollToPosition(position)
                        break
                    }
                }
            }
        }
        mScrollMsgID = -1
    }

    fun scrollToMsgId() {
        // A pending searched id is consumed once and then cleared.
        mSearchedMsgId?.let {
            setScrollMsgID(it)
            scrollByMsgId(it)
            mSearchedMsgId = null
        }
    }

    override fun searchByContactClick() {
        conversationScreen?.destroyOldContactFilterListView()

        closeSearchByLayout(false)
        searchBy = SearchBy.CONTACTS
        conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
        // The contact filter layout is shown only for group conversations.
        val visible = conversation != null && conversation?.isGroup!!
        conversationScreen?.searchByContactLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun searchByDateClick() {
        searchBy = SearchBy.DATE
        val myCalendar = Calendar.getInstance()
        // The picker opens on today. Calendar months are zero-based, which matches what
        // DatePickerDialog expects.
        val dateDialog = DatePickerDialog(context!!, R.style.DatePickerDialogStyle, onDateSetListener, myCalendar.get(Calendar.YEAR),
            myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
        // The dialog is its own click listener, so the relabeled positive button still reports the
        // picked date to onDateSetListener.
        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), dateDialog)
        dateDialog.setOnShowListener(datePickerDialogShowListener)
        dateDialog.setOnCancelListener(datePickerDialogCancelListener)
        dateDialog.show()
    }

    override fun seekTo(audioWaveView: AudioWaveView) {
        // Wave progress is truncated to an Int position.
        recordService.seekToPos(recordService.outPutFileName, MSG_ID, audioWaveView, audioWaveView.progress.toInt())
    }

    override fun sendButtonClick(selectedItems: MutableList<ImageVideoTransferModel>) {
        // This returns only when there is no conversation and nothing is selected; every other
        // case is sent.
        if(conversation == null && selectedItems.size == 0){
            return
        }
        sendSingleMessage(selectedItems)
    }

    override fun sendEditedMessage() {
        // Throws if the bottom sheet or its edited message is null.
        sendEditedMessage(bottomSheet?.editedMessage!!, bottomSheet?.messageInput?.text.toString())
    }
}
