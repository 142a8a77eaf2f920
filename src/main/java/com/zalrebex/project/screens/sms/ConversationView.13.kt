package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationPresenter
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.EmptyActivity
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.gallery.ZangiGalleryServiceImpl
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.ui.custom.ConversationCellProgressManager
import com.zalrebex.project.utils.ConversationAvatar
import com.zalrebex.project.utils.UrlDetectManager
import com.zalrebex.project.utils.ui.ZSimpleCallBack
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
    ConversationScreen.ConversationScreenDelegate,
    ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler, VoiceRecordFragment.VoiceRecordListener,
    ChatStateListener,
    ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel,
    ZKeyboardHeightObserver, VoiceManagerDelegate {

    private var conversationScreen: ConversationScreen? = null
    var presenter: IConversationPresenter? = null
    var conversationAdapter: ConversationAdapter? = null
    private var conversation: Conversation? = null
    private var isInSearchMode = false
    var mIsLoading = false
    private var isMoveClosetConversation = false
    private var mLastUpdate: Long = 0L
    private var keyBoardHeightFromShared = 0

    private var conversationTitleView: ConversationTitleView? = null
    private var bottomSheet: BottomSheet? = null
    private var notScrollBack = false
    private var withoutAnimator = false
    private var msgList: List<ZangiMessage>? = null

    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    private var mContext: Context? = null

    private var searchBy: SearchBy? = null
    private var isSearchItemLoaded = false
    private var mSearchedMsgId: Long? = null

    override fun messageRecived(message: ZangiMessage) {
        // The fragment can be detached by the time this runnable runs, so isAdded is checked
        // inside the posted block rather than before posting.
        MainApplication.mainHandler.post {
            if (!isAdded) {
                return@post
            }
            // A null sender becomes an empty jid, so the TypingObject is never built with a null
            // jid.
            val jid = (if (message.from != null) message.from else "")!!
            val obj = TypingObject(jid, jid, conversation?.conversationJid, conversation?.isGroup == true)
            // Every received message reports a typing state for its sender, even when it belongs
            // to another chat.
            setTypingState(-1,obj)
            // Only messages whose chat matches the open conversation reach the adapter. Others
            // raise the chat during a video call, but only while the call's chat buttons are
            // shown.
            if (message.chat == conversation?.conversationJid && conversation != null) {
                conversationAdapter?.addItem(message)
            } else if (CallingFragmentActivity.chatScreenButtonsState && activity != null) {
                activity?.sendBroadcast(Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.voltamovement.org.voltasecurecommunications.c_jid",message.chat).putExtra("show",false))
                Log.i("SHOW_CHAT_IN_VIDEO_CALL  ","CHATfalse")
            }
        }
    }

    override fun messageSent(message: ZangiMessage) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            if (activity != null) {
                // The reply state lives in both the bottom sheet and ConversationManager. Both are
                // cleared so the next message is not sent as a reply.
                if (bottomSheet?.mReplyView != null) {
                    bottomSheet?.deleteReplyView()
                    bottomSheet?.mReplyMessage = null
                    ConversationManager.mReplyMessage = null
                }
                hideNotStoredInfo()
                conversationAdapter?.addItem(message)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_BROWS_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                val fileUri = data?.data
                val clipData = data?.clipData
                // A single pick arrives in data.data and a multi-pick in clipData. When data.data
                // is set, clipData is ignored.
                if (fileUri != null) {
                    sendUriAsDocument(fileUri)
                } else if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        sendUriAsDocument(item.uri)
                    }
                }
            }
        }
    }

    fun onBack() {
        UrlDetectManager.ressetUrlDetectManager()
        val activity = activity ?: return
        // The steps run in order, and each early return consumes the back press. First the image
        // browser, then the smiles panel, then the search view and bottom sheet. Only after those
        // does the screen tear down.
        if (imageBrowserIsOpen(activity)) {
            return
        }
        if(conversation != null && conversation!!.isPersonal){
            if(HomeActivity.getInstance() == null || (HomeActivity.getInstance() != null && HomeActivity.getInstance()!!.itemPosition != 0) ){
                HomeActivity.getInstance()?.scrollToChatScreen()
            }
        }
        // While moving to the closest conversation, an open smiles panel does not stop the back
        // press.
        if (!isMoveClosetConversation) {
            bottomSheet?.let {
                if (it.chatSmilesView != null && it.chatSmilesView!!.visibility == View.VISIBLE) {
                    it.backToFirstState()
                    return
                }
            }
        }
        hideKeyPad(bottomSheet?.messageInput)
        if (closeSerchViewAndBottomSheetBackToFirstState()) {
            // While moving to the closest conversation, closing search does not consume the back
            // press and teardown continues.
            if (isMoveClosetConversation) {

            } else {
                return
            }
        }
        bottomSheet?.deleteAll()
        hideContactList()
        // The static screen reference is cleared before onBackPressed, so nothing reaches this
        // fragment through ConversationManager while it leaves.
        ConversationManager.conversationScreenRef = null
        ConversationManager.deInitConversationDrawablesItemsHelper()
        activity.onBackPressed()
    }

    override fun onClearButtonClik() {
        searchBy = SearchBy.MESSAGE
        Log.info("CHAT_SEARCH ", "onClearButtonClik ")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.DEVICE_WAS_ROTATED, null)
        val rotation = activity?.windowManager?.defaultDisplay?.rotation
        // A null rotation counts as portrait here. The top line shows only in portrait and outside
        // search mode, and is always hidden in landscape.
        if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
            if (!isInSearchMode) {
                hideTvNumberOrEmailTopLine(View.VISIBLE)
            }
        } else {
            hideTvNumberOrEmailTopLine(View.GONE)
        }
        conversationTitleView?.changeConfiguration()
        bottomSheet?.changeConfiguration()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val conversationPresenter = ConversationPresenter()
        conversationPresenter.setView(WeakReference(this))
        presenter = conversationPresenter
        engine.messagingService.setPresenter(conversationPresenter)
        // A missing or new conversation is looked up again from the "conversationId" saved in the
        // state bundle.
        if (conversation == null || conversation!!.isNew == true) {
            val number = savedInstanceState?.getSerializable("conversationId") as? String
            val newConversation = Engine.getInstance().storageService.getConversationItemByChat(number)
            newConversation?.let {
                if (activity != null) {
                    ConversationManager.conversationActivity = WeakReference(activity)
                }
                changeConversation(newConversation)
            }
        }
        // Messages are read only for an existing conversation. A new one has none to load.
        if (conversation != null && conversation!!.isNew != true) {
            msgList = getMessages()
        }
        if (mSearchedMsgId != null) {
            isSearchItemLoaded = false
        }
        if (activity is EmptyActivity) {
            notScrollBack = true
        }
        ConversationManager.activity = WeakReference(requireActivity())
        withoutAnimator = arguments?.getBoolean("com.voltamovement.org.voltasecurecommunications.conv_without_animator", false) ?: false
        setOutgoinSMS((arguments?.getBoolean("com.voltamovement.org.voltasecurecommunications.is_outgoing_sms") == true) || conversation?.isOutgoingSMS == true)
        // The keyboard-height check is reset on every create. The stored height defaults to 0 when
        // none was saved.
        Constants.KEYBOARD_HEIGHT_HAS_CHECKED = false
        keyBoardHeightFromShared = getConfigurationService()!!.getInt(Constants.KEYBOARD_HEIGHT, 0)
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        var animator: Animator?
        animator = null
        // A null result keeps the default transition. Only entering screens animate, and not when
        // the conv_without_animator argument is set.
        if (enter && !withoutAnimator) {
            animator = ValueAnimator.ofFloat(1f, 0f)
            // The hardware layer lasts only for the slide and is dropped in onAnimationEnd.
            conversationScreen?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            animator.interpolator = b.k.a.a.c_2()
            val parentLayout = activity?.findViewById<View>(R.id.drawer_layout)
            // With a drawer width of 1080, translationX goes from 1080 to 0 over 250 ms. If the
            // layout is not found, w is 0 and nothing visibly moves.
            val w = parentLayout?.width ?: 0
            // Slides the screen in from the right edge
            animator.addUpdateListener { animation ->
                conversationScreen?.translationX = w * (animation.animatedValue as Float)
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator)  {}
                override fun onAnimationEnd(animation: Animator)  {
                    conversationScreen?.setLayerType(View.LAYER_TYPE_NONE, null)

                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                })
            animator.duration = 250
        }
        return animator
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // ADJUST_RESIZE shrinks the window for the soft keyboard instead of panning it. The
        // keyboard height observer relies on this.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        mContext = context ?: MainApplication.mainContext
        ConversationManager.conversationScreenRef = WeakReference(this)


        // For these two jids the bottom sheet is never created.
        if ((conversation?.conversationJid == "12345678905") || (conversation?.conversationJid == "+12345678905")) {
            bottomSheet?.setVisibility(View.GONE)
        } else {
            createBottomSheet()
        }
        createConversationScreen()
        createConversationAdapter()
        // notShowAppBar is one-shot: it suppresses the app bar once and is reset here.
        if (!ConversationManager.notShowAppBar) {
            createAppBarLayout()
        } else {
            ConversationManager.notShowAppBar = false

        }
        initBroadcastReceiveres()
        conversationScreen?.checkUserBackground(conversation, false)
        if (conversation?.isNew == true) {
             showContactList()
            bottomSheet?.setVisibility(View.GONE)
        } else {
            ConversationManager.initConversationDrawablesItemsHelper(context)
            hideContactList()
        }
        setMessagesToAdapter()
        initListeners()
        with(conversationScreen?.recyclerView) {
            this?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // This skips new loads while one is in progress, because every scroll event
                    // would otherwise trigger another.
                    if (mIsLoading) {
                        return
                    }
                    // Loads older messages when scrolling up near the top of the list
                    if (dy < 0) {
                        val firstVisibleItemPosition =
                            conversationScreen?.linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
                        // Scrolling up with the first visible item at position 25 triggers a load.
                        // At position 31 it does not.
                        if (firstVisibleItemPosition <= 30) {
                            loadMessages()
                        }
                    }
                }
            })
        }
        // Swipe is left-only and drag is disabled. The adapter must already exist, so
        // createConversationAdapter has to run before this.
        val callback: ItemTouchHelper.SimpleCallback = ZSimpleCallBack(requireContext(), conversationAdapter!!, this, 0, ItemTouchHelper.LEFT)
        ItemTouchHelper(callback).attachToRecyclerView(conversationScreen?.recyclerView)
        conversationScreen?.recyclerView?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                return onTouchSwipeRefreshConversationListFragment(view!!, event!!)
            }

        })
        // elapsedRealtime is monotonic, so this timestamp is unaffected by wall-clock changes.
        mLastUpdate = SystemClock.elapsedRealtime()
        updateTitleContactNameAndAvatar()
        LastActivityManager.addModel(this)
        keyboardHeightProvider = ZKeyboardHeightProvider(activity, conversationScreen)
        // View.post defers start until the screen is attached to a window.
        conversationScreen?.post {
            keyboardHeightProvider?.start()
        }
        // VoiceManager is not started while the video call's chat fragment is visible.
        // onDestroyView likewise leaves it running inside CallingFragmentActivity.
        if(!ScreenVideoCall.chatFragmentIsVisible){
            VoiceManager.startManager(this)
        }

        return conversationScreen
    }

    override fun onDestroy() {
        super.onDestroy()
        // This resets static state shared across conversations, so the next conversation starts
        // without this one's reply, room or voice draft.
        keyboardHeightProvider?.close()
        Constants.SHOW_MENU = true
        invalidateDidApearTimer()
        deInitBroadcastReceiveres()
        ConversationManager.mReplyMessage = null
        RoomManager.conversation = null
        ConversationManager.hasVoiceDraft = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Inside CallingFragmentActivity the voice manager belongs to the call and is left
        // running.
        if (activity !is CallingFragmentActivity) {
            VoiceManager.stopManager()
        }
        // These caches are process-wide and shared, so they are emptied when this view goes away.
        ConversationAvatar.avatarDrawableMap.clear()
        deInitBroadcastReceiveres()
        ZangiGalleryServiceImpl.getInstance().clearItems()
        MessageCalculation.removeAll()
        LastActivityManager.removeModel(this)
        ConversationCellProgressManager.cleareAll()
    }

    override fun onGifLongPress(result: GiphyResult?) {
        // A null GIF result is ignored.
        if (result != null) {
            openGifPreview(result)
        }
    }

    override fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult) {
        openGifPreview(giphyResult)
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        changeFloatingActionButtonPosition(height)
    }
}
