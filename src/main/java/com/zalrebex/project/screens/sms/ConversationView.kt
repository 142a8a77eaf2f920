package com.zalrebex.project.screens.sms

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.Spannable
import android.text.SpannableString
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.ZFramework.ZAnimationView
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.interfaces.ChatGalleryFragmentListener
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.ClickCallBacksObj
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.InChatContactAndGroupStatusView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer

/**
 * Chat screen that wires the toolbar, message list, search, voice recording, gallery and bottom
 * sheet callbacks into one fragment.
 */
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
    ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel,
    ZKeyboardHeightObserver, VoiceManagerDelegate {
    enum class Action {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    private val TAG = "ConversationView"
    private var youtubeVideoPlayingMode = false
    private var appBar: AppBarLayout? = null
    private var appBarDivider: View? = null
    private var toolBarRLayout: RelativeLayout? = null

    private var mLastUpdate: Long = 0
    private var mContext: Context? = null
    private var appBarHeight = 0
    private var conversationTitleView: ConversationTitleView? = null
    private var actionMenuButton: Action? = null
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    private var _phoneOrEmailStatus: InChatContactAndGroupStatusView? = null
    private var _extandedBar: ExtendedBar? = null
    private var inVisibleMenuFromImageBrowser = true
    private var mLastClickTime = 0L

    private var _lottieAnimationView: ZAnimationView? = null
    private var xStart = 0f
    private var yStart = 0f

    private var wakeLock: WeakReference<PowerManager.WakeLock>? = null
    private var didAppearTimer: Timer? = null
    private var recordTimer: CountDownTimer? = null

    internal var _closeWithContactList = false
    private var _count = 0

    internal var conversationAdapter: ConversationAdapter? = null
    private var keypadMaxHeight = 0
    private var isBlocked = false

    internal var mIsLoading = false
    /**
     * Page size for message loading; raised to 100 in init on newer devices.
     */
    internal var loadMessagesCount = 50

    internal var imageBrowser: ImageBrowser? = null
    internal var imageBrowserClickTime: Long = 0

    private val PLAY_OPEN = 1001
    private val PLAY_SWITH = 1002
    private val PLAY_CLOSE = 1003
    private var isTurnChatSounds = -1
    private var isRtl = false
    private var isForceDeleteReplyView = false
    private var isMoveClosetConversation = false
    private var conversation: Conversation? = null
    private var isOutgoinSMS = false
    private var mScrollMsgID: Long = -1
    private var showScrollButton = false
    private var searchItem: MenuItem? = null
    internal var presenter: IConversationPresenter? = null

    private var recordState: ChatSensor.RECORD_STATE? = ChatSensor.RECORD_STATE.NONE

    private var chatSearchHolder = null as IChatSearchHolder?

    private var menu: Menu? = null
    private var isInSearchMode = false

    internal var filterableContactsAdapter: FilterableContactsAdapter? = null
    private var addContactHeight = getDp(30)
    private var contactsListFragment: ScreenTabContacts? = null

    private var searchBy = SearchBy.MESSAGE
    private var fromSpannable: Spannable = SpannableString("From: ")
    private var searchResultSpannable: Spannable? = null

    private var groupCallIsExist = false
    private var contactIsExist = false

    private var conversationScreen: ConversationScreen? = null

    private var msgList: List<ZangiMessage>? = null

    private var isGalleryOpen = false
    /**
     * -1 means no search result is selected.
     */
    private var _currentSearchedMessageId: Long = -1
    private var searchedContact: Pair<String, String>? = null

    private var bottomSheet: BottomSheet? = null
    private var searchLayoutHeight = -1
    private var isViewAppeard = false

    private var isSearchItemLoaded = true

    internal var toolbarSearchView: ToolbarSearchView? = null
    private var searchView: View? = null

    private var callItem: MenuItem? = null
    private var callIconVisibility = false

    private var chatSensorListener: ChatSensorPresenterListener? = null
    private var chatSensor: ChatSensor? = null

    private var date = ""
    private val POSITION_HIDE_SHOW_SCROLL_BUTTON = 3

    private val MSG_ID = "withoutMsgId"

    private var shareMenuItem: MenuItem? = null

    /**
     * Only the date fields come from the picker, so the time of day stays at the moment of
     * picking. The resulting epoch millis, as a string, becomes the search key.
     */
    private val onDateSetListener = DatePickerDialog.OnDateSetListener { datePicker, _, _, _ ->
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, datePicker.year)
        calendar.set(Calendar.MONTH, datePicker.month)
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
        selectedDateInMillis = calendar.timeInMillis
        chatSearchHolder?.setCurrentSearchKey(selectedDateInMillis.toString(), true, searchBy)
    }
    /**
     * The date listener above reads this only when a date is set, after construction, so declaring
     * it later is fine.
     */
    private var selectedDateInMillis: Long? = null

    private var isActionsBottomSheetOpened = false
    internal var recordFrom = ChatSensor.RECORD_FROM.NONE

    /**
     * Cancelling the date picker drops date search: the bottom search view comes back and
     * searching reverts to message text.
     */
    private val datePickerDialogCancelListener = DialogInterface.OnCancelListener { _ ->
        bottomSheet?.showBottomSearchView()
        searchBy = SearchBy.MESSAGE
    }
    private var keyBoardHeightFromShared: Int = 0
    private var callMenuItem: MenuItem? = null
    private var videoCallMenuItem: MenuItem? = null

    private var alphaAnimationHideDateFooter: AlphaAnimation? = null
    private var gifSearchText: String? = null
    private var isInFront = false
    private var leftHandedMode = false
    private var mIChatGalleryFragmentListener: ChatGalleryFragmentListener? = null
    private var withoutAnimator = false

    private val datePickerDialogShowListener = DatePickerDialogShowListener(this)
    /**
     * Bound to the main looper, so its messages are handled on the UI thread.
     */
    internal val currentHandler = CurrentHandler(Looper.getMainLooper())
    private var scrollStart = false
    private var mSearchedMsgId: Long? = null
    private var isOptimizedConversation: Boolean = false
    private var notScrollBack = false
    private var negativeHeight: Int? = null

    /**
     * Runs before every property declared below it (the scroll deltas, search handlers and
     * runnables), so anything called from here must not rely on those; they are still null at this
     * point.
     */
    init {
        initAlphaAnimationDateFooter()
        val conversationManager = ConversationManager
        mSearchedMsgId = conversationManager.searchMsgId
        isOptimizedConversation = conversationManager.isOptimizedConversation
        this.changeConversation(conversationManager.conversationForTransferToFragment)
        reloadSettingsForChat()
        // Devices above API 21 load pages of 100 messages; older ones keep the default of 50.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            loadMessagesCount = 100
        }
    }

    /**
     * At 2.0 density these are 40 px and 60 px.
     */
    private val DELTA_FOR_SCROLL_START = getDp(20).toFloat()
    private val MAX_DELTA_FOR_SCROLL_Y = getDp(30).toFloat()
    /**
     * All three handlers post to the main looper, so the search runnables can touch views
     * directly.
     */
    private val closeSearchByHandler = Handler(Looper.getMainLooper())
    private val closeSearchBarRunnable = CloseSearchBarRunnable(this)
    private val openSearchByHandler = Handler(Looper.getMainLooper())

    // Shows the search layout (with the search-by-contact row only for groups) and slides it in
    private val openSearchAnimRunnable = Runnable {
        conversationScreen?.searchLayout?.clearAnimation()
        conversationScreen?.searchLayout?.animate()?.cancel()
        // Searching by contact only makes sense in a group, so the row is hidden in one-to-one
        // chats.
        if (conversation?.isGroup == true) {
            conversationScreen?.searchByContactLayout?.visibility = View.VISIBLE
        } else {
            conversationScreen?.searchByContactLayout?.visibility = View.GONE
        }
        searchLayoutHeight = UIUtils.getToolbarHeight(context)
        conversationScreen?.searchLayout?.visibility = View.VISIBLE
        conversationScreen?.searchLayout?.animate()?.setDuration(150)
            ?.translationY(searchLayoutHeight.toFloat())?.setListener(null)
    }

    private val mClickCallBacksObj = object : ClickCallBacksObj {
        override fun onClick(item: Any, data: Any?) {
            contactItemClickFunctional(item, data)
            Log.d(TAG, "ClickCallBacksObj = $item")
            Log.d(TAG, "ClickCallBacksObj = $data")
        }

        // Long clicks on contact items are ignored.
        override fun onLongClick(item: Any) {
        }
    }

    companion object {
        const val TEXT_GSM_MESSAGE = -1
        const val TEXT_MESSAGE = 0
        const val REQUEST_CODE_FOR_APPLICATION_GALLERY_BROWSER = 500
        const val FILE_MESSAGE = 1
        const val AUDIO_MESSAGE = 2
        const val STICKER_MESSAGE = 3
        const val LOCATION_MESSAGE = 4
    }

    /**
     * The lock is acquired without a timeout, hence the lint suppression. It stays held until
     * something releases it.
     */
    @SuppressLint("WakelockTimeout")
    private fun acquire() {
        (activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.let {
            wakeLock = WeakReference(it.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "by record"))
            if (wakeLock?.get()?.isHeld == true) {
                return
            }
            wakeLock?.get()?.acquire()
        }
    }

    /**
     * The permission check returns true when access is already granted, so the screen opens at
     * once. Otherwise the callback opens it only after the user grants access.
     */
    private fun addContactMenuClick() {
        val manager = ZangiPermissionUtils.hasPermission(activity, 1010, true, object : ZangiPermissionUtils.OnPermissionResult {
            override fun onResult(list: ArrayList<Pair<String, Boolean>>, isSuccess: Boolean) {
                if (isSuccess) {
                    AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
                }
            }
        })
        if (manager) {
            AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
        }
    }

    /**
     * Returns true only when search was active, so the caller can treat back as consumed. Search
     * state, the highlighted result and the adapter filter are cleared before the theme is
     * restored.
     */
    private fun backFromSearchMode(): Boolean {
        if (toolbarSearchView?.searchBar?.visibility == View.VISIBLE || isInSearchMode) {
            isInSearchMode = false
            hideSearchBottomView()
            hideToolbarSearchView(toolbarSearchView?.searchBar)
            closeSearchByLayout(true)
            // -1 clears the current search result, matching the initial value of
            // _currentSearchedMessageId.
            setCurrentSearchedMessageId(-1)
            searchBy = SearchBy.MESSAGE
            val by = searchBy
            conversationAdapter?.setSearchKey("", by)
            conversationAdapter?.notifyDataSetChanged()
            activity?.setTheme(R.style.AppTheme)
            return true
        }

        return false
    }
}
