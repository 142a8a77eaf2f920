/*
 * Runs one chat screen as a fragment that builds its whole view tree in code: an app bar with the
 * title toolbar, a status strip and a divider, then the ConversationScreen holding the message
 * list and the BottomSheet input. The shown chat lives in the conversation field; init takes it
 * from ConversationManager, onCreate wires a ConversationPresenter, onCreateView builds the views,
 * and onResume schedules viewDidAppear 600 ms later, which turns on draft saving, sensors and
 * scroll tracking. Messages are read from storage into ConversationAdapter and older ones are
 * paged in while scrolling up. Sending goes through the presenter, transfer models or ChatUtils,
 * and presenter and NotificationCenter callbacks update the adapter and title.
 * updateUIWithConversation swaps the chat in place and reruns most of that setup.
 */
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
import com.zalrebex.project.voice.delegates.VoicePlayerDelegate
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.voice.managers.VoiceManager
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.dp
import com.zalrebex.project.screens.phone.ScreenVideoCall
import android.graphics.Color
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.utils.NotificationCenter
import java.util.HashMap
import java.util.LinkedHashMap
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.impl.ExistsProfileResponse
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import java.util.regex.Pattern
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.utils.ShareManger
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.DateTimeUtils
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.core.FileWorker.FileTransferManager
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseFragmentActivitySingle
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.hide
import com.zalrebex.project.show
import android.os.AsyncTask
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.FileWorker.ImageTransferModel
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import java.io.File
import java.util.Arrays
import android.net.Uri
import android.provider.OpenableColumns
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.utils.ChatUtils
import java.util.GregorianCalendar
import android.graphics.Rect
import android.view.animation.Animation
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.mediabrowser.ImageAnimation
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.utils.AndroidUtils
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.WindowManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.screens.ConversationPresenter
import com.zalrebex.project.screens.EmptyActivity
import com.zalrebex.project.screens.sms.gallery.ZangiGalleryServiceImpl
import com.zalrebex.project.ui.custom.ConversationCellProgressManager
import com.zalrebex.project.utils.ConversationAvatar
import com.zalrebex.project.utils.UrlDetectManager
import com.zalrebex.project.utils.ui.ZSimpleCallBack
import android.text.Html
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.core.services.impl.RegistrationService
import java.util.TimerTask
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import android.animation.AnimatorListenerAdapter
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Toast
import java.io.Serializable
import android.text.Spanned
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.screens.ConversationTitleView.OnlineStatusEnum
import com.zalrebex.project.voice.animations.VoiceAnimations
import android.widget.FrameLayout
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.mediabrowser.AnimatorView

/**
 * The fragment implements many delegate interfaces, so the title view, conversation screen, bottom
 * sheet, search view, voice manager, keyboard height provider and presenter all call straight into
 * it; most of those overrides only forward to bottomSheet, conversationAdapter or presenter.
 */
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
    ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel,
    ZKeyboardHeightObserver, VoiceManagerDelegate, VoicePlayerDelegate {
    enum class Action {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    val TAG = "ConversationView"

    var youtubeVideoPlayingMode = false

    private var appBar: AppBarLayout? = null

    private var appBarDivider: View? = null

    private var toolBarRLayout: RelativeLayout? = null

    /**
     * Set to elapsedRealtime when the view is created; onResume refreshes the title and avatar
     * only when more than 3000 ms have passed since then, e.g. a resume 5 s after creation
     * refreshes and one 1 s after does not.
     */
    private var mLastUpdate: Long = 0

    /**
     * Set in onCreateView to the fragment context, or to the application's main context when the
     * fragment has none yet.
     */
    private var mContext: Context? = null

    /**
     * Toolbar height in pixels, measured in createConversationToolBar; the status strip and the
     * divider take their top margins from it.
     */
    var appBarHeight = 0

    var conversationTitleView: ConversationTitleView? = null

    private var actionMenuButton: Action? = null

    /**
     * Recreated in onCreateView after any previous provider is closed, started only after the
     * screen has been posted to layout, given this fragment as observer in onResume, detached in
     * onPause and closed in onDestroyView.
     */
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null

    /**
     * Backing field of the lazily built phoneOrEmailStatus; null means the strip has not been
     * built yet, and code that must not build it as a side effect reads this field instead of the
     * getter.
     */
    private var _phoneOrEmailStatus: InChatContactAndGroupStatusView? = null

    /**
     * Selection action bar, built on the first getExtandedBar call; a null value means no message
     * has been selected yet on this screen.
     */
    private var _extandedBar: ExtendedBar? = null

    /**
     * Set by the image browser through setInvisiblyConversationViewMenu; while false,
     * onPrepareOptionsMenu leaves the menu alone and setStatusBarColor does nothing.
     */
    var inVisibleMenuFromImageBrowser = true

    /**
     * Shared one-second debounce stamp for toolbar, number-info and status-strip taps: a tap at
     * 10,000 ms followed by one at 10,600 ms has the second ignored.
     */
    private var mLastClickTime = 0L

    private var _lottieAnimationView: ZAnimationView? = null

    /**
     * Raw touch coordinates where a swipe-to-close began; both go back to 0 when the finger lifts.
     */
    var xStart = 0f

    var yStart = 0f

    /**
     * The lock is reached only through a weak reference; acquire builds and acquires it and
     * release frees it while it is still held.
     */
    private var wakeLock: WeakReference<PowerManager.WakeLock>? = null

    /**
     * One-shot timer that onResume arms to call viewDidAppear after 600 ms;
     * invalidateDidApearTimer cancels it and sets it to null, and posted work in viewDidAppear
     * reads that null as "screen no longer resumed".
     */
    private var didAppearTimer: Timer? = null

    /**
     * Kept so initAdapterScrollListener can remove the listener it added before, since
     * viewDidAppear runs again on every resume and would otherwise stack listeners.
     */
    private var adapterScrollListener: RecyclerView.OnScrollListener? = null

    private var recordTimer: CountDownTimer? = null

    /**
     * Stores the argument of the last closeSearchByLayout call.
     */
    internal var _closeWithContactList = false

    /**
     * Number of currently selected messages; written only through setCount, which also switches
     * between the title and the selection bar.
     */
    private var _count = 0

    /**
     * Built in createConversationAdapter during onCreateView, so it is null before the view exists
     * and calls on it are skipped then.
     */
    internal var conversationAdapter: ConversationAdapter? = null

    /**
     * Largest keyboard height seen, including the magnitude of any negative offset reported
     * earlier; saved to configuration under KEYBOARD_HEIGHT.
     */
    private var keypadMaxHeight = 0

    /**
     * Recomputed on every resume from a block-list lookup of the conversation's e164 number.
     */
    var isBlocked = false

    /**
     * Set by loadMessages and cleared in onRefreshComplete; while true the scroll listener does
     * not start another page load, so only one loader runs at a time.
     */
    internal var mIsLoading = false

    /**
     * Defaults to 50 and is raised to 100 in init on API levels above LOLLIPOP.
     */
    internal var loadMessagesCount = 50

    internal var imageBrowser: ImageBrowser? = null

    internal var imageBrowserClickTime: Long = 0

    private val PLAY_OPEN = 1001

    private val PLAY_SWITH = 1002

    private val PLAY_CLOSE = 1003

    /**
     * Tri-state cache of the chat sound setting: -1 not read yet, 1 on, 0 off; getIsTurnChatSounds
     * fills it on first use.
     */
    private var isTurnChatSounds = -1

    /**
     * Refreshed from OrientationManager in init and setTitle; getExtandedBar uses it to mirror the
     * order of the selection buttons.
     */
    var isRtl = false

    /**
     * Set by MemoryIsFullRunnable; yesClick("recoverMessage") and viewDidAppear both consume it by
     * cancelling the reply view and resetting it to false.
     */
    var isForceDeleteReplyView = false

    /**
     * Set true when the swipe-to-close animation ends, just before onBack; it makes onBack skip
     * its early returns for the open smiles panel and for search mode so the screen really closes.
     */
    private var isMoveClosetConversation = false

    /**
     * The shown chat. changeConversation replaces a null with a new empty Conversation, so after
     * init it is non-null and many methods read it with !!.
     */
    var conversation: Conversation? = null

    /**
     * Taken in onCreate from the arguments or from the conversation's own flag, and cleared in
     * onReciveStatus once the peer reports a reachable status; while true, message taps open no
     * menu and the call and shared-media items are left out.
     */
    private var isOutgoinSMS = false

    /**
     * -1 means no scroll is pending; setScrollMsgID arms it and scrollByMsgId consumes it by
     * resetting it to -1.
     */
    internal var mScrollMsgID: Long = -1

    /**
     * Remembers whether the scroll-down button should be visible, so recordStateChanged can bring
     * it back after recording stops.
     */
    private var showScrollButton = false

    private var searchItem: MenuItem? = null

    internal var presenter: IConversationPresenter? = null

    /**
     * Mirrored into bottomSheet by setRecordState; anything other than NONE blocks the action menu
     * and marks a recording as in progress.
     */
    private var recordState: ChatSensor.RECORD_STATE? = ChatSensor.RECORD_STATE.NONE

    /**
     * Built by createSearchHolder when search opens; while null, arrow and search-button callbacks
     * do nothing.
     */
    private var chatSearchHolder = null as IChatSearchHolder?

    private var menu: Menu? = null

    /**
     * True from the search menu item until backFromSearchMode; while true the call icon stays
     * hidden and the status strip is not brought back.
     */
    var isInSearchMode = false

    internal var filterableContactsAdapter: FilterableContactsAdapter? = null

    /**
     * Height of the status strip (30 dp); the divider's top margin becomes appBarHeight plus this
     * value while the strip is shown.
     */
    private var addContactHeight = getDp(30)

    private var contactsListFragment: ScreenTabContacts? = null

    /**
     * Current search kind; it drops back to MESSAGE on clear, on a cancelled date dialog, when
     * nothing is found and when search mode ends.
     */
    private var searchBy = SearchBy.MESSAGE

    /**
     * Prefix written into the search field, followed by the chosen contact or date, when searching
     * by contact or by date.
     */
    private var fromSpannable: Spannable = SpannableString("From: ")

    private var searchResultSpannable: Spannable? = null

    /**
     * True when the group has a call whose recent has not ended and which is not the current
     * session; it turns the status strip into a join control.
     */
    private var groupCallIsExist = false

    /**
     * True when the peer is a saved contact, the chat is a group or it is the personal chat, or
     * when the profile lookup succeeds; it decides whether the "not in your contacts" strip is
     * shown.
     */
    private var contactIsExist = false

    var conversationScreen: ConversationScreen? = null

    /**
     * Messages preloaded in onCreate; setMessagesToAdapter uses the list once and then clears it,
     * so later calls read storage again.
     */
    private var msgList: List<ZangiMessage>? = null

    private var isGalleryOpen = false

    /**
     * -1 means no search hit is highlighted; setCurrentSearchedMessageId keeps the adapter
     * helper's copy in step.
     */
    private var _currentSearchedMessageId: Long = -1

    /**
     * Set from the contact filter list; setholderItems shows its first value when that is
     * non-empty and its second value otherwise.
     */
    private var searchedContact: Pair<String, String>? = null

    var bottomSheet: BottomSheet? = null

    /**
     * -1 until openSearchAnimRunnable measures the toolbar height, which is then how far the
     * search layout slides down.
     */
    private var searchLayoutHeight = -1

    /**
     * False from onResume until viewDidAppear's main-thread post finishes; both draft savers
     * return early while it is false, so text being restored is not written back as a new draft.
     */
    private var isViewAppeard = false

    /**
     * Set false in onCreate when a searched message id was handed over; the next read of messages
     * sets it back to true.
     */
    private var isSearchItemLoaded = true

    internal var toolbarSearchView: ToolbarSearchView? = null

    private var searchView: View? = null

    private var callItem: MenuItem? = null

    private var callIconVisibility = false

    private var chatSensorListener: ChatSensorPresenterListener? = null

    var chatSensor: ChatSensor? = null

    /**
     * Date text now shown in the floating footer; an empty value means the list is at its top and
     * the footer stays hidden.
     */
    private var date = ""

    /**
     * The scroll-down button hides once the last visible row is within 3 rows of the end of the
     * list.
     */
    private val POSITION_HIDE_SHOW_SCROLL_BUTTON = 3

    /**
     * Fixed id passed to seekToPos for the recorded voice draft being previewed.
     */
    private val MSG_ID = "withoutMsgId"

    private var shareMenuItem: MenuItem? = null

    /**
     * Only year, month and day are copied from the picker onto a calendar for "now", so the hour,
     * minute and second of the key come from the current time; the millis, as a string, become the
     * search key with searchBy DATE.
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
     * Read with !! when date search results arrive, so it must be set by the date dialog before a
     * DATE search reports items.
     */
    private var selectedDateInMillis: Long? = null

    /**
     * Prevents a second action menu from opening; the menu's dismiss listener clears it.
     */
    private var isActionsBottomSheetOpened = false

    internal var recordFrom = ChatSensor.RECORD_FROM.NONE

    /**
     * Cancelling the date picker brings back the bottom search bar and returns the search to plain
     * message text.
     */
    private val datePickerDialogCancelListener = DialogInterface.OnCancelListener { _ ->
        bottomSheet?.showBottomSearchView()
        searchBy = SearchBy.MESSAGE
    }

    /**
     * Stored keyboard height read in onCreate (0 when none was saved) and handed to the
     * BottomSheet so it can size its panels before the keyboard first opens.
     */
    private var keyBoardHeightFromShared: Int = 0

    private var callMenuItem: MenuItem? = null

    private var videoCallMenuItem: MenuItem? = null

    /**
     * Assigned in init through initAlphaAnimationDateFooter, before any touch handling can use it.
     */
    private lateinit var alphaAnimationHideDateFooter: AlphaAnimation

    /**
     * Gif search text kept across onStop when the gif search was edited; onResume writes it back
     * into the input.
     */
    private var gifSearchText: String? = null

    /**
     * True between onResume and onPause; status updates and viewDidAppear's posted work do nothing
     * while it is false.
     */
    private var isInFront = false

    var leftHandedMode = false

    private var mIChatGalleryFragmentListener: ChatGalleryFragmentListener? = null

    /**
     * Read from the arguments in onCreate; when true, onCreateAnimator returns no slide-in
     * animator.
     */
    private var withoutAnimator = false

    private val datePickerDialogShowListener = DatePickerDialogShowListener(this)

    internal val currentHandler = CurrentHandler(Looper.getMainLooper())

    /**
     * True while a horizontal swipe-to-close is being dragged.
     */
    var scrollStart = false

    /**
     * Message to jump to, taken from ConversationManager in init; while set, onResume shows the
     * search progress layout, and scrollToMsgId consumes it once.
     */
    private var mSearchedMsgId: Long? = null

    /**
     * When true, profile lookups from the server are skipped and a failed lookup still counts the
     * peer as an existing contact.
     */
    private var isOptimizedConversation: Boolean = false

    /**
     * Set when the host is EmptyActivity; swipe-to-close is then disabled.
     */
    private var notScrollBack = false

    /**
     * Last negative keyboard height reported; its magnitude is added to later positive heights.
     */
    private var negativeHeight: Int? = null

    /**
     * Runs at construction, before onCreate, and picks up the conversation and searched message id
     * that ConversationManager handed over. Kotlin initializes properties and init blocks in
     * declaration order, so the properties declared below this block (the scroll deltas, handlers
     * and services) are not yet set here and must not be used.
     */
    init {
        initAlphaAnimationDateFooter()
        val conversationManager = ConversationManager
        mSearchedMsgId = conversationManager.searchMsgId
        isOptimizedConversation = conversationManager.isOptimizedConversation
        this.changeConversation(conversationManager.conversationForTransferToFragment)
        reloadSettingsForChat()
        // API levels above LOLLIPOP load 100 messages per page instead of 50.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            loadMessagesCount = 100
        }
    }

    /**
     * A swipe-to-close starts only after 20 dp of horizontal movement; MAX_DELTA_FOR_SCROLL_Y is
     * the 30 dp vertical drift that cancels it.
     */
    val DELTA_FOR_SCROLL_START = getDp(20).toFloat()

    val MAX_DELTA_FOR_SCROLL_Y = getDp(30).toFloat()

    /**
     * Used only to drop a pending closeSearchBarRunnable when closeSearchByLayout runs.
     */
    private val closeSearchByHandler = Handler(Looper.getMainLooper())

    private val closeSearchBarRunnable = CloseSearchBarRunnable(this)

    /**
     * Delays the slide-in of the search-by layout; see openSearchByLayout.
     */
    private val openSearchByHandler = Handler(Looper.getMainLooper())

    // Shows the search layout (with the search-by-contact row only for groups) and slides it in
    private val openSearchAnimRunnable = Runnable {
        conversationScreen?.searchLayout?.clearAnimation()
        conversationScreen?.searchLayout?.animate()?.cancel()
        if (conversation?.isGroup == true) {
            conversationScreen?.searchByContactLayout?.visibility = View.VISIBLE
        } else {
            conversationScreen?.searchByContactLayout?.visibility = View.GONE
        }
        // Measured on each run; the layout is translated down by the toolbar height so it sits
        // just below the toolbar.
        searchLayoutHeight = UIUtils.getToolbarHeight(context)
        conversationScreen?.searchLayout?.visibility = View.VISIBLE
        conversationScreen?.searchLayout?.animate()?.setDuration(150)
            ?.translationY(searchLayoutHeight.toFloat())?.setListener(null)
    }

    /**
     * Handed to the contacts list fragment in showContactList; a click passes the item and its
     * data to contactItemClickFunctional(Any?, Any?), which casts both to String.
     */
    private val mClickCallBacksObj = object : ClickCallBacksObj {
        override fun onClick(item: Any, data: Any?) {
            contactItemClickFunctional(item, data)
            Log.d(TAG, "ClickCallBacksObj = $item")
            Log.d(TAG, "ClickCallBacksObj = $data")
        }

        override fun onLongClick(item: Any) {
        }
    }

    /**
     * Every read queries storage and also pushes the current unread count into the adapter, so
     * reading it only for its size still costs a database read.
     */
    private val messages: List<ZangiMessage?>?
        get() {
            val unreadMessagesCount = if (presenter != null) presenter!!.getUnreadMessagesCount(conversation?.conversationJid) else 0

            conversationAdapter?.setUnreadMessagesCount(unreadMessagesCount)
            // Load at least 50 messages, or all unread ones plus a few before them
            val minimumCount = 50
            // Worked cases: 80 unread gives 83 to load, 20 unread gives 50 and exactly 50 unread
            // also gives 50, because 50 is not above 50 and is not below 50.
            val unreadToLoad = if (unreadMessagesCount > 50) unreadMessagesCount + 3 else unreadMessagesCount
            val conversationSize = if (unreadToLoad < 50) minimumCount else unreadToLoad

            if (!isSearchItemLoaded) {
                isSearchItemLoaded = true
            }
            // Reads conversationSize messages of this conversation from storage, with 0 as the
            // last argument.
            return getStorageService().getMessages(conversation?.conversationJid, conversationSize, 0)
        }

    /**
     * Reading this property builds the strip on first access and adds it to the toolbar layout, so
     * even a visibility check through it creates the view.
     */
    private val phoneOrEmailStatus: InChatContactAndGroupStatusView
        get() {
            if (_phoneOrEmailStatus == null) {
                createPhoneOrEmailStatusView()
            }
            return _phoneOrEmailStatus!!
        }

	private val conversationService = ZangiEngine.getInstance().conversationService

	private val recentService = ZangiEngine.getInstance().recentService

	private val messageService = ZangiEngine.getInstance().messageService

	/**
	 * Read-ahead buffer for LoadMessagesTask; each run shows up to 25 messages from its front and
	 * then removes them.
	 */
	private var zangiMessagesForLoadingHistory: MutableList<ZangiMessage?>? = ArrayList()

    val count: Int
        get() = _count

    // The keypad counts as open when it covers more than 15% of the root view's height.
    val keypadIsOpen: Boolean
        get() {
            // Example: a root view 2000 px tall whose visible frame ends at 1600 leaves 400 px
            // covered, more than the 300 px threshold, so the keypad counts as open.
            val conversationScreen = this.conversationScreen
            var isOpen = false
            if (conversationScreen != null) {
                val rect = Rect()
                conversationScreen.getWindowVisibleDisplayFrame(rect)
                val height = conversationScreen.rootView.height
                if ((height - rect.bottom).toDouble() > height.toDouble() * 0.15) {
                    isOpen = true
                }
            }
            return isOpen
        }

    companion object {
        /**
         * The -1 to 4 message constants are the action codes sendMessageFromChatScreen dispatches
         * on: GSM text, text, file, audio, sticker and location.
         */
        const val TEXT_GSM_MESSAGE = -1

        const val TEXT_MESSAGE = 0

        const val REQUEST_CODE_FOR_APPLICATION_GALLERY_BROWSER = 500

        const val FILE_MESSAGE = 1

        const val AUDIO_MESSAGE = 2

        const val STICKER_MESSAGE = 3

        const val LOCATION_MESSAGE = 4

		const val LOADING_HEADER = 0

		@JvmStatic
		private val FIRST_LOAD_COUNT = 25

		val NOT_SEND_LAST_ACTIVTY_PRIVACY = "notsendlastactivty"

		private const val THRESHOLD_X = 1000

		private const val THRESHOLD_Y = 1000

		private const val SHARE_FILE_VIA_ZANGI = 355

		private const val CAMERA = 333

		private const val IMAGE = 334

		private const val AUDIO = 335

		private const val VIDEO = 336

		private const val CONTACT = 337

		const val IMAGE_LOADER_SIZE = 30

		/**
		 * Shared by all instances: raised when a player initializes and lowered when the voice
		 * service starts or stops.
		 */
		var voiceManageCount = 0
    }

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
     * When hasPermission returns true the add-contact screen opens at once; otherwise the callback
     * opens it after the permission request reports success.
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
     * Returns true only when the search bar was visible or search mode was on, after resetting the
     * bottom bar, the toolbar search view, the search-by layout, the highlighted hit, searchBy and
     * the theme.
     */
    private fun backFromSearchMode(): Boolean {
        if (toolbarSearchView?.searchBar?.visibility == View.VISIBLE || isInSearchMode) {
            isInSearchMode = false
            hideSearchBottomView()
            hideToolbarSearchView(toolbarSearchView?.searchBar)
            closeSearchByLayout(true)
            setCurrentSearchedMessageId(-1)
            searchBy = SearchBy.MESSAGE
            val by = searchBy
            conversationAdapter?.setSearchKey("", by)
            conversationAdapter?.notifyDataSetChanged()
            // Undoes the SearchChatTheme that setSearchTheme applied when search opened.
            activity?.setTheme(R.style.AppTheme)
            return true
        }

        return false
    }

	/**
	 * Groups with up to 4 actual members start a conference call directly, e.g. 3 members call at
	 * once while 5 members open the member list instead; other chats place a plain call after
	 * permission 1001.
	 */
	private fun callMenuClick() {
		val isConference = conversation?.isGroup

		// Throws if conversation is null, because isConference is read with !!.
		if (isConference!!) {
			val group = conversation?.zangiGroup
			if (group != null) {
				if (group.actualMembers.size <= 4) {
					if (AVSession.getSize() > 0) {
						showInfoMessage(R.string.is_on_anoter_call)
						return
					}
					val statusService = ZangiEngine.getInstance().signallingService
					if (!statusService!!.isOnline) {
						showInfoMessage(R.string.not_connected_system_error)
						return
					}
					startConferenceCall(group)
				} else {
					if (activity != null) {
						// A running voice recording must be discarded before the member list
						// opens; the discard button resets the recorder, stops the voice manager
						// and then shows the list.
						if (VoiceManager.isRecording()) {
							AlertDialogUtils.showAlertWithMessage(context, R.string.app_name, R.string.record_end_in_conversation, R.string.cancel, R.string.popup_discard_button, null, object : DialogInterface.OnClickListener {
								override fun onClick(dialog: DialogInterface, which: Int) {
									val voiceManager = VoiceManager
									voiceManager.voiceRecorderManager.resset()
									voiceManager.stopManager()
									val fragment = GroupMembersFragment()
									fragment.parentIsHome = true
									fragment.list = group.allMembers
									val fragmentManager = activity?.supportFragmentManager
									if (fragmentManager != null) {
										val fragmentTransaction = fragmentManager.beginTransaction()
										if (fragmentTransaction != null) {
											val transaction = fragmentTransaction.addToBackStack(null)
											if (transaction != null) {
												transaction.replace(R.id.drawer_layout, fragment, GroupMembersFragment.TAG).commit()
											}
										}
									}
								}

							}, true)
						} else {
							val fragment = GroupMembersFragment()
							fragment.parentIsHome = true
							fragment.list = group.allMembers
							if (activity != null) {
								val fragmentManager = activity?.supportFragmentManager
								if (fragmentManager != null) {
									val fragmentTransaction = fragmentManager.beginTransaction()
									if (fragmentTransaction != null) {
										val transaction = fragmentTransaction.addToBackStack(null)
										if (transaction != null) {
											transaction.replace(R.id.drawer_layout, fragment, GroupMembersFragment.TAG).commit()
										}
									}
								}
							}
						}
					}
				}
			}
		} else if (ZangiPermissionUtils.hasPermission(activity, 1001, true, object : ZangiPermissionUtils.OnPermissionResult {
			// The permission callback places the call only once the request reports success.
			override fun onResult(deniedPermissions: ArrayList<Pair<String, Boolean>>, isEmptyList: Boolean) {
				if (isEmptyList) makeCall(false)
			}
		})) {
			makeCall(false)
		}
	}

	/**
	 * Does nothing unless a recording is in progress; the recorded file is deleted only while the
	 * voice view is visible, and the input regains focus afterwards.
	 */
	private fun cancelVoiceRecordeProcess() {
		if (recordState != ChatSensor.RECORD_STATE.NONE) {
			setRecordState(ChatSensor.RECORD_STATE.NONE)
			hideRecorderVisualizerView()
			hideLockView(true)
			if (getRecordService().outPutFileName != null && bottomSheet?.isVoiceViewVisible == true) {
				getRecordService().deleteRecord(getRecordService().outPutFileName!!)
			}
			bottomSheet?.correctMessageInput()
			bottomSheet?.hideVoicePlayView()
			bottomSheet?.messageInput?.requestFocus()
		}
	}

	/**
	 * A null argument yields a fresh non-group Conversation marked isNew, so conversation is
	 * non-null after every call.
	 */
	private fun changeConversation(conv: Conversation?) {
		if (conv == null) {
			conversation = Conversation()
			conversation!!.isNew = true
			conversation!!.setGroup(false)
		} else {
			conversation = conv
		}
	}

	/**
	 * Shows the footer only when a date is known and the first visible row does not already show
	 * its own date bubble; the hide path sets alpha to 0 with zero duration so the next show fades
	 * in from fully transparent.
	 */
	private fun changeDateFooterVisibility(visible: Boolean) {
		if (date.isNotEmpty() && visible && !isDataFooterOnDateBubble()) {
			conversationScreen?.dateFooterView!!.visibility = View.VISIBLE
			conversationScreen?.dateFooterView!!.animate().alpha(1f)
		} else {
			conversationScreen?.dateFooterView!!.visibility = View.GONE
			val animator = conversationScreen?.dateFooterView!!.animate().alpha(0f)
			animator.setDuration(0)
		}
	}

	/**
	 * Example: a report of -50 is stored as negativeHeight; a later report of 800 gives
	 * keypadMaxHeight 850, which is handed to the bottom sheet and saved to configuration.
	 */
	private fun changeFloatingActionButtonPosition(keyBoardHeight: Int) {
		if (keyBoardHeight < 0) {
			negativeHeight = keyBoardHeight
		}

		if (keyBoardHeight > 0) {
			keypadMaxHeight = keyBoardHeight + Math.abs(negativeHeight ?: 0)
		}

		// Returns early when the bottom sheet already has this height, so the configuration is not
		// rewritten for the same value.
		if (bottomSheet != null && bottomSheet!!.mKeyBoardHeight == keypadMaxHeight) {
			return
		}

		if (keyBoardHeight > 0) {
			bottomSheet?.mKeyBoardHeight = keypadMaxHeight
			getConfigurationService().putInt(Constants.KEYBOARD_HEIGHT, keypadMaxHeight, true)
		}
	}

	/**
	 * Restores edit mode from the editMessageId saved with the draft; the isAdded check matters
	 * because this runs from posted work and from updateUIWithConversation.
	 */
	private fun checkHasEditOrNo(conv: Conversation?) {
		if (!isAdded) return

		if (conv?.editMessageId != null) {
			val message = getStorageService().getMessageByDbID(conv.editMessageId!!)
			if (message != null) {
				closeSerchViewAndBottomSheetBackToFirstState()
				showKeyPad(bottomSheet?.messageInput)
				conversationAdapter?.editSelectedMessage(message)
			}
		}
	}

	/**
	 * Restores the reply view from the replyMessageId saved with the draft, if that message still
	 * exists in storage.
	 */
	private fun checkHasReplyOrNo(conv: Conversation?) {
		if (!isAdded) return

		if (conv?.replyMessageId != null) {
			val message = getStorageService().getMessageByDbID(conv.replyMessageId!!)
			if (message != null) {
				onManuReplyButtonClick(true, message)
			}
		}
	}

	/**
	 * Returns null for an empty number. Groups keep the number as given; single chats pass it with
	 * getZipCode() to getE164WithoutPlus and also show the call icon.
	 */
	private fun checkNumber(number: String?): String? {
		if (number == null || number.isNullOrEmpty()) return null
		val num: String?

		if (conversation == null) {
			conversation = getStorageService().getConversationItemByChat(number)
			if (conversation != null) {
				changeConversation(conversation)
			}
		}

		if (conversation?.isGroup == true) {
			num = number
		} else {
			num = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
			callIconVisibility = true
			showCallIcon(true)
		}

		return num
	}

	/**
	 * Returns false and shows the blocked alert when the number is on the block list; numbers of 0
	 * or 1 characters skip the lookup and return true.
	 */
	private fun checkNumberIsBlocked(number: String?): Boolean {
		if (null != number && number.length > 1) {
			val item = Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(number)
			if (null != item) {
				CallHelper.blockedContactCallOrSendMessageAlert(activity, number, null)
				return false
			}
		}
		return true
	}

	/**
	 * Acts only when the unread count is above 0: marks the chat read in storage, removes its
	 * notification, zeroes the count and tells the messaging service. It also runs on a pool
	 * thread through onResumeAsync.
	 */
	private fun clearBadges() {
		if (conversation?.unreadMsgCount ?: 0 > 0) {
			ZangiEngine.getInstance().getStorageService()!!.setChatReaded(conversation?.conversationJid)
			engine.hideMsgNotificationFromDeleteConversation(conversation?.conversationJid)
			conversation?.unreadMsgCount = 0
			ZangiEngine.getInstance().getMessagingService()!!.updateConversationUnreadMessageCount(conversation)
		}
	}

	/**
	 * Always cancels a pending delayed close; the search layout and the contact filter list are
	 * hidden only when isClose is true.
	 */
	private fun closeSearchByLayout(isClose: Boolean) {
		closeSearchByHandler.removeCallbacks(closeSearchBarRunnable)
		_closeWithContactList = isClose
		if (isClose) {
			conversationScreen?.searchLayout?.visibility = View.GONE
			conversationScreen?.contactFilterListView?.visibility = View.GONE
		}
	}

	private fun collapseSearchView(): Boolean {
		if (searchItem != null) {
			searchItem!!.collapseActionView()
			searchItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
			return true
		}
		return false
	}

	/**
	 * Both arguments are cast to String, so any other type throws; a null item goes to
	 * inputFocusLost with an empty number, which does nothing.
	 */
	private fun contactItemClickFunctional(text: Any?, email: Any?) {
		if (text == null) {
			inputFocusLost("", email as String)
		} else {
			contactItemClickFunctional(text as String, email as String)
		}
	}

	/**
	 * Needs conversationScreen to exist. createToolBarLayout runs createConversationToolBar, which
	 * anchors the content below the divider; RelativeLayout keeps one anchor per rule, so the
	 * later BELOW rule here leaves the content anchored under the app bar.
	 */
	private fun createAppBarLayout() {
		appBar = AppBarLayout(requireContext())
		appBar!!.id = R.id.conversation_appbar_id
		appBar!!.context.setTheme(R.style.AppTheme_AppBarOverlay)
		appBar!!.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.app_main_color))

		// A null outline provider removes the app bar's elevation shadow on API 21 and above; the
		// divider draws its own shadow drawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) appBar!!.outlineProvider = null

		appBar!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		createToolBarLayout(appBar!!)
		conversationScreen!!.addView(appBar)
		val params = conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams
		params.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_id)
	}

	/**
	 * Without a context nothing is built and bottomSheet stays null; the delegate is held weakly
	 * by the sheet.
	 */
	private fun createBottomSheet() {
		val c = context ?: return
		bottomSheet = BottomSheet(c, leftHandedMode, isOutgoinSMS, keyBoardHeightFromShared, conversation)
		bottomSheet?.delegate = WeakReference(this)
	}

	/**
	 * Must run after createConversationScreen, because the adapter takes the screen and is set on
	 * its recycler view; search highlighting starts as NONE.
	 */
	private fun createConversationAdapter() {
		conversationAdapter = ConversationAdapter(activity, activity, conversationScreen, false)
		conversationAdapter?.delegate = ConversationViewAdapterDelegate(this)
		conversationAdapter?.setSearchBy(SearchBy.NONE)
		conversationAdapter?.setMessageClickHandler(this)
		conversationScreen?.recyclerView?.adapter = conversationAdapter
	}

    /**
     * The bottom sheet, if any, must exist before this call: it is placed inside contentLayout and
     * given the screen back.
     */
    private fun createConversationScreen() {
        synchronized(this) {
            conversationScreen = ConversationScreen(context!!, leftHandedMode, false)
            conversationScreen?.bottomSheet = bottomSheet
            conversationScreen!!.isClickable = true
            conversationScreen!!.delegate = this
            conversationScreen!!.clipToPadding = false
            conversationScreen!!.clipChildren = false
            if (bottomSheet != null) {
                conversationScreen!!.contentLayout?.addView(bottomSheet)
                // While the chat is shown over a video call the shared voice view is left where it
                // is.
                if (!ScreenVideoCall.chatFragmentIsVisible) {
                    // The voice view is shared, so detach it from its previous parent first
                    if (VoiceManager.getVoiceView().superview != null) {
                        VoiceManager.getVoiceView().removeFromSuperview()
                    }
                    conversationScreen!!.addView(VoiceManager.getVoiceView())
                }
            }
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            conversationScreen!!.layoutParams = params
            if (bottomSheet != null)
                bottomSheet!!.conversationScreen = conversationScreen
        }
    }

    /**
     * Installs the title view as the activity's support action bar and enables the options menu,
     * then sets the subtitle by chat kind: member count for groups, system text for system chats,
     * tap-for-info otherwise.
     */
    private fun createConversationToolBar() {
        conversationTitleView = ConversationTitleView(context, false)
        appBarHeight = UIUtils.getToolbarHeight(context)
        val params: ViewGroup.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, appBarHeight)
        conversationTitleView!!.layoutParams=params
        conversationTitleView!!.setPopupTheme(R.style.AppTheme_PopupOverlay)
        conversationTitleView!!.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        conversationTitleView!!.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        conversationTitleView?.delegate = WeakReference(this)
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(conversationTitleView)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
       setHasOptionsMenu(true)
        if( conversation != null && conversation!!.isGroup){
            if( conversationTitleView != null){
                conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, conversation?.getConversationMembersString(
                    getString(R.string.members_lowercase_text),getString(R.string.group_delete_title)) ?: "")
            }
        }else if(conversation != null && conversation!!.isSystemMessage){
            if( conversationTitleView != null){
                conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.SYSTEM_MESSAGE, -1)
            }
        }else{
            if( conversationTitleView != null){
                conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.TAB_FOR_INFO, -1)
            }
        }
        appBarDivider = View(context).apply { id = R.id.conversation_appbar_divider }
        val dividerParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3.dp)
        // Personal chats and groups count as existing contacts even when the address book has no
        // match.
        contactIsExist = ContactList.getContactByFullNumberOrEmail(conversation?.conversationJid, conversation?.displayEmail)!=null || conversation?.isGroup == true || conversation!!.isPersonal
        if (conversation != null && conversation!!.isGroup) {
            // For a group, groupId is read with !!, so a group without an id throws here.
            val recent: ZangiRecent? = ZangiEngine.getInstance().storageService.getRecentByGroupFieldId(conversation!!.groupId!!)
            // A group call is running when its recent has not ended and it is not the current session
            groupCallIsExist = recent != null && recent.startTime - recent.endTime == 0L && AVSession.getCurrentAvSession()?.id != recent.callId
        }
        // The divider moves below the status bar when that bar is shown
        if (!contactIsExist || groupCallIsExist) {
            // With the strip shown the divider sits below it, at appBarHeight plus 30 dp;
            // otherwise it sits right under the toolbar.
            dividerParams.topMargin = appBarHeight + addContactHeight
        } else {
            dividerParams.topMargin = appBarHeight
        }
        appBarDivider?.setBackgroundResource(R.drawable.conversation_app_bar_shadow)
        appBarDivider?.layoutParams = dividerParams
        toolBarRLayout!!.addView(conversationTitleView!!)
        conversationScreen?.addView(appBarDivider!!)

        (conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.conversation_appbar_divider)
    }

    /**
     * Called only through the phoneOrEmailStatus getter; the strip is 30 dp tall and placed right
     * under the toolbar.
     */
    private fun createPhoneOrEmailStatusView() {

        val status = if (conversation?.isGroup == true) InChatContactAndGroupStatusView.ChatStatus.GROUP else InChatContactAndGroupStatusView.ChatStatus.SINGLE
        _phoneOrEmailStatus = if (context != null) {
            InChatContactAndGroupStatusView(context!!, status)
        } else {
            InChatContactAndGroupStatusView(MainApplication.mainContext, status)
        }
        // Single chats say whether the missing contact is a number or an email
        if (status == InChatContactAndGroupStatusView.ChatStatus.SINGLE && conversation?.contactNumber?.email?.isNullOrEmpty() != false){
            // A null or empty email gives the "number" text, because the null-safe chain then
            // yields null or true, both not equal to false.
            _phoneOrEmailStatus?.phoneOrEmailText = MainApplication.mainContext.getString(R.string.this_number_is_not_in_your_contacts)
        }else if (status == InChatContactAndGroupStatusView.ChatStatus.SINGLE && conversation?.contactNumber?.email?.isNullOrEmpty() == false){
            _phoneOrEmailStatus?.phoneOrEmailText = MainApplication.mainContext.getString(R.string.this_email_is_not_in_your_contacts)
        }

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, addContactHeight)
        params.topMargin = appBarHeight
        _phoneOrEmailStatus?.layoutParams = params

        if (toolBarRLayout != null) {
            toolBarRLayout!!.addView(_phoneOrEmailStatus!!)
        }

        // During a voice recording the tap first asks to discard it; the discard button then runs
        // the normal click.
        _phoneOrEmailStatus?.setOnClickListener {
            if (VoiceManager.isRecording()) {
                AlertDialogUtils.showAlertWithMessage(context, R.string.app_name, R.string.record_end_in_conversation, R.string.cancel, R.string.popup_discard_button, null, { _, _ -> phoneOrEmailStatusClick() }, true)
            } else {
                phoneOrEmailStatusClick()
            }
        }
    }

    /**
     * Integer tags of the selection bar buttons; buttonsClick matches on these values and uses 0
     * for the close button.
     */
    enum class ConversationViewExtendBarTags private constructor(internal val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5);

        fun getValue(): Int {
            return value
        }
    }

    private fun createSearchHolder() {
        val self = this
        val chatSearchListener = object : ChatSearchListener {
            override fun goToMessage(messageId: Long, index: Int, count: Int) {
                // Results are shown counted from the end: with 5 hits, index 0 reads "5 of 5" and
                // index 4 reads "1 of 5".
                val currentResult = count - index

                self.setCurrentSearchedMessageId(messageId)
                self.setScrollMsgID(messageId)
                // Buttons are toggled only at the edges: index 0 disables down, index 1 means the
                // search just left that edge and re-enables it; the same holds for up at count - 1
                // and count - 2.
                if (index == 0) {
                    bottomSheet?.bottomSearchView?.disableSearchDownButton(self.searchBy)
                } else if (index == 1) {
                    bottomSheet?.bottomSearchView?.enableSaerchDownButton(self.searchBy)
                }

                if (index == count - 1) {
                    bottomSheet?.bottomSearchView?.disableSearchUpButton(self.searchBy)
                } else if (index == count - 2) {
                    bottomSheet?.bottomSearchView?.enableSearchUpButton(self.searchBy)
                }
                bottomSheet?.bottomSearchView?.showSearchResultInfoText("$currentResult of ${count}")
                Log.info("CHAT_SEARCH ", "goToMessage", "$currentResult of ${count}")
                self.closeSearchByLayout(true)
                conversationAdapter?.notifyDataSetChanged()
                scrollByMsgId(messageId)

            }

            // Nothing matched: arrows disabled, the key and highlight cleared, searchBy reset to
            // MESSAGE and "no results" shown.
            override fun notFounded() {
                Log.info("CHAT_SEARCH ", "notFounded")
                self.bottomSheet?.bottomSearchView?.disableSearchArrowButtons()
                self.searchBy = SearchBy.MESSAGE
                chatSearchHolder?.setCurrentSearchKey("", true, self.searchBy)
                self.setCurrentSearchedMessageId(-1)
                conversationAdapter?.setSearchKey("", self.searchBy)
                bottomSheet?.bottomSearchView?.disableSearchArrowButtons()
                conversationAdapter?.notifyDataSetChanged()
                val context = self.getContext()
                if (context != null) {
                    self.bottomSheet?.bottomSearchView?.showSearchResultInfoText(context.getString(R.string.no_results))
                }
            }

            override fun onFound(count: Int) {
                Log.info("CHAT_SEARCH ", "onFound", "${count}")
                self.bottomSheet?.bottomSearchView?.showSearchResultInfoText("${count}")
                // With more than one hit, a message search starts by allowing the down arrow,
                // while contact and date searches start by allowing the up arrow.
                if (count > 1) {
                    when (self.searchBy) {
                        SearchBy.MESSAGE -> {
                            bottomSheet?.bottomSearchView?.enableSearchArrowDownButton()
                        }
                        SearchBy.CONTACTS, SearchBy.DATE -> {
                            bottomSheet?.bottomSearchView?.enableSearchArrowUpButton()
                        }
                        else -> {
                        }
                    }
                }
            }

            override fun setSearchKey(_searchKey: String) {
                bottomSheet?.bottomSearchView?.showSearchResultInfoText("")
                conversationAdapter?.setSearchKey(_searchKey, self.searchBy)
            }

            // Shows the result list keeping the end offset, then for contact or date searches
            // writes a read-only "From: <name or date>" label into the search field.
            override fun setholderItems(list: MutableList<ZangiMessage>?) {
                self.setAdapterItems(list, true)
                when (self.searchBy) {
                    SearchBy.CONTACTS -> {
                        if (!TextUtils.isEmpty(self.searchedContact?.first)) {
                            self.searchResultSpannable = SpannableString(self.searchedContact?.first)
                        } else {
                            self.searchResultSpannable = SpannableString(self.searchedContact?.second)
                        }
                    }
                    SearchBy.DATE -> {
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = self.selectedDateInMillis!!
                        val year = calendar[Calendar.YEAR]
                        // Calendar months start at 0, so 1 is added: a January result reads as
                        // month 1.
                        val month = calendar[Calendar.MONTH] + 1
                        val day = calendar[Calendar.DAY_OF_MONTH]
                        self.searchResultSpannable = SpannableString("$year.$month.$day")
                    }
                    else -> {
                    }
                }
                if (self.searchBy == SearchBy.CONTACTS || self.searchBy == SearchBy.DATE) {
                    self.fromSpannable!!.setSpan(ForegroundColorSpan(Color.WHITE), 0, self.fromSpannable!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    toolbarSearchView?.searchEditText?.setText(self.fromSpannable)
                    self.searchResultSpannable?.setSpan(ForegroundColorSpan(self.resources.getColor(R.color.search_view_text_color)), 0, self.searchResultSpannable!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    toolbarSearchView?.searchEditText?.append(self.searchResultSpannable)
                    // Hides the cursor and locks input so the label cannot be edited as a query.
                    toolbarSearchView?.searchEditText?.setCursorVisible(false)
                    toolbarSearchView?.searchEditText?.enableInput(false)
                }
            }
        }
        // The holder searches this conversation's jid; the search-by layout and the bottom search
        // bar open right after.
        chatSearchHolder = ChatSearchHolder(getContext(), conversation?.conversationJid, chatSearchListener)
        openSearchByLayout()
        showSearchBottomView()
    }

    /**
     * Each call makes a new sensor and listener; the raise-to-ear sensors start separately through
     * startRaiseToEarSensors.
     */
    private fun createSensor() {
        chatSensor = ChatSensor()
        chatSensorListener = ConversationViewSensorListener(this)
    }

    /**
     * toolBarRLayout must exist before createConversationToolBar, which adds the title view into
     * it.
     */
    private fun createToolBarLayout(toolBarView: AppBarLayout) {
        toolBarRLayout = RelativeLayout(getContext())
        val rLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBarRLayout!!.layoutParams = rLayoutParams
        createConversationToolBar()
        toolBarView.addView(toolBarRLayout!!)
    }

    private fun deInitBroadcastReceiveres() {
        NotificationCenter.removeObserver(this)
    }

    private fun getCurrentSearchedMessageId(): Long {
        return _currentSearchedMessageId
    }

    /**
     * Built once. The LinkedHashMap keeps insertion order, so left to right it reads reply,
     * delete, copy, info, forward, and in right-to-left layouts forward and reply swap ends.
     */
    private fun getExtandedBar(): ExtendedBar {
        if (_extandedBar == null) {
            val keys = LinkedHashMap<Int, Int>()
            if (isRtl) {
                keys[ConversationViewExtendBarTags.FORWARD_BUTTON.getValue()] = R.drawable.ic_action_forward
            } else {
                keys[ConversationViewExtendBarTags.REPLY_BUTTON.getValue()] = R.drawable.ic_action_reply
            }
            keys[ConversationViewExtendBarTags.DELETE_BUTTON.getValue()] = R.drawable.ic_action_delete
            keys[ConversationViewExtendBarTags.COPY_BUTTON.getValue()] = R.drawable.ic_action_copy
            keys[ConversationViewExtendBarTags.INFO_BUTTON.getValue()] = R.drawable.ic_action_info
            if (isRtl) {
                keys[ConversationViewExtendBarTags.REPLY_BUTTON.getValue()] = R.drawable.ic_action_reply
            } else {
                keys[ConversationViewExtendBarTags.FORWARD_BUTTON.getValue()] = R.drawable.ic_action_forward
            }
            _extandedBar = if (getActivity() != null) ExtendedBar(getActivity()!!, keys) else ExtendedBar(MainApplication.mainContext, keys)
            _extandedBar?.delegate = this
            toolBarRLayout!!.addView(_extandedBar)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val extendedLayoutParams = _extandedBar!!.getLayoutParams() as RelativeLayout.LayoutParams
                _extandedBar!!.setLayoutParams(extendedLayoutParams)
            }
        }

        return _extandedBar!!
    }

    /**
     * Loads the draft for this conversation, passing the input's font metrics when available, and
     * puts the cursor after the last character. Outgoing SMS chats always show the send button;
     * otherwise it shows only when the restored text is non-empty.
     */
    private fun getIncompleteText(conversation: Conversation) {
        if (isAdded() == false) return

        val tempText = DraftTextManager.getIncompleteText(conversation, getContext(), if ((bottomSheet != null && bottomSheet!!.messageInput != null && bottomSheet!!.messageInput!!.paint != null)) bottomSheet!!.messageInput!!.paint.getFontMetricsInt() else null, true)
        bottomSheet?.messageInput?.notFireTextChanged = true
        bottomSheet?.messageInput?.setText(tempText)
        if (bottomSheet != null && bottomSheet!!.isOutgoingSMS) {
            bottomSheet!!.sendAndVoiceButtonsVisibility(true)
        } else {
            if (bottomSheet != null) {
                val isEmpty = bottomSheet!!.messageInput?.getText()?.isEmpty()
                if (isEmpty != false) {
                    bottomSheet!!.sendAndVoiceButtonsVisibility(false)
                } else {
                    bottomSheet!!.sendAndVoiceButtonsVisibility(true)
                }
            }
        }

        bottomSheet?.messageInput?.setSelection(tempText.length)
    }

    /**
     * In GIF mode the input holds the gif search text, so the draft is not loaded over it.
     */
    private fun getIncompleteTextIfInNotGifState(conversation: Conversation) {
        val mode = bottomSheet?.chatSmilesView?.bottomBar?.bottomBarState
        if (mode == BottomBar.BottomBarState.GIF) return
        getIncompleteText(conversation)
    }

    /**
     * Reads the chat sound setting once, defaulting to on, and serves the cached value afterwards.
     */
    private fun getIsTurnChatSounds(): Boolean {
        if (isTurnChatSounds == -1) {
            isTurnChatSounds = if (getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", true)) 1 else 0
        }

        return isTurnChatSounds == 1
    }

    private val lottieAnimationView: ZAnimationView? get() {
        if (_lottieAnimationView == null) _lottieAnimationView = conversationScreen?.lottieAnimationView
        return _lottieAnimationView
    }

    /**
     * hasSmile is 1 when parseEmojisResult finds emoji in the text and 0 otherwise; hasLink is set
     * to -1, the same value updateOrAddMessageInfo writes.
     */
    private fun getMessageInfo(text: String): MutableMap<String, Int> {
        val stringBuilder = StringBuilder()
        val hasSmile = SmileGetterItem.parseEmojisResult(text, stringBuilder)

        val map: MutableMap<String, Int> = HashMap()
        if (hasSmile) {
            map.put("hasSmile", 1)
        } else {
            map.put("hasSmile", 0)
        }

        map.put("hasLink", -1)

        return map
    }

    internal fun getYoutubeVideoID(link: String): String {
        val regex = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*"
        val compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
        val matcher = compiledPattern.matcher(link)
        return if (matcher.find()) matcher.group(1) ?: "" else ""
    }

    /**
     * Does nothing when no contacts list was opened. Otherwise removes the fragment and, unless
     * the conversation is optimized, starts a profile lookup whose callback decides whether the
     * status strip shows.
     */
    private fun hideContactList() {
        if (contactsListFragment == null) {
            return
        }
        contactsListFragment = fragmentManager?.findFragmentByTag(BaseScreen.SCREEN_TYPE.TAB_CONTACTS.toString()) as ScreenTabContacts?
        if (contactsListFragment != null && contactsListFragment != null) {
            activity?.supportFragmentManager?.beginTransaction()?.remove(contactsListFragment!!)?.commit()
        }
        if (contactsListFragment != null) {
            contactsListFragment!!.setListener(null)
        }
        contactsListFragment = null
        if (!isOptimizedConversation) {
            ZangiProfileServiceImpl.GetUserProfileFromServerAsync(conversation?.e164number, HideContactListCallback())
                    .executeOnExecutor(MainApplication.mainExecutor)
        }
    }

    /**
     * The values passed to hideTvNumberOrEmailTopLine are View constants: 8 is GONE and 0 is
     * VISIBLE. A single chat hides the strip while a group call exists.
     */
    private inner class HideContactListCallback : ZangiProfileServiceImpl.GetUserProfileFromServerCallback {
        override fun getResult(failed: Boolean, existResult: ExistsProfileResponse?) {
            if (groupCallIsExist && !conversation?.isGroup!!) {
                hideTvNumberOrEmailTopLine(8, false)
            } else if (!failed && existResult != null) {
                contactIsExist = true
                hideTvNumberOrEmailTopLine(8, false)
                if (getStorageService().getMember(conversation?.conversationJid) == null) {
                    return
                }
                val participant = getStorageService().getMember(conversation?.conversationJid)
                val deleteTime = participant?.getDeleteTime()!!
                if (conversation!!.getTimeToLive() == 0L || deleteTime != 0) {
                    return
                }

                val conversation = conversation ?: return

                GroupService.getInstance().conversationSetTimeToLive(conversation, conversation.getTimeToLive(), object : GroupService.GroupModificationListener {
                    override fun onModificationGroupSuccess(conversation: Conversation?, group: ZangiGroup?) {
                    }

                    override fun onModificationGroupError(error: String) {

                    }
                })
                return
            }

            // A failed lookup still counts as a contact for optimized conversations; otherwise the
            // strip is shown.
            if (isOptimizedConversation) {
                contactIsExist = true
                hideTvNumberOrEmailTopLine(8, false)
            } else {
                hideTvNumberOrEmailTopLine(0, false)
            }
        }
    }

    private fun hideKeyBoardInVideoScreen() {
        hideKeyPad(bottomSheet?.messageInput)
    }

    internal fun hideNotStoredInfo() {
        if (conversationScreen != null) {
            conversationScreen!!.hideNotStoredInfo()
        }
    }

    /**
     * Returns true in every case; it only clears the bottom sheet's keyboardIsOpen flag and hides
     * nothing itself.
     */
    private fun hideOpened(isHideKeybord: Boolean): Boolean {
        if (bottomSheet != null) {
            val keyboardIsOpen = bottomSheet!!.keyboardIsOpen
            if (keyboardIsOpen) {
                bottomSheet!!.keyboardIsOpen = false
            }
        }
        return true
    }

    /**
     * Drops the recording UI: visualizer timer cancelled, record state NONE, menu bar back and
     * lock view hidden.
     */
    private fun hideRecordViews() {
        hideRecorderVisualizerView()
        setRecordState(ChatSensor.RECORD_STATE.NONE)
        bottomSheet?.showMenuBottomView()
        hideLockView(true)
    }

    /**
     * Brings the status strip back if needed, and when the group's actual members lack a MEMBER
     * entry for the current user the input is hidden behind the kick layout.
     */
    private fun hideSearchBottomView() {
        if (!contactIsExist || groupCallIsExist) {
            hideTvNumberOrEmailTopLine(View.VISIBLE)
        }
        val groupMembers: MutableList<ChatMember?>? = conversation?.zangiGroup?.getActualMembers()
        if (groupMembers != null && !groupMembers.contains(ChatMember(getUsername(), MemberRole.MEMBER))) {
            bottomSheet?.visibility = View.INVISIBLE
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
        bottomSheet?._bottomSearchView?.searchResultInfo?.text = ""
        bottomSheet?.hideBottomSearchView()
    }

    /**
     * Positions the divider and shows or hides the status strip. Example: VISIBLE puts the divider
     * at appBarHeight + 30 dp and sets the strip text by chat kind; GONE puts it at appBarHeight.
     */
    private fun hideTvNumberOrEmailTopLine(visibility: Int, hasTopLine: Boolean = false) {
        if (!isAdded) {
            return
        }
        // A fresh 3 dp LayoutParams is built and set on the divider each call, replacing its
        // earlier margins.
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(3))
        if (!contactIsExist) {
            if (conversation?.isSystemMessage == true) {
                lp.topMargin = appBarHeight
                phoneOrEmailStatus.setVisibility(View.GONE)
                phoneOrEmailStatus.hasTopLine = false
            }
        } else {
            lp.topMargin = appBarHeight
            phoneOrEmailStatus.setVisibility(View.GONE)
            phoneOrEmailStatus.hasTopLine = false
        }
        if (_phoneOrEmailStatus == null && contactIsExist && !groupCallIsExist) {
            lp.topMargin = appBarHeight
        } else if (conversation?.isSystemMessage == true) {
            lp.topMargin = appBarHeight
        } else if (visibility == View.GONE) {
            lp.topMargin = appBarHeight
            phoneOrEmailStatus.setVisibility(visibility)
            phoneOrEmailStatus.hasTopLine = false
        } else {
            lp.topMargin = appBarHeight + addContactHeight
            phoneOrEmailStatus.setVisibility(visibility)
            phoneOrEmailStatus.hasTopLine = hasTopLine
            if (conversation != null && conversation!!.isGroup && groupCallIsExist) {
                if (phoneOrEmailStatus.status != InChatContactAndGroupStatusView.ChatStatus.GROUP) {
                    phoneOrEmailStatus.status = InChatContactAndGroupStatusView.ChatStatus.GROUP
                }
            } else if (conversation!!.displayEmail != null && !conversation!!.displayEmail!!.isEmpty()) {
                phoneOrEmailStatus.status = InChatContactAndGroupStatusView.ChatStatus.SINGLE
                phoneOrEmailStatus.phoneOrEmailText = getString(R.string.this_email_is_not_in_your_contacts)
            } else {
                phoneOrEmailStatus.status = InChatContactAndGroupStatusView.ChatStatus.SINGLE
                phoneOrEmailStatus.phoneOrEmailText = getString(R.string.this_number_is_not_in_your_contacts)
            }
        }
        appBarDivider?.setLayoutParams(lp)
    }

    // Builds the action menu bottom sheet for a chosen message and handles the menu item clicks.
    private fun initActionMenuFragment(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?) {
        // No menu opens with no actions, during a recording, while another action menu is open or
        // without a data object.
        if (actionMenuList == null) return
        if (recordState != ChatSensor.RECORD_STATE.NONE) return
        if (isActionsBottomSheetOpened) return
        if (dataObject == null) return
        val isZangiMessage = dataObject is ZangiMessage
        val isGiphyResult = !isZangiMessage && dataObject is GiphyResult
        if (isZangiMessage) {
            // Messages whose status is pending or lower get no menu.
            if ((dataObject as ZangiMessage).status <= MessageStatus.pending) return
        }
        val items = ArrayList<BottomSheetAdapter.BottomSheetAdapterItem>()
        // True for a single private chat, or when the current user owns the group; hides edit and reply.
        val isOwner = count == 1 && conversation?.zangiGroup == null || (count == 1 && conversation?.zangiGroup?.actualMembers?.contains(ChatMember(username, MemberRole.OWNER)) == true)
        val shownActions = ArrayList<Int>()
        // Actions outside the cases below add nothing; unknown ids are dropped.
        for (actionId in actionMenuList) {
            val sizeBefore = items.size
            when (actionId) {
                R.string.call_back_from_message -> {
                    if (Constants.IS_CALL_BACK_ENABLED) {
                        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_callback, actionId))
                    }
                }

                R.string.copy_title_message -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_copy, actionId))
                }

                R.string.reply -> {
                    if (!isOwner) {
                        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_reply, actionId))
                    }
                }

                R.string.invite -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_invite, actionId))
                }

                R.string.forward_title -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_forward, actionId))
                }

                R.string.edit -> {
                    if (!isOwner) {
                        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_edit, actionId))
                    }
                }

                R.string.delete -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_delete, actionId))
                }

                R.string.add_contact -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_contact, actionId))
                }

                R.string.call_from_message -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_call, actionId))
                }

                R.string.message_from_message -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_chat, actionId))
                }

                R.string.msg_status_info -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_info, actionId))
                }

                R.string.share_media -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_share, actionId))
                }

                R.string.save_to_gallery -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_save_to_gallery, actionId))
                }

                R.string.video_call -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_video, actionId))
                }

                R.string.call_out -> {
                    if (!AppUserManager.isHaveEmail) {
                        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_out_call, actionId))
                    }
                }

                R.string.send_gif -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_send, actionId))
                }

                R.string.save_gif -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_save, actionId))
                }

                R.string.delete_gif -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_delete, actionId))
                }
            }
            // shownActions collects the ids of the items actually added, in the same order, so a
            // click position maps back to its action.
            if (items.size > sizeBefore) shownActions.add(actionId)
        }
        // Debug builds append one more entry after the loop, labelled with the message id.
        if (Constants.IS_DEBUG && isZangiMessage) {
            items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_invite, (dataObject as ZangiMessage).msgId))
        }
        // Without an activity the menu is built but never shown.
        val currentActivity = activity ?: return
        val adapter = BottomSheetAdapter(currentActivity, items)
        val menu = BottomSheetMenu()
        menu.setAdapter(adapter)
        menu.setOnItemClickListener(object : BottomSheetClickListener {
            override fun onClick(position: Int) {
                // A position at or past the end of shownActions is read as the debug entry added
                // after the loop, and it copies the message id instead of running an action.
                if (position >= shownActions.size) {
                    conversationAdapter?.copyToClipboard((dataObject as ZangiMessage).msgId)
                    return
                }
                val actionId = shownActions[position]
                when (actionId) {
                    R.string.copy_title_message -> {
                        if (isZangiMessage) {
                            conversationAdapter?.copyToClipboard((dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.reply -> {
                        // A null data object ends the reply action with no change.
                        val message = dataObject as ZangiMessage? ?: return
                        this@ConversationView.closeSerchViewAndBottomSheetBackToFirstState()
                        onManuReplyButtonClick(isZangiMessage, message)
                    }

                    R.string.invite -> {
                        if (isZangiMessage) {
                            sendInviteBySMS((dataObject as ZangiMessage).msg!!)
                        }
                    }

                    R.string.forward_title -> {
                        if (isZangiMessage) {
                            bottomSheet?.setEditedMessage(null)
                            conversationAdapter?.finishEdit()
                            conversationAdapter?.forwardSelectedMessage((dataObject as ZangiMessage))
                        }
                    }

                    R.string.edit -> {
                        if (isZangiMessage) {
                            this@ConversationView.closeSerchViewAndBottomSheetBackToFirstState()
                            showKeyPad(bottomSheet?.messageInput)
                            conversationAdapter?.editSelectedMessage((dataObject as ZangiMessage))
                        }
                    }

                    R.string.delete -> {
                        if (isZangiMessage) {
                            this@ConversationView.closeSerchViewAndBottomSheetBackToFirstState()
                            conversationAdapter?.deleteSelectedMessage((dataObject as ZangiMessage), false)
                        }
                    }

                    R.string.add_contact -> {
                        if (isZangiMessage) {
                            var text = ""
                            if (!TextUtils.isEmpty((dataObject as ZangiMessage).msgInfo)) {
                                text = (dataObject as ZangiMessage).msgInfo ?: ""
                            }
                            AbstractZangiActivity.startAddContactActivity(activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, text)
                        }
                    }

                    R.string.call_back_from_message -> {
                        if (isZangiMessage) {
                            callBack((dataObject as ZangiMessage).msg!!)
                        }
                    }

                    R.string.call_from_message -> {
                        if (isZangiMessage) {
                            if (contact != null) {
                                CallHelper.call(activity, contact.ppUriSuffix, (dataObject as ZangiMessage).email, "com.example.messenger.MAKE_CALL_RECIVER", "com.voltamovement.org.voltasecurecommunications.VIDEO_CALL", false)
                            } else if (zn != null) {
                                CallHelper.call(activity, zn.fullNumber, zn.email, "com.example.messenger.MAKE_CALL_RECIVER", "com.voltamovement.org.voltasecurecommunications.VIDEO_CALL", false)
                            } else {
                                CallHelper.call(activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, "com.example.messenger.MAKE_CALL_RECIVER", "com.voltamovement.org.voltasecurecommunications.VIDEO_CALL", false)
                            }
                        }
                    }

                    R.string.message_from_message -> {
                        if (isZangiMessage) {
                            if (contact != null) {
                                CallHelper.StartChat(activity, contact.ppUriSuffix, null)
                            } else if (zn != null) {
                                CallHelper.StartChat(activity, zn.fullNumber, zn.email)
                            } else {
                                CallHelper.StartChat(activity, (dataObject as ZangiMessage).msg, null)
                            }
                        }
                    }

                    R.string.video_call -> {
                        if (isZangiMessage) {
                            if (contact != null) {
                                CallHelper.call(activity, contact.ppUriSuffix, (dataObject as ZangiMessage).email, "com.example.messenger.MAKE_CALL_RECIVER", "com.voltamovement.org.voltasecurecommunications.VIDEO_CALL", true)
                            } else if (zn != null) {
                                CallHelper.call(activity, zn.fullNumber, zn.email, "com.example.messenger.MAKE_CALL_RECIVER", "com.voltamovement.org.voltasecurecommunications.VIDEO_CALL", true)
                            } else {
                                CallHelper.call(activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, "com.example.messenger.MAKE_CALL_RECIVER", "com.voltamovement.org.voltasecurecommunications.VIDEO_CALL", true)
                            }
                        }
                    }

                    R.string.call_out -> {
                        if (isZangiMessage) {
                            CallHelper.CallOut(activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email)
                        }
                    }

                    R.string.msg_status_info -> {
                        if (isZangiMessage) {
                            conversationAdapter?.showGroupMessageInfo((dataObject as ZangiMessage))
                        }
                    }

                    R.string.save_to_gallery -> {
                        if (isZangiMessage) {
                            ZangiFileUtils.saveFile((dataObject as ZangiMessage))
                        }
                    }

                    R.string.share_media -> {
                        if (isZangiMessage) {
                            val shareContext = context ?: MainApplication.mainContext
                            ShareManger.share((dataObject as ZangiMessage), shareContext)
                        }
                    }
                    R.string.send_gif -> {
                        if (isGiphyResult) {
                            Log.i("====p", "send_gif")
                        }
                    }

                    R.string.save_gif -> {
                        if (isGiphyResult) {
                            Log.i("====p", "save_gif")
                        }
                    }

                    R.string.delete_gif -> {
                        if (isGiphyResult) {
                            Log.i("====p", "delete_gif")
                        }
                    }
                }
            }
        })

        // The menu shows only while the activity is not finishing; the open flag is cleared by the
        // dismiss listener.
        if (menu.isAdded) return
        val fm = fragmentManager
        fm?.let {
            menu.setOnDismissListener(object : BottomSheetMenu.BottomSheetDismissListener {
                override fun onBottomSheetDismiss() {
                    this@ConversationView.isActionsBottomSheetOpened = false
                }
            })
            if (activity != null) {
                if (!activity!!.isFinishing) {
                    menu.show(it, "asd")
                }
            }
            isActionsBottomSheetOpened = true
        }
    }

    /**
     * this method initial scroller listener
     */
    private fun initAdapterScrollListener() {
        // Any listener added before is removed first, because viewDidAppear calls this on every
        // resume.
        conversationScreen?.let { conversationScreen ->
            adapterScrollListener?.let { conversationScreen.recyclerView.removeOnScrollListener(it) }
            adapterScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

                    val firstPosition = layoutManager?.findFirstVisibleItemPosition() ?: -1
                    /*
                     * for date footer
                     */
                    val visibleItemCount = layoutManager?.let {
                        it.findLastVisibleItemPosition() - firstPosition
                    } ?: 0
                    // The scroll-down button hides near the end: with 25 rows, first visible 10
                    // and last 23, 10 + 13 = 23 is above 25 - 3 = 22, so it hides; with last
                    // visible 18 it shows.
                    val totalItemCount = layoutManager?.itemCount ?: 0

                    /*
                     * for scroll record listener
                     */
                    if (firstPosition + visibleItemCount > totalItemCount - POSITION_HIDE_SHOW_SCROLL_BUTTON) {
                        conversationScreen?.mScrollButton?.visibility = View.GONE
                        conversationScreen?.mInfoNewMessage?.visibility = View.GONE
                        showScrollButton = false
                    } else if (firstPosition + visibleItemCount <= totalItemCount - POSITION_HIDE_SHOW_SCROLL_BUTTON) {
                        showScrollButton = true
                        // The button is not shown while recording; recordStateChanged shows it
                        // again afterwards.
                        if (getRecordServiceState() != MediaRecordAndPlay.MediaState.RECORDING) {
                            conversationScreen?.scrollButton?.visibility = View.VISIBLE
                        }
                    }
                    var dateString: String? = null
                    // The footer text comes from the first visible message's time and is rewritten
                    // only when the date string changes.
                    if (firstPosition > 0 && totalItemCount > visibleItemCount && (conversationAdapter?.getItemCount() ?: 0) > firstPosition) {
                        val currentMessage = conversationAdapter?.getItem(firstPosition)
                        val messageDate = currentMessage?.time
                        dateString = DateTimeUtils.getDateForRecentHistory(context, messageDate!!)
                        if (date != dateString) {
                            if (conversationScreen?.dateFooterView != null) {
                                conversationScreen?.dateFooterView?.text = dateString
                                date = dateString
                            }
                        }
                    } else if (firstPosition == 0 && conversationScreen?.dateFooterView != null) {
                        conversationScreen?.dateFooterView!!.visibility = View.INVISIBLE
                        conversationScreen?.dateFooterView!!.text = ""
                        date = ""
                    }

                    if (isDataFooterOnDateBubble()) {
                        changeDateFooterVisibility(false)
                    }
                }
            }
            conversationScreen.recyclerView.addOnScrollListener(adapterScrollListener!!)
        }
    }

    /**
     * Every observer is registered under this fragment, so deInitBroadcastReceiveres removes them
     * all at once; it runs in both onDestroyView and onDestroy.
     */
    private fun initBroadcastReceiveres() {
        // A new, not yet started conversation closes itself when a group call switches tabs.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL) {
            if (conversation != null && conversation!!.isNew) {
                onBack()
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_RECENT_LIST) {
            run {
                Log.i(TAG, "recent update")
                if (groupCallIsExist) {
                    showHideJoinButton()
                }
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CALL_CLOSED) { setVoiceButtonTransparentInActiveSesion(true) }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED) { updateTitleContactNameAndAvatar() }

        // The gallery panel refreshes only for intents flagged imageAndVideo or savefile.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_GALLERY) { obj ->
            val intent = obj as Intent
            if (intent.getBooleanExtra("imageAndVideo", false) || intent.getBooleanExtra("savefile", false)) {
                this@ConversationView.bottomSheet?.updateGalleryItem()
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CLEAR_SELECTED_ITEMS) { obj ->
            obj as Intent
            this@ConversationView.keepAudioMessageDraftOrBackToFirstState()
            this@ConversationView.conversationAdapter?.onMenuCloseButtonClick()
        }

        // Ignores changes to other conversations; for this one the title is refreshed for groups
        // and the kick layout follows the new kicked flag.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_CHANGED) { obj ->
            val conversation = obj as Conversation?
            if (this@ConversationView.conversation?.conversationJid == conversation?.conversationJid) {

                if (conversation != null) {
                    if (conversation?.isGroup!!) {
                        updateTitleContactNameAndAvatar()
                    }
                }

                this@ConversationView.conversation?.updateDeletedGroupSet()
                conversation?.updateDeletedGroupSet()
                conversationScreen?.isVisibleKickBottomLayout(conversation != null && conversation.isKicked)

            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.SHOW_TYPING, TypingObserver(this))

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE) {
            conversationAdapter?.removeUnreadMessageFromForwardMessage()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.IMAGE_BROWSER_CLOSE_ANIMATION_END) { sendMessageSeen() }
    }

    /**
     * The member list is built on the main executor; non-group chats pass null members.
     */
    private fun initFilterableListView() {
        val usersArrayList = arrayListOf<Pair<String?, String?>>()
        val members = if (conversation != null && conversation?.zangiGroup != null) {
            conversation?.zangiGroup?.actualMembers
        } else {
            null
        }

        MainApplication.getMainExecutor().execute(InitFilterableListViewRunnable(this,members,usersArrayList))

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initListeners() {
        bottomSheet?.let {
            // The touch is passed to the input's own onTouchEvent and that result is returned, so
            // the input keeps its default handling.
            it.messageInput?.setOnTouchListener { view, event ->
                if (bottomSheet?.chatSmilesView?.visibility == View.VISIBLE) {}
                var res = false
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
        if (getIsTurnChatSounds()) {
            Engine.getInstance().soundService.initCancelVoiceMessageSound(R.raw.cancel_voice_message)
            Engine.getInstance().soundService.startCancelVoiceMessageSound()
        }
    }

    /**
     * Only a non-empty number does anything: the contacts list is hidden on the main thread, the
     * conversation is switched to that number and online status is requested.
     */
    private fun inputFocusLost(phoneNumber: String?, text: String?) {
        if (phoneNumber != null && phoneNumber.isNotEmpty()) {
            Log.i(TAG, "!!!!!Input focus lost" + phoneNumber)
            if (phoneNumber.isEmpty()) {
                return
            }
            MainApplication.getMainHandler().post {
                hideContactList()
            }
            updateConversationWithNumber(phoneNumber, text, null)
            requestOnlineStatus()
        }
    }

    /**
     * Cancels, purges and nulls the timer, so viewDidAppear's posted work sees null and skips
     * adding the add-contact item.
     */
    private fun invalidateDidApearTimer() {
        if (didAppearTimer != null) {
            didAppearTimer!!.cancel()
            didAppearTimer!!.purge()
            didAppearTimer = null
        }
    }

    /**
     * True when the first visible row is position 0 or when it or the next row shows its own date,
     * e.g. first visible 5 returns true if row 5 or 6 has a date bubble; -1 (no rows) returns
     * false.
     */
    private fun isDataFooterOnDateBubble(): Boolean {
        val layoutManager = (this.conversationScreen?.recyclerView?.layoutManager as LinearLayoutManager?)
                ?: return false
        val firstViewPos = layoutManager.findFirstVisibleItemPosition()
        if (firstViewPos == -1) {
            return false
        }

        val showDate = arrayOf(false, false, false)
        showDate[0] = firstViewPos == 0
        val nextPos = firstViewPos + 1
        if (nextPos < conversationAdapter!!.items?.size!!) {
            showDate[1] = conversationAdapter!!.items!![nextPos]?.isShowDate() == true
        }

        val size = if (conversationAdapter != null && conversationAdapter!!.items != null) conversationAdapter!!.items!!.size else 0
        if (firstViewPos < size) {
            showDate[2] = conversationAdapter!!.items!![firstViewPos]?.isShowDate() == true
        }

        for (b in showDate) {
            if (b) {
                return true
            }
        }

        return false
    }

    /**
     * Below API 20 this reads isScreenOn, later isInteractive; without a PowerManager it returns
     * false.
     */
    private fun isScreenAwake(): Boolean {
        val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val isScreenAwake: Boolean = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager?.isScreenOn ?: false
        } else {
            powerManager?.isInteractive ?: false
        }
        return isScreenAwake
    }

    private fun isSearchViewExpanded(): Boolean {
        return searchItem != null && searchItem!!.isActionViewExpanded
    }

    /**
     * keepVoiceDraft is one-shot: when set, the send button stays and the flag is reset; otherwise
     * the voice view closes and the sheet returns to its first state.
     */
    private fun keepAudioMessageDraftOrBackToFirstState() {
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

	/**
	 * Runs the load on a new thread at maximum priority; mIsLoading blocks a second load until
	 * onRefreshComplete.
	 */
	private fun loadMessages() {
		if (!mIsLoading) {
			Log.i(TAG, "loadMessages")
			mIsLoading = true
			val thread = Thread(LoadMessagesThreadRunnable(this))
			thread.priority = Thread.MAX_PRIORITY
			thread.start()
		}
	}

	/**
	 * Refuses while another call is active or the signalling service is offline, and closes any
	 * open calling screen before dialling.
	 */
	private fun makeCall(videoCall: Boolean) {
		if (AVSession.getSize() > 0) {
			showInfoMessage(R.string.is_on_anoter_call)
			return
		}
		val instance = ZangiEngine.getInstance()
		val signallingService = instance.signallingService
		if (!signallingService.isOnline) {
			showInfoMessage(R.string.not_connected_system_error)
			return
		}
		if (CallingFragmentActivity.getInstance() != null) {
			CallingFragmentActivity.getInstance().finish()
		}
		CallHelper.callVideo(videoCall)
		var number = ""
		if (!TextUtils.isEmpty(conversation?.e164number)) {
			// The e164 number gets exactly one leading plus: "15550100" and "+15550100" both
			// become "+15550100".
			number = "+" + conversation!!.e164number!!.replace("+", "")
		}
		val activity = activity
		CallHelper._makeCall(activity, number, conversation?.displayEmail)
		// Email calls store an empty string under the call-number key; number calls store the
		// number.
		if (!TextUtils.isEmpty(conversation?.displayEmail)) {
			val startNumber: String = "IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b"
			BaseScreen.getConfigurationService().putString(startNumber, "")
			return
		}
		BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number)
	}

	/**
	 * Adds the page to the adapter and marks a row near the start as selected. With one or two
	 * results the index is negative, getChildAt returns null and nothing is selected.
	 */
	internal fun onRefreshComplete(result: List<ZangiMessage?>) {
		conversationAdapter?.addItems(result)
		// While chatScreenButtonsState is true mIsLoading stays true, so no further pages load.
		if (!CallingFragmentActivity.chatScreenButtonsState) {
			mIsLoading = false
			if (result.size > 0) {
				conversationScreen?.recyclerView?.getChildAt(result.size - 3)?.isSelected = true
			} else {
				conversationScreen?.recyclerView?.getChildAt(0)?.isSelected = true
			}
			conversationScreen?.recyclerView?.isFocusableInTouchMode = false
		}
	}

	/**
	 * Runs on a pool thread from onResume and updateUIWithConversation: clears badges, requests
	 * status, reopens transfers, marks messages seen and locks portrait while the chat is shown
	 * over a video call.
	 */
	private fun onResumeAsync() {
		clearBadges()
		requestOnlineStatus()
		FileTransferManager.openAllTransfers()
		sendMessageSeen()
		if (ScreenVideoCall.chatFragmentIsVisible) {
			activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		} else if (activity != null && activity!!.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		}
	}

	/**
	 * The conversation is passed to the info screen through ContactsManagerHelper statics; the
	 * draft is saved after the screen starts.
	 */
	private fun openContactInfo() {
		val intent = Intent(MainApplication.mainContext, BaseFragmentActivitySingle::class.java)
		intent.putExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_CONVERSATION", conversation!!.conversationJid)

		if (keypadIsOpen) {
			hideKeyPad(view)
		}

		ContactsManagerHelper.currentConversation = conversation
		ContactsManagerHelper.zangiCurrentContact = conversation?.contactNumber?.firstContact

		AbstractZangiActivity.startContactInfoACtivity(activity, false)

		saveIncompleteAndDraftText(conversation, bottomSheet?.unsendedText.toString(), false)
	}

	/**
	 * The app bar hides while the preview is open; onGifPreviewFragmentCloseListener and
	 * gifPreviewDestroyed show it again. The reply is parked in ConversationManager for the
	 * preview.
	 */
	private fun openGifPreview(result: GiphyResult?) {
		val newFragment = GifPreviewFragment()
		newFragment.setDelegate(this)

		appBar?.let {
			it.hide()
		}

		ConversationManager.mReplyMessage = bottomSheet?.mReplyMessage
		val args = Bundle()
		args.putSerializable("giphyResult", result)
		newFragment.arguments = args
		newFragment.setGiphyResult(result)
		activity?.supportFragmentManager?.beginTransaction()?.add(R.id.main_layout, newFragment)?.addToBackStack("")?.commit()
	}

	/**
	 * The unsent text is copied into the conversation, which is handed over through
	 * ConversationManager.conversationIfNeededToUse.
	 */
	private fun openGroupInfo() {
		if (conversation != null) {
			conversation!!.incompleteText = bottomSheet?.unsendedText.toString()
		}

		val intent = Intent(MainApplication.mainContext, GroupMembersActivity::class.java)
		intent.putExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_CONVERSATION", conversation!!.conversationJid)
		ConversationManager.conversationIfNeededToUse = conversation
		intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
		startActivity(intent)
	}

	internal fun openInfoOfNumber(message: ZangiMessage) {
		// Taps less than one second apart, or on a chat still titled "new chat", are ignored; the
		// debounce stamp is set only after these checks.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return
		}
		val text: CharSequence = conversationTitleView?.conversationTitle ?: ""
		val newChat = context?.resources?.getString(R.string.new_chat) ?: ""
		if (text == newChat) {
			return
		}
		mLastClickTime = SystemClock.elapsedRealtime()
		openInfoPage(message.from, message.email)
	}

	internal fun openInfoOfTag(tagModel: GroupMemberTagModel?) {
		if (tagModel == null) return
		val from = tagModel.fullNumber
		openInfoPage(from, null)
	}

	/**
	 * System chats open nothing. A known contact passes its id; otherwise a recent group matching
	 * the sender is reused or a new one built, and an empty sender opens nothing.
	 */
	private fun openInfoPage(from: String?, email: String?) {
		var recentGroup: ZangiRecentGroup? = null
		if (conversation != null && !conversation!!.isSystemMessage) {
			closeSerchViewAndBottomSheetBackToFirstState()
			val contact = ContactList.getContactByFullNumberOrEmail(from, email)
			val id = contact?.identifire
			val intent = Intent(MainApplication.mainContext, BaseFragmentActivitySingle::class.java)
			if (id != null) {
				intent.putExtra(
					"com.voltamovement.org.voltasecurecommunications.selectedcontactextid",
					id
				)
			}
			ContactsManagerHelper.zangiCurrentContactId = contact?.identifire
			ContactsManagerHelper.zangiCurrentContact = contact
			ContactsManagerHelper.zangiRecentGroup = null
			if (contact == null) {
				if (ZangiStringUtils.isNullOrEmpty(from)) {
					return
				}
				val list = BaseScreen.getRecentService().getRecentGroupList(false)
				for (group in list) {
					if (group.displayNumber == from) {
						recentGroup = group
						recentGroup.displayEmail = email
						break
					}
				}
				if (recentGroup == null) {
					recentGroup = ZangiRecentGroup()
					recentGroup.displayNumber = ZangiEngineUtils.getNumberFromJidWithPlus(from)
					recentGroup.displayEmail = email
					recentGroup.date = System.currentTimeMillis()
				}
				ContactsManagerHelper.zangiRecentGroup = recentGroup
			}
			if (keypadIsOpen) {
				hideKeyPad(view)
			}
			AbstractZangiActivity.startContactInfoACtivity(activity, false)
		}
	}

	private fun openPersonalSharedMedia() {
		val conversationArray = arrayOf(conversation!!.conversationJid!!)
		val sharedMediaIntent = Intent(activity, SharedMediaActivity::class.java)
		sharedMediaIntent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, conversationArray)
		startActivity(sharedMediaIntent)
	}

	/**
	 * Re-posting restarts the 300 ms delay, so rapid calls slide the layout in only once.
	 */
	private fun openSearchByLayout() {
		openSearchByHandler.removeCallbacks(openSearchAnimRunnable)
		openSearchByHandler.postDelayed(openSearchAnimRunnable, 300)
	}

	/**
	 * While a group call exists the strip joins it after permission 1001; otherwise it opens
	 * add-contact, asking for permission 1010 only when contacts are sent to the server.
	 */
	internal fun phoneOrEmailStatusClick() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return
		}
		mLastClickTime = SystemClock.elapsedRealtime()

		if (groupCallIsExist) {
			if (conversation != null) {
				val zangiRecent = ZangiEngine.getInstance().storageService.getRecentByGroupFieldId(conversation!!.groupId!!)
				if (zangiRecent != null) {
					val hasPermission = ZangiPermissionUtils.hasPermission(context, 1001, true) { s, b ->
						if (b) {
							ConferenceManager.joinCall(conversation!!.zangiGroup!!.filedUid, zangiRecent.callId)
						}
					}
					if (hasPermission) {
						ConferenceManager.joinCall(conversation!!.zangiGroup!!.filedUid, zangiRecent.callId)
					}
				}
			}
		} else {
			val hasContactPermission = if (Constants.IS_CONTACTS_SEND_TO_SERVER) ZangiPermissionUtils.hasPermission(activity, 1010, true) { s, b ->
				if (b) {
					AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
				}
			} else true
			if (hasContactPermission) {
				AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
			}
		}
	}

	/**
	 * Drops the cached width of the message and rewrites its info on the main executor.
	 */
	private fun recalculateWidthMessage(message: ZangiMessage) {
		MainApplication.mainExecutor.submit {
			conversationAdapter?.dynamicWidthMap?.remove(message.msgId)
			updateOrAddMessageInfo(message)
		}
	}

	/**
	 * Releases only a lock still held; a failure is logged.
	 */
	private fun release() {
		if (wakeLock != null && wakeLock!!.get() != null && wakeLock!!.get()!!.isHeld) {
			try {
				wakeLock?.get()?.release()
			} catch (e: java.lang.Exception) {
				Log.e(TAG, "Can't release wakelock")
			}
		}
	}

	private fun reloadSettingsForChat() {
		isRtl = OrientationManager.isRtl()
		leftHandedMode = OrientationManager.isLeftHande()
	}

	/**
	 * Marks messages seen before swapping the old id's row for the new message.
	 */
	private fun replaceItem(msgId: String?, message: ZangiMessage?) {
		sendMessageSeen()
		conversationAdapter?.replaceMessage(msgId, message)
		Log.i(TAG, "!!!!!Replace Message ")
	}

	/**
	 * Scrolls to the item count, past the last row, which lands on the end of the list.
	 */
	private fun scrollDown() {
		conversationScreen?.recyclerView?.smoothScrollToPosition(conversationAdapter?.itemCount ?: 0)
	}

	/**
	 * Holds the fragment weakly. Reads happen on the running thread and adapter changes are posted
	 * to the main thread.
	 */
	class LoadMessagesTask(conversationView: ConversationView) : Runnable {
		private val outsideInstanceRef: WeakReference<ConversationView>? = WeakReference(conversationView)
		override fun run() {
			var tempTime: ZangiMessage? = null
			// A first row that shows a date is kept and added back after the refresh.
			if (outsideInstanceRef?.get()?.conversationAdapter?.items?.firstOrNull()?.isShowDate() == true) {
				tempTime = outsideInstanceRef.get()?.conversationAdapter?.items?.firstOrNull()
			}
			if (Constants.IS_IN_MESSAGING_MODE) {
				val messageService = ZangiEngine.getInstance().messageService
				// the history is read from the database only when nothing is left from the previous read
				var forceReload = true
				// When rows were left over from the previous read, forceReload stays true and the
				// adapter's items are cleared before the new slice is added.
				if (outsideInstanceRef?.get()?.zangiMessagesForLoadingHistory?.isNullOrEmpty() ?: true) {
					outsideInstanceRef?.get()?.zangiMessagesForLoadingHistory = messageService.getConversationMessageItems(
						FIRST_LOAD_COUNT, outsideInstanceRef?.get()?.conversation!!
					)
					forceReload = false
				}
				// At most 25 messages per run: 60 buffered show 25 and leave 35; 10 buffered show
				// all 10 and empty the buffer.
				val zangiMessages =
					outsideInstanceRef?.get()?.zangiMessagesForLoadingHistory!!.subList(
						0,
						if (outsideInstanceRef.get()?.zangiMessagesForLoadingHistory!!.size < 25) outsideInstanceRef.get()?.zangiMessagesForLoadingHistory!!.size else 25
					).toList()

				Handler(Looper.getMainLooper()).post {
					if (forceReload) {
						outsideInstanceRef?.get()?.conversationAdapter?.items?.clear()
					}
					outsideInstanceRef?.get()?.onRefreshComplete(zangiMessages)
					tempTime?.let {
						outsideInstanceRef?.get()?.conversationAdapter?.items?.add(it)
					}
				}

				// toList copied the slice, so removing these entries from the buffer does not
				// change what was posted; the loop stops at IndexOutOfBoundsException when fewer
				// than 25 remain.
				if (zangiMessages.isNotEmpty()) {
					for (i in 0..24) {
						try {
							outsideInstanceRef?.get()?.zangiMessagesForLoadingHistory!!.removeAt(0)
						} catch (e: IndexOutOfBoundsException) {
							break
						}

					}
				}
			}
		}
	}

	override fun onContactClickListener(v: View?, position: Int, item: Contact?) {

	}

	override fun onContactEmailClick(email: String) {
		// Stores the chosen email in configuration under "identiti_email".
		BaseScreen.getConfigurationService().putString("identiti_email", email)
	}

	override fun onGifPreviewFragmentCloseListener() {
		appBar?.let {
			it.show()
		}
	}

	override fun onVoiceServiceStarted() {
		// Both service start and stop lower the shared counter, and onPlayerInit raises it.
		--voiceManageCount
		bottomSheet?.voiceMessagePlayer()?.updateStatePlay()
	}

	override fun onVoiceServiceStoped() {
		--voiceManageCount
		bottomSheet?.voiceMessagePlayer()?.updateStatePlay()
	}

	override fun onPlayerInit() {
		++voiceManageCount
		// Reads bottomSheet and its player with !!, so it throws when either is missing.
		bottomSheet!!.voiceMessagePlayer()!!.playPausePlayer()
	}

	override fun onPlayerPause() {
		bottomSheet?.voiceMessagePlayer()!!.pausePlayRecord()
	}

	override fun onPlayerResume() {
		bottomSheet?.voiceMessagePlayer()!!.resumePlayRecord()
	}

	override fun onPlayerCallbackError(error: String?) {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerCallbackError(error)
	}

	override fun onPlayerCallbackPlaying() {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerCallbackPlaying()
	}

	override fun onPlayerCallbackOnStop() {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerCallbackOnStop()
	}

	override fun onPlayerCallbackComplete() {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerCallbackComplete()
	}

	override fun onPlayerMessageUpdate(s: String?) {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerMessageUpdate(s)
	}

	override fun onPlayerDuration(duration: Int) {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerDuration(duration)
	}

    /**
     * The text is trimmed, group tag ranges are attached when a tag controller exists for this
     * conversation, and the input and its tag are cleared after the presenter takes the message.
     */
    private fun sendTypedMessage() {
        val text = bottomSheet?.messageInput?.text?.toString()?.trim() ?: ""
        val tagMap = conversation?.let { GroupMemberTagChooseViewController.map[it] }
        var tagRanges: String? = null
        if (tagMap != null) {
            tagRanges = tagMap.getTagRanges()
        }
        presenter?.sendMessage(conversation!!.conversationJid, text,
                conversation!!.displayEmail, conversation!!.isGroup,
                getMessageInfo(text),
                bottomSheet?.mReplyMessage, tagRanges, isOutgoinSMS)
        if (bottomSheet != null) {
            bottomSheet!!.setText("")
            if (bottomSheet!!.messageInput != null) bottomSheet!!.messageInput!!.tag = ""
        }
    }

    /**
     * Three choices: send as GSM message, invite by share, or cancel, which only dismisses.
     */
    private fun sendSMStoGSM(to: String, smsText: String, msgId: String) {
        val _positiveBtnListener = DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
        val postiveListener = DialogInterface.OnClickListener { dialog, which -> sendMessageGSM(to, smsText, msgId) }
        val sendAsNotSystem = DialogInterface.OnClickListener { dialog, which ->
            InviteController.showInviteShareMessage(to, null, true, this, null)
        }
        AlertDialogUtils.showAlertWithMessage(activity,
                R.string.titel_not_zangi_number, R.string.send_GSM_message, R.string.send, R.string.invite_btn, R.string.cancel, postiveListener, sendAsNotSystem, _positiveBtnListener, true)
    }

    /**
     * The first model becomes the parent message and every later one a child with its index; one
     * file is sent carrying the children in groupMessagesSet.
     */
    private fun sendSeveralMessagesMY(modelList: List<ImageVideoTransferModel>) {
        var firstMessage: ZangiMessage? = null
        val groupMessages = ArrayList<ZangiMessage>()
        for (i in modelList.indices) {
            val model = modelList[i]
            val messageType = model.messageType
            when (messageType) {
                MessageType.image -> {
                    if (i == 0) {
                        firstMessage = ZangiMessagingService.generateImageMessage(conversation!!.conversationJid, AppUserManager.userEmail,
                                (model as ImageTransferModel).imageUrl, "",
                                conversation!!.isGroup)
                    } else {
                        val chatMessage = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup,
                                MessageType.image.value, model.fileRemotePath, conversation!!.conversationJid, i)
                        presenter?.configureFile(chatMessage, (model as ImageTransferModel).imageUrl, context!!)
                        groupMessages.add(chatMessage)
                    }
                }
                MessageType.video -> {
                    val videoURI = File((model as ImageTransferModel).imageUrl)
                    // 314572800 bytes equals the mb300 limit in sendUriAsDocument; larger videos
                    // are skipped for non-premium users with an alert posted to the main thread.
                    if (videoURI.length() >= 314572800 && !(PremiumManager.isPremium)) {
                        Handler(Looper.getMainLooper()).post {
                            showCustomAlertText(getString(R.string.file_size_is_too_big))
                        }
                        continue
                    }
                    if (i == 0) {
                        firstMessage = ZangiMessagingService.generateVideoMessage(conversation!!.conversationJid,
                                AppUserManager.userEmail, model.imageUrl, "", conversation!!.isGroup)
                    } else {
                        val chatMessage = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.video.value, model.imageUrl, conversation!!.conversationJid, i)
                        chatMessage.galleryVideoId = model.galleryId
                        presenter?.configureFile(chatMessage, model.imageUrl, context!!)
                        groupMessages.add(chatMessage)
                    }
                }
                else -> {}
            }
        }
        // Nothing is sent unless a parent exists and at least one child was added; a skipped first
        // item leaves no parent, and a single item sends nothing here.
        if (firstMessage != null && !groupMessages.isEmpty()) {
            firstMessage.groupMessagesSet = groupMessages
            presenter?.sendFile(firstMessage, firstMessage.filePath, context!!, bottomSheet?.mReplyMessage)
            bottomSheet?.deleteReplyView()
        }
    }

    /**
     * Each model is stored and sent on its own, taking the current reply id before it goes; the
     * reply view is removed after each one.
     */
    private fun sendSingleMessage(modelList: List<ImageVideoTransferModel>) {
        for (imageVideoModel in modelList) {
            imageVideoModel.replyId = bottomSheet?.mReplyMessage?.msgId
            imageVideoModel.createMessageToDBAndSendFile()
            bottomSheet?.deleteReplyView()
        }
    }

    private fun sendFile(chatMessage: ZangiMessage?) {
        if (conversation != null && chatMessage != null) {
            presenter?.sendFile(chatMessage, null, context!!, bottomSheet?.mReplyMessage)
        }
    }

    /**
     * Same parent-and-children scheme as sendSeveralMessagesMY, built from gallery entries;
     * entries with a null type are skipped.
     */
    private fun sendSeveralMessages(chatList: List<ObjectType>) {
        var firstMessage: ZangiMessage? = null
        val groupMessages = ArrayList<ZangiMessage>()
        for (i in chatList.indices) {
            val chat = chatList[i]
            if (chat.type == null) continue
            when (chat.type) {
                ObjTypesEnum.PHOTO_ENTRY -> {
                    if (i == 0) {
                        val photo = chat as PhotoEntry
                        firstMessage = ZangiMessagingService.generateImageMessage(conversation!!.conversationJid,
                                AppUserManager.userEmail,
                                photo.path, "", conversation!!.isGroup)
                        continue
                    } else {
                        val photo = chat as PhotoEntry
                        val chatMessage = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.image.value, photo.path, conversation!!.conversationJid, i)
                        presenter?.configureFile(chatMessage, photo.path, context!!)

                        groupMessages.add(chatMessage)
                    }
                }
                ObjTypesEnum.VIDEO_ENTRY -> {
                    val videoEntry = chat as VideoEntry
                    val videoURI = File(videoEntry.path)
                    if (videoURI.length() >= 314572800 && !(PremiumManager.isPremium)) {
                        Handler(Looper.getMainLooper()).post {
                            showCustomAlertText(getString(R.string.file_size_is_too_big))
                        }
                        continue
                    }
                    if (i == 0) {
                        firstMessage = ZangiMessagingService.generateVideoMessage(conversation!!.conversationJid,
                                AppUserManager.userEmail,
                                videoEntry.path, "", conversation!!.isGroup)
                        continue
                    } else {
                        val chatMessage = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.video.value, videoEntry.path, conversation!!.conversationJid, i)
                        chatMessage.galleryVideoId = videoEntry.videoId
                        presenter?.configureFile(chatMessage, videoEntry.path, context!!)
                        groupMessages.add(chatMessage)
                    }
                }
                else -> {}
            }
        }
        if (firstMessage != null && !groupMessages.isEmpty()) {
            firstMessage.groupMessagesSet = groupMessages
            presenter?.sendFile(firstMessage, firstMessage.filePath, context!!, bottomSheet?.mReplyMessage)
            bottomSheet?.deleteReplyView()
        }
    }

    private fun sendAudioMessage(path: String, duration: Int, msgId: String?) {
        // A duration of 0 or less sends nothing, as does a missing conversation.
        if (duration <= 0) return
        val localConversation = conversation ?: return
        // Arrays.toString turns the wave values into text of the form "[a, b, c]".
        val waveForm = Arrays.toString(BaseScreen.getRecordService().getWaveList(50))
        val messageParameter = VoiceTransferModelParametrs()
        messageParameter.path = path
        messageParameter.duration = duration.toString()
        // A given id "12" becomes "msgId12"; a null id becomes "msgId" followed by the current
        // millis.
        messageParameter.msgId = if (msgId == null) "msgId" + System.currentTimeMillis() else "msgId$msgId"
        messageParameter.amplitudes = waveForm
        val audioModel = VoiceTransferModel()
        audioModel.voiceParametrs = messageParameter
        audioModel.conversationId = localConversation.getConversationId()
        // The reply id comes from the screen registered in ConversationManager, which onCreateView
        // and onResume set to this fragment.
        audioModel.replyId = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.mReplyMessage?.msgId
        audioModel.createMessageToDBAndSendFile()
    }

    private fun sendInviteBySMS(to: String) {
        InviteController.showInviteShareMessage(to, null, false,
                this, null)
    }

    private fun sendMessageGSM(to: String, body: String, messageId: String) {
        object : AsyncTask<String, String, ServiceResult<String>>() {
            override fun onPreExecute() {
                super.onPreExecute()
            }

            /**
             * Sends through the HTTP service on the main executor instead of the messaging
             * connection.
             */
            override fun doInBackground(vararg params: String): ServiceResult<String> {
                return ZangiHTTPServices.getInstance().sendSms(to, body, false)
            }

            override fun onPostExecute(response: ServiceResult<String>?) {
                super.onPostExecute(response)
                // A body of "OK" broadcasts delivery; a message of "Not enough credit" shows the
                // balance alert; every other outcome, including a null response, shows the generic
                // error.
                if (response == null) {
                    showInfoMessage(R.string.error_message)
                    return
                }
                if (response.body != null) {
                    val resp = response.body as String
                    if (resp == "OK") {
                        activity?.sendBroadcast(Intent("com.voltamovement.org.voltasecurecommunications.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showInfoMessage(R.string.error_message)
                    }
                } else {
                    val resp = response.message
                    if (resp == "Not enough credit") {
                        noBalanceAlert(R.string.not_enough_credit, R.string.titel_zangi)
                    } else {
                        showInfoMessage(R.string.error_message)
                    }
                }
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }

    /**
     * The reply comes from ConversationManager and is cleared after the sticker is handed over.
     */
    private fun sendSticker(stickerUrl: String) {
        val conv = conversation
        if (conv == null) return
        presenter?.sendSticker(stickerUrl, conv.isGroup(), ConversationManager.mReplyMessage)
        ConversationManager.mReplyMessage = null
        bottomSheet?.deleteReplyView()
    }

    private fun sendUriAsDocument(uri: Uri) {
        var name = ""
        try {
            val extension: String
            val fileMimeType: String
            // Below KitKat the extension comes from the URI path; later versions ask the content
            // resolver for the MIME type and derive the extension from it, leaving both empty when
            // unknown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.path)
                fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).toString()
            } else {
                fileMimeType = context!!.contentResolver.getType(uri) ?: ""
                extension = if (fileMimeType.isNotEmpty()) MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType) ?: "" else ""
            }

            val returnCursor = context?.contentResolver?.query(uri, null, null, null, null)

            // Name and size come from the display-name and size columns; without a cursor the URI
            // path is read as a file.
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


            // Files of 300 MiB or more are refused for non-premium users.
            val mb300 = 300 * 1024 * 1024
            if (size >= mb300 && !PremiumManager.isPremium) {
                showCustomAlertText(getString(R.string.file_size_is_too_big))
                return
            }

            val isFromGoogleDrive = uri.toString().startsWith("content://com.google.android.apps.docs.storage/")

            var fileName = name

            // A trailing extension is stripped from the name: "report.pdf" with extension "pdf"
            // becomes "report".
            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(extension) && fileName.endsWith(extension)) {
                fileName = fileName.replace(".$extension", "")
            }

            // URIs from the Google Drive storage provider are handed to sendFileFromGoogleDrive
            // and skip the local copy.
            if (isFromGoogleDrive) {
                ChatUtils.sendFileFromGoogleDrive(context, conversation, uri, fileName, extension, bottomSheet?.mReplyMessage)
                bottomSheet?.deleteReplyView()
                return
            }

            val parsedPath = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(uri)


            // The MIME prefix picks the sender: image, video, audio, and everything else,
            // including an empty type, goes as a document.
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

    /**
     * A non-empty list hides the "not stored" info even before the isAdded check; the adapter is
     * touched only while the fragment is added.
     */
    internal fun setAdapterItems(value: List<ZangiMessage>?, retainEndOffset: Boolean) {
        if (value == null) return
        if (!value.isEmpty()) {
            hideNotStoredInfo()
        }
        if (!isAdded) return
        conversationAdapter?.setItems(value, retainEndOffset)

    }

    private fun setCurrentSearchedMessageId(value: Long) {
        _currentSearchedMessageId = value
        conversationAdapter?.conversationAdapterHelper?.currentSearchedMessageId = _currentSearchedMessageId
    }

    /**
     * New conversations load nothing. The list preloaded in onCreate is used once, with the
     * conversation's own unread count, and later calls read storage.
     */
    private fun setMessagesToAdapter() {
        if (conversation != null && !conversation!!.isNew) {
            val allMessages: List<ZangiMessage>?
            if (msgList != null) {
                conversationAdapter?.setUnreadMessagesCount(conversation?.unreadMsgCount ?: 0)
                allMessages = msgList
            } else {
                allMessages = messages?.filterNotNull()
            }
            msgList = null

            setAdapterItems(allMessages, true)
        }
    }

    /**
     * Ignored for system chats. Unavailable shows tap-for-info, 0 shows online and any other value
     * is a number of seconds ago.
     */
    private fun setOnlineState(lastActivity: LastActivity) {
        if (conversation == null || !conversation!!.isSystemMessage) {
            when {
                lastActivity.status == LastActivityState.unavalabile -> conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.TAB_FOR_INFO, -1)
                lastActivity.lastActivity == 0L -> conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.ONLINE, -1)
                else -> {
                    val calendar = GregorianCalendar()
                    // lastActivity is in seconds: 120 gives a time two minutes before now.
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
                bottomSheet?.recordState = ChatSensor.RECORD_STATE.PROCESS
            }
            ChatSensor.RECORD_STATE.LOCK -> {
                this.recordState = ChatSensor.RECORD_STATE.LOCK
                bottomSheet?.recordState = ChatSensor.RECORD_STATE.LOCK
            }
            ChatSensor.RECORD_STATE.NONE -> {
                this.recordState = ChatSensor.RECORD_STATE.NONE
                bottomSheet?.recordState = ChatSensor.RECORD_STATE.NONE

                // Stopping a recording also unlocks the orientation and re-enables the text input.
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

                bottomSheet?.messageInput?.isEnabled = true
            }
            else -> {
            }
        }

    }

    private fun setSearchTheme() {
        activity?.setTheme(R.style.SearchChatTheme)
    }

    /**
     * Ignored while the image browser hides the menu; only on API 21 and above.
     */
    private fun setStatusBarColor(color: Int) {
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
        // 1 shows typing; every other value, such as the -1 from messageRecived, returns to the
        // previous status.
        val status = if (state == 1) ConversationTitleView.OnlineStatusEnum.TYPING else ConversationTitleView.OnlineStatusEnum.PREV
        conversationTitleView?.setOnlineStatus(status, -1, typingObject)
    }

    /**
     * The send button's visibility depends only on whether the input has text.
     */
    private fun setVoiceButtonTransparentInActiveSesion(state: Boolean) {
        if (TextUtils.isEmpty(bottomSheet?.messageInput?.text)) {
            bottomSheet?.changeSendButtonVisability(false)
        } else {
            bottomSheet?.changeSendButtonVisability(true)

        }
    }

    private fun sharedMediaMenuClick() {
        val mUserPhoneNumber = arrayOf(this.conversation!!.conversationJid!!)
        val intent = Intent(activity, SharedMediaActivity::class.java)
        intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, mUserPhoneNumber)
        startActivity(intent)
    }

    /**
     * Groups, personal chats and search mode keep the call item hidden whatever is asked.
     */
    private fun showCallIcon(visible: Boolean) {
        val item = callItem ?: return
        if (isInSearchMode || conversation?.isGroup() == true || conversation?.isPersonal == true) {
            item.isVisible = false
            return
        }
        item.isVisible = visible
    }

    /**
     * Reads the group with !!, so it must only run for group chats. The strip shows only for an
     * unfinished call the user is not in, e.g. the user's own current call hides it.
     */
    private fun showHideJoinButton() {
        val conv = conversation
        val group = conv?.zangiGroup
        val recent = ZangiEngine.getInstance().storageService.getRecentByGroupFieldId(group!!.filedId)
        if (recent != null) {
            if (AVSession.getCurrentAvSession()?.id == recent.callId) {
                groupCallIsExist = false
                hideTvNumberOrEmailTopLine(View.GONE)
            } else {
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

    /**
     * True shows the empty personal-chat info; false shows the general empty-chat info.
     */
    internal fun showNotStoredInfo(value: Boolean) {
        if (value) {
            conversationScreen?.emptyPersonalConvInfoContainer?.visibility = View.VISIBLE
        } else {
            conversationScreen?.emptyConvInfo?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the status strip, shows the input unless the chat came from the server, hides the kick
     * layout and brings the search bar to front.
     */
    private fun showSearchBottomView() {
        if (!contactIsExist || groupCallIsExist) {
            hideTvNumberOrEmailTopLine(View.GONE)
        }

        val isNotFromServer = !conversation!!.isFromServer

        if (isNotFromServer) {
            bottomSheet?.visibility = View.VISIBLE
        }
        conversationScreen?.isVisibleKickBottomLayout(false)
        bottomSheet?.showBottomSearchView()
        bottomSheet?.bottomSearchView?.bringToFront()
    }

    private fun showSoftKeyboard(view: View?) {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        view?.requestFocus()
        inputMethodManager?.showSoftInput(view, 0)
        // Only records that the keyboard is open; nothing here hides it.
        bottomSheet?.keyboardIsOpen = true
    }

    private fun startConferenceCall(group: ZangiGroup) {
        // On a granted permission the call starts and the call screen state is set to 4; otherwise
        // the listener does it after the request succeeds.
        if (ZangiPermissionUtils.hasPermission(context, 1001, true, StartConferenceCallPermissionListener(group))) {
            ConferenceManager.startCall(group, true)
            Engine.getInstance().screenService.arguments.putInt(
                Constants.CALL_SCREEN_STATE, 4
            )
        }
    }

    override fun getConversationContext(): Context? {
        return context
    }

    override fun buttonsClick(tag: Int) {
        when (tag) {
            // Tag 0 is the close button of the selection bar.
            0 -> {
                conversationAdapter?.onMenuCloseButtonClick()
            }
            ConversationViewExtendBarTags.COPY_BUTTON.value -> {
                conversationAdapter?.onMenuCopyButtonClick()
            }
            ConversationViewExtendBarTags.INFO_BUTTON.value -> {
                conversationAdapter?.onMenuInfoButtonClick()
            }
            // Reply and delete first leave search mode if it is on.
            ConversationViewExtendBarTags.REPLY_BUTTON.value -> {
                if (isInSearchMode) {
                    closeSerchViewAndBottomSheetBackToFirstState()
                }
                conversationAdapter?.onMenuReplyButtonClick()
            }
            ConversationViewExtendBarTags.FORWARD_BUTTON.value -> {
                val manager = ConversationManager
                val context: Context? = getContext()
                // Forwarding during a recording asks to discard it first.
                if (VoiceManager.isRecording()) {
                    AlertDialogUtils.showAlertWithMessage(context, R.string.app_name, R.string.record_end_in_conversation, R.string.cancel, R.string.popup_discard_button, null, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            VoiceManager.voiceRecorderManager.resset()
                            VoiceManager.stopManager()
                            conversationAdapter?.onMenuForwardButtonClick(null)
                            bottomSheet?.setEditedMessage(null)
                        }
                    }, true)
                } else {
                    conversationAdapter?.onMenuForwardButtonClick(null)
                    bottomSheet?.setEditedMessage(null)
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

    /**
     * Menu item ids are these ordinals (CALL 0 up to VIDEO_CALL 6), so reordering the constants
     * changes the ids that onOptionsItemSelected matches.
     */
    enum class MenuIds {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID, VIDEO_CALL_MENU_ID;
    }

    private fun toolBarClick() {
        // Guards in order: server-origin chats, taps within 1 s, chats titled "new chat", a null
        // conversation and system chats open nothing; otherwise groups open member info, the
        // personal chat opens shared media and others open contact info.
        if (conversation?.isFromServer!!) {
            return
        }
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }

        if (conversationTitleView?.conversationTitle?.equals(getString(R.string.new_chat))!!) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        if (conversation == null) {
            return
        }
        if (conversation!!.isSystemMessage) {
            return
        }
        if (conversation!!.isGroup()) {
            openGroupInfo()
        } else if (conversation!!.isPersonal) {
            openPersonalSharedMedia()
        } else {
            openContactInfo()
        }

    }

    /**
     * Returns false for a null or empty number. Otherwise the conversation is looked up by the raw
     * number, then by the normalized one, or created.
     */
    private fun updateConversationWithNumber(number: String?, email: String?, contact: Contact?): Boolean {
        if (number == null) return false
        val checkedNumber = checkNumber(number)
        if (checkedNumber != null) {
            var conversation: Conversation? = presenter?.getConversationByNumber(number)
            if (presenter != null && conversation == null) {
                conversation = presenter?.getConversationByNumber(checkedNumber)
            }
            if (conversation != null && !TextUtils.isEmpty(email)) {
                conversation!!.displayEmail = email
            }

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
                // A new conversation is stored empty so a draft can be saved against it.
                engine.storageService.createEmptyConversationForDraftText(conversation)
            }
            updateUIWithConversation(conversation!!, false)
            return true
        }
        return false
    }

    /**
     * Posts to the main thread and rechecks isAdded there, since the fragment can detach before
     * the post runs; the shown group is updated from the target conversation.
     */
    private fun updateGroupChatUi(targetConversation: Conversation) {
        if (!isAdded) return
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (!isAdded) return
                val group: ZangiGroup? = targetConversation.zangiGroup
                conversation?.zangiGroup = group
                conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, targetConversation.getConversationMembersString(getString(R.string.members_lowercase_text), getString(R.string.group_delete_title)))
                conversationScreen?.isVisibleKickBottomLayout(targetConversation.isKicked)
                if (bottomSheet != null && !bottomSheet!!.keyboardIsOpen) {
                    hideKeyPad(bottomSheet?.messageInput)
                }
            }
        })
    }

    /**
     * A conversation without a jid is titled "new chat" and nothing else changes.
     */
    private fun updateTitleContactNameAndAvatar() {
        if (conversation?.conversationJid == null || conversation!!.conversationJid!!.isEmpty()) {
            conversationTitleView?.conversationTitle = context?.resources?.getString(R.string.new_chat)
            return
        }
        conversationTitleView?.configureAvatar(conversation)
        if (conversation != null && conversation!!.isPersonal) {
            conversationTitleView?.conversationTitle = MainApplication.getMainContext().getString(R.string.personal_messages)
        } else {
            conversationTitleView?.conversationTitle = conversation?.name
        }
        // Groups return after refreshing the join state, skipping the contact checks below.
        if (conversation != null && conversation!!.isGroup()) {
            if (conversation != null) {
                showHideJoinButton()
                return
            }
        } else {
            groupCallIsExist = false
        }
        // A known contact hides the strip and removes the add-contact item; otherwise the strip is
        // shown outside search mode and the item is added.
        if (conversation?.contactNumber?.firstContact != null) {
            contactIsExist = true
            hideTvNumberOrEmailTopLine(View.GONE)
            addContactItem(false)
        } else {
            if (conversation != null && !conversation!!.isPersonal && !isInSearchMode) {
                contactIsExist = false
                hideTvNumberOrEmailTopLine(View.VISIBLE, _extandedBar != null && getExtandedBar().visibility == View.VISIBLE)
            }
            addContactItem(true)
        }
    }

    private fun videoCallMenuClick() {
        // Video calls ask for permission 1009 and place the call when granted.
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
        // Server-origin, personal, system and new chats get no add-contact item; reads
        // isFromServer with !!.
        if (conversation?.isFromServer!!) return
        if (conversation != null && conversation!!.isPersonal) return
        if (conversation != null && conversation!!.isSystemMessage) return
        if (conversation != null && conversation!!.isNew) return
        if (add) {
            // Adding or removing checks findItem first, so repeated calls change nothing.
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
            // Date search walks results in reverse, so the down arrow moves to the previous
            // result.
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

        // Blocked numbers get the blocked alert; otherwise the progress layout shows and is hidden
        // again if makeCallBack returns false.
        if (zangiBlockNumber == null) {
            showCallBackProgress(conversationScreen!!.callBackProgressLayout, conversationScreen, conversationScreen?.callBackProgressBar)
            val ok = makeCallBack(zangiNumber, conversationScreen!!.callBackProgressLayout, conversationScreen)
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
        // Keeps or drops the voice draft only when a search was actually closed, and resets
        // keepVoiceDraft either way.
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
        // messages?.size triggers a fresh storage read; -1 is passed when it is null.
        conversationAdapter?.deleteUnreadInfoMessageIfLastMessageIsDeleted(message.id, messages?.size ?: -1)
        conversationAdapter?.deleteSelectedMessage(message, selected)
    }

    override fun didTyping(typing: Boolean) {
        val is_group = if (conversation == null) false else conversation!!.isGroup()
        // Groups send 1 and others 0.
        presenter?.sendTyping(typing, conversation?.conversationJid, if (is_group) 1 else 0)
    }

    override fun getContextForVoiceView(): Context {
        return context ?: MainApplication.getMainContext()
    }

	override fun gifPreviewDestroyed() {
        appBar?.show()
    }

    override fun getGifLayout(): GifLinearLayout? {
        return conversationScreen!!.gifsLinearLayout
    }

    override fun hasInputText(): Boolean {
        val length = bottomSheet?.messageInput?.text?.length ?: 0
        return length > 0
    }

    protected fun hideCallBackProgress() {
        conversationScreen?.callBackProgressLayout?.visibility = View.GONE
        // Also re-enables the tab layout and the screen's views.
        HomeActivity.tabLayout.isEnabled = true
        enableDisableView(conversationScreen, true)
    }

    override fun groupEvent(conversation: Conversation, action: String) {
        // Events for other conversations are ignored; join, kick and leave all refresh the same
        // group UI, and any other action does nothing.
        Handler(Looper.getMainLooper()).post(object : Runnable {

            override fun run() {
                if (this@ConversationView.conversation == null) {
                    return
                }
                if (this@ConversationView.conversation?.conversationFildId != conversation.conversationFildId) {
                    return
                }
                when (action) {
                    "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_JOIN_ROOM" -> {
                        updateGroupChatUi(conversation)
                    }
                    "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER" -> {
                        updateGroupChatUi(conversation)
                    }
                    "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM" -> {
                        updateGroupChatUi(conversation)
                    }
                }
            }
        })
    }

    fun isShowInfoButton(off: Boolean) {
        // Without an app bar nothing happens; otherwise the selection bar is built on demand.
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(off, ConversationViewExtendBarTags.INFO_BUTTON.value)
    }

    fun isShowReplyButton(off: Boolean) {
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(off, ConversationViewExtendBarTags.REPLY_BUTTON.value)
    }

    fun isShowCopyButton(off: Boolean) {
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(off, ConversationViewExtendBarTags.COPY_BUTTON.value)
    }

    override fun leavedFromConversation() {
        // Owners keep the input; everyone else gets the kick layout.
        if (conversation != null && conversation!!.zangiGroup != null && conversation!!.zangiGroup!!.actualMembers != null) {
            if (conversation!!.zangiGroup!!.actualMembers!!.contains(ChatMember(username, MemberRole.OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
    }

    override fun kickBottomonClick() {
        // Confirming posts CONVERSATION_DELETED, deletes the conversation through the presenter
        // and closes the screen.
        val alert = AlertDialogUtils.getAlertDialog(context)
        alert.setMessage(getString(R.string.deleted_from_group_text))
        alert.setCancelable(true)
        alert.setNegativeButton(getString(R.string.cancel).uppercase(), DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        alert.setPositiveButton(getString(R.string.deleted_from_group_button_action_text).uppercase(), DialogInterface.OnClickListener { dialog, which ->
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_DELETED, conversation?.conversationJid)
            isDeleteContact("Converstionview")
            presenter?.deleteConversation(conversation)
            onBack()
        })
        val alertDialog = alert.create()
        alertDialog.show()
        val window = alertDialog.window
        window!!.setLayout(AlertDialogUtils.getAlertSize(), LinearLayout.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(alertDialog)
    }

    override fun isChangeWithAnimation(flag: Boolean) {
        conversationTitleView?.let {
            it.isChangeWithAnimation = flag
        }
    }

    override fun memoryIsFull() {
        // Runs the memory-full handling on the main thread.
        Handler(Looper.getMainLooper()).post(MemoryIsFullRunnable(this))
    }

    /**
     * The action behind a dialog's yes button, by name. "recoverMessage" drops the reply view when
     * its removal was forced; other names have no action.
     */
    internal fun yesClick(name: String): (() -> Unit)? = if (name != "recoverMessage") null else {
        {
            // Cancels the reply only when a forced removal was requested, and clears the request.
            if (isForceDeleteReplyView) {
                bottomSheet?.replyCancelButtonClick()
                isForceDeleteReplyView = false
            }
        }
    }

    internal class MemoryIsFullRunnable(var fragment: ConversationView) : Runnable {

        override fun run() {
            // Without an activity nothing happens. Otherwise it requests the forced reply removal,
            // runs it at once through yesClick and then shows the memory-full alert.
            val activity = fragment.activity ?: return

            fragment.isForceDeleteReplyView = true
            fragment.yesClick("recoverMessage")?.invoke()

            AndroidUtils.showMemoryFullAlert(activity)
        }
    }

    override fun messageDeleted(msgId: String) {
        // The message is looked up by id and its info recalculated off the main thread; see
        // RecalculateMessageWidthTask.
        val task: AsyncTask<ZangiMessage?, Void, ZangiMessage?> = RecalculateMessageWidthTask(this)
        task.executeOnExecutor(MainApplication.mainExecutor, presenter?.getMessageById(msgId))
    }

    override fun messageEdited(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // Cached width and smiley data are dropped so the edited text is measured and
                // parsed again.
                conversationAdapter?.dynamicWidthMap?.remove(message.msgId)
                conversationAdapter?.smiliesMap?.remove(message.msgId)
                conversationAdapter?.updateItem(message)
                conversationAdapter?.notifyDataSetChanged()
            }
        })
    }

    fun hideToolbarSearchView(v: View?) {
        v?.visibility = View.GONE
        // Removes the view from the toolbar layout; showToolbarSearchView adds it back.
        toolBarRLayout!!.removeView(v)
    }

    fun isFragmentVisible(): Boolean {
        // True only when this fragment is found under the name of the top back-stack entry and is
        // resumed.
        val mainActivity = activity ?: return false

        val manager = mainActivity.supportFragmentManager ?: return false

        if (manager.backStackEntryCount == 0) {
            return false
        }

        val fragmentName = manager.getBackStackEntryAt(manager.backStackEntryCount - 1)

        if (manager.findFragmentByTag(fragmentName.name) == this && isInFront) {
            return true
        }

        return false
    }

    fun imageBrowserIsOpen(activity: FragmentActivity?): Boolean {
        // With more than one back-stack entry an open image browser is closed and true returned;
        // otherwise the top entry is popped only if the state is not saved, since popping after
        // that throws.
        if (activity != null && activity.supportFragmentManager.backStackEntryCount > 1 && imageBrowser != null) {
            if (imageBrowser != null) {
                ImageAnimation.closeImageBrowser(imageBrowser!!, false)
                closeImageBrowser()
            }
            imageBrowser = null
            return true
        }
        if (activity != null && activity.supportFragmentManager.backStackEntryCount > 1 && !activity.supportFragmentManager.isStateSaved) {
            try {
                activity.supportFragmentManager.popBackStackImmediate()
            } catch (e: Exception) {
            }

        }

        return false
    }

    fun hideLockView(isAudioRecord: Boolean) {
        // Resets the lock animation and restores clipping on the bottom sheet 200 ms later;
        // showLockView turned clipping off.
        lottieAnimationView?.visibility = View.GONE
        lottieAnimationView?.cancelAnimation()
        lottieAnimationView?.animationProgress = 0f
        Handler().postDelayed(object : Runnable {

            override fun run() {
                bottomSheet?.clipChildren = true
            }
        }, 200)
    }

    fun hideRecorderVisualizerView() {
        // Re-enables voice recording, which showVisualizerView turned off.
        recordTimer?.cancel()

        recordTimer = null
        ConversationManager.voiceRecordingEnabled = true
    }

    override fun hideConversationTitleContactAvatar() {
        conversationTitleView?.isShowOrHideContactAvatar = false
    }

    override fun mediaFileConverte(state: ZangiMessagingService.MediaFileState, progress: Int, msgId: String, parentId: Long) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                conversationAdapter?.updateVideoCompressionItem(msgId, state, progress, parentId)
            }
        })
    }

    fun getRecordState(): ChatSensor.RECORD_STATE? {
        return recordState
    }

    override fun hideKeyPadFromBottomSheet(v: View?) {
        hideKeyPad(v)
    }

    override fun isConversationInSearchMode(): Boolean {
        return isInSearchMode
    }

    override fun infoLinkClick() {
        val url = getString(R.string.security_link)
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        // Opens the link only when some activity can handle it.
        if (i.resolveActivity(MainApplication.mainContext.packageManager) != null) {
            startActivity(i)
        }
    }

    fun initAlphaAnimationDateFooter() {
        // The footer stays for 800 ms, fades out over 500 ms and is then set GONE, 1.3 s in all.
        alphaAnimationHideDateFooter = AlphaAnimation(1f, 0f)
        alphaAnimationHideDateFooter.duration = 500.toLong()
        alphaAnimationHideDateFooter.startOffset = 800
        alphaAnimationHideDateFooter.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                conversationScreen?.let {
                    it.dateFooterView?.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}
        })
    }

    override fun messageRecived(message: ZangiMessage) {
        MainApplication.mainHandler.post {
            // A detached fragment ignores the message.
            if (!isAdded) {
                return@post
            }
            // A null sender becomes an empty jid for the typing object; the -1 state clears the
            // typing indicator.
            val jid = (if (message.from != null) message.from else "")!!
            val typingObject = TypingObject(jid, jid, conversation?.conversationJid, conversation?.isGroup == true)
            setTypingState(-1,typingObject)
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
                // A sent message removes the reply view and clears the reply held in both the
                // sheet and ConversationManager.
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
        // Answers the picker started by openNativeFiles: a single URI in data, or several in
        // clipData.
        if (requestCode == REQUEST_CODE_BROWS_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                val fileUri = data?.data
                val clipData = data?.clipData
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
        // Steps in order: an open image browser only closes; the personal chat scrolls home to the
        // chat tab; an open smiles panel only closes; open search only closes. Only then is the
        // screen torn down.
        UrlDetectManager.ressetUrlDetectManager()
        val activity = activity ?: return
        if (imageBrowserIsOpen(activity)) {
            return
        }
        if(conversation != null && conversation!!.isPersonal){
            if(HomeActivity.getInstance() == null || (HomeActivity.getInstance() != null && HomeActivity.getInstance()!!.itemPosition != 0) ){
                HomeActivity.getInstance()?.scrollToChatScreen()
            }
        }
        if (!isMoveClosetConversation) {
            bottomSheet?.let {
                if (it.chatSmilesView != null && it.chatSmilesView!!.visibility == View.VISIBLE) {
                    it.backToFirstState()
                    return
                }
            }
        }
        hideKeyPad(bottomSheet?.messageInput)
        // After a swipe-to-close the search is closed and the screen still exits.
        if (closeSerchViewAndBottomSheetBackToFirstState()) {
            if (isMoveClosetConversation) {

            } else {
                return
            }
        }
        bottomSheet?.deleteAll()
        hideContactList()
        // Clears the registered screen so later lookups through ConversationManager find none.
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
        // Portrait shows the strip unless searching; landscape always hides it.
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
        // The presenter holds this fragment weakly and is registered with the messaging service;
        // onResume registers it again.
        val conversationPresenter = ConversationPresenter()
        conversationPresenter.view = WeakReference(this)
        presenter = conversationPresenter
        engine.messagingService.setPresenter(conversationPresenter)
        // After process death the jid saved by onSaveInstanceState restores the conversation.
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
        // Existing conversations preload their messages here, before the view exists.
        if (conversation != null && conversation!!.isNew != true) {
            msgList = messages?.filterNotNull()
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
        Constants.KEYBOARD_HEIGHT_HAS_CHECKED = false
        // Reads the stored keyboard height, 0 when none, for the bottom sheet built in
        // onCreateView.
        keyBoardHeightFromShared = getConfigurationService()!!.getInt(Constants.KEYBOARD_HEIGHT, 0)
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        var animator: Animator?
        animator = null
        // Enter transitions slide the screen in from the right over 250 ms unless withoutAnimator
        // is set; e.g. with a 1080 px wide drawer the screen starts at 1080 px, is at 540 px
        // halfway and ends at 0.
        if (enter && !withoutAnimator) {
            animator = ValueAnimator.ofFloat(1f, 0f)
            // Draws through a hardware layer during the slide; the layer is removed when it ends.
            conversationScreen?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            animator.interpolator = LinearOutSlowInInterpolator()
            val parentLayout = activity?.findViewById<View>(R.id.drawer_layout)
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
        // The window resizes for the keyboard instead of panning.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        mContext = context ?: MainApplication.mainContext
        ConversationManager.conversationScreenRef = WeakReference(this)


        // For these two fixed ids no bottom sheet is created, so later bottomSheet calls are
        // skipped.
        if ((conversation?.conversationJid == "12345678905") || (conversation?.conversationJid == "+12345678905")) {
            bottomSheet?.setVisibility(View.GONE)
        } else {
            createBottomSheet()
        }
        // Order matters: the screen takes the bottom sheet, the adapter takes the screen, and the
        // app bar is added into the screen.
        createConversationScreen()
        createConversationAdapter()
        // A one-shot flag in ConversationManager skips the app bar once and is then reset.
        if (!ConversationManager.notShowAppBar) {
            createAppBarLayout()
        } else {
            ConversationManager.notShowAppBar = false

        }
        initBroadcastReceiveres()
        conversationScreen?.checkUserBackground(conversation, false)
        // A new conversation shows the contact picker in place of the input.
        if (conversation?.isNew == true) {
             showContactList()
            bottomSheet?.setVisibility(View.GONE)
        } else {
            ConversationManager.initConversationDrawablesItemsHelper(requireContext())
            hideContactList()
        }
        setMessagesToAdapter()
        initListeners()
        with(conversationScreen?.recyclerView) {
            this?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    if (mIsLoading) {
                        return
                    }
                    // Loads older messages when scrolling up near the top of the list
                    if (dy < 0) {
                        val firstVisibleItemPosition =
                            conversationScreen?.linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
                        // Scrolling up with the first visible row at 30 or less loads another
                        // page; row 31 does not.
                        if (firstVisibleItemPosition <= 30) {
                            loadMessages()
                        }
                    }
                }
            })
        }
        // Swipe-left gestures on rows are handled by ZSimpleCallBack.
        val callback: ItemTouchHelper.SimpleCallback = ZSimpleCallBack(requireContext(), conversationAdapter!!, this, 0, ItemTouchHelper.LEFT)
        ItemTouchHelper(callback).attachToRecyclerView(conversationScreen?.recyclerView)
        conversationScreen?.recyclerView?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                // Both view and event are read with !!.
                return onTouchSwipeRefreshConversationListFragment(view!!, event!!)
            }

        })
        mLastUpdate = SystemClock.elapsedRealtime()
        updateTitleContactNameAndAvatar()
        LastActivityManager.addModel(this)
        // Any earlier provider is closed first; starting waits until the screen is laid out.
        keyboardHeightProvider?.close()
        keyboardHeightProvider = ZKeyboardHeightProvider(activity, conversationScreen)
        conversationScreen?.post {
            keyboardHeightProvider?.start()
        }
        // The voice manager starts only when the chat is not shown over a video call.
        if(!ScreenVideoCall.chatFragmentIsVisible){
            VoiceManager.startManager(this)
        }

        return conversationScreen
    }

    override fun onDestroy() {
        super.onDestroy()
        keyboardHeightProvider?.close()
        // Re-enables the menu flag that onResume turned off and drops the reply and room state
        // kept in shared managers.
        Constants.SHOW_MENU = true
        invalidateDidApearTimer()
        deInitBroadcastReceiveres()
        ConversationManager.mReplyMessage = null
        RoomManager.conversation = null
        ConversationManager.hasVoiceDraft = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Inside a calling activity the voice manager keeps running.
        if (activity !is CallingFragmentActivity) {
            VoiceManager.stopManager()
        }
        ConversationAvatar.avatarDrawableMap.clear()
        deInitBroadcastReceiveres()
        ZangiGalleryServiceImpl.getInstance().clearItems()
        MessageCalculation.removeAll()
        LastActivityManager.removeModel(this)
        ConversationCellProgressManager.cleareAll()
        keyboardHeightProvider?.close()
        keyboardHeightProvider = null
    }

    override fun onGifLongPress(result: GiphyResult?) {
        if (result != null) {
            openGifPreview(result)
        }
    }

    override fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult?) {
        openGifPreview(giphyResult)
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // Keyboard height reports go straight to changeFloatingActionButtonPosition.
        changeFloatingActionButtonPosition(height)
    }

    /**
     * Opens the reply view for the given message while voice recording is enabled.
     */
    fun onManuReplyButtonClick(isReply: Boolean, message: ZangiMessage?) {
        if (message == null) return

        // voiceRecordingEnabled is false while the recording visualizer shows, so no reply view
        // opens during a recording.
        if (ConversationManager.voiceRecordingEnabled) {
            hideOpened(false)
            bottomSheet?.deleteReplyView()
            if (isReply) {
                // The reply text comes from the raw message when it has no smiles, is parsed into
                // emoji spans when none are cached, and otherwise comes from the adapter's smilies
                // cache.
                if (message.zangiMessageInfo != null && message.zangiMessageInfo!!.hasSmile == 0) {
                    bottomSheet?.initReplyView(context!!, message, message.msg!!)
                } else if (conversationAdapter?.smiliesMap?.containsKey(message.msgId) == false) {
                    val msg: String? = message.msg
                    val emog_length = StringBuilder()
                    if (SmileGetterItem.parseEmojisResult(msg, emog_length)) {
                        val emojis = emog_length.toString()
                        val span = Html.fromHtml(emojis, SmileGetterItem(context!!.resources, false), null)
                        UIUtils.setCentredSpan(emog_length.length, span)
                        bottomSheet?.initReplyView(context!!, message, span ?: ZangiStringUtils.emptyValue())
                    } else {
                        bottomSheet?.initReplyView(context!!, message, msg!!)
                    }
                } else {
                    bottomSheet?.initReplyView(context!!, message, conversationAdapter!!.smiliesMap!![message.msgId]!!)
                }
            }
            bottomSheet?.isReplyViewShow = true
            bottomSheet?.messageInput?.requestFocus()
        }
    }

    override fun onMessageClick(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?) {
        // Outgoing SMS chats open no message menu.
        if (!isOutgoinSMS) {
            hideKeyBoardInConversationViewClick()
            initActionMenuFragment(actionMenuList, dataObject, contact, zn)
        }
    }

    /**
     * The event that is implemented in the main menu
     *
     * @param item is the item clicked on the main menu
     * @return always true
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item?.itemId
        if (id == android.R.id.home) {
            // Leaving during a recording asks to discard it first; the same check guards shared
            // media and add-contact.
            if (VoiceManager.isRecording()) {
                AlertDialogUtils.showAlertWithMessage(context,
                        R.string.app_name,
                        R.string.record_end_in_conversation,
                        R.string.cancel,
                        R.string.popup_discard_button,
                        null,
                        DialogInterface.OnClickListener { _, _ ->
                            VoiceManager.voiceRecorderManager.resset()
                            VoiceManager.stopManager()
                            onBack()
                        },
                        true)
            } else {
                onBack()
            }
        } else if (id == MenuIds.CALL_MENU_ID.ordinal) {
            callMenuClick()
        } else if (id == MenuIds.VIDEO_CALL_MENU_ID.ordinal) {
            videoCallMenuClick()
        } else if (id == MenuIds.SHARED_MEDIA_MENU_ID.ordinal) {
            if (VoiceManager.isRecording()) {
                AlertDialogUtils.showAlertWithMessage(context,
                        R.string.app_name,
                        R.string.record_end_in_conversation,
                        R.string.cancel,
                        R.string.popup_discard_button,
                        null,
                        DialogInterface.OnClickListener { _, _ ->
                            VoiceManager.voiceRecorderManager.resset()
                            VoiceManager.stopManager()

                            sharedMediaMenuClick()
                        },
                        true)
            } else {
                sharedMediaMenuClick()
            }
        } else if (id == MenuIds.ADD_CONTACT_MENU_ID.ordinal) {
            if (VoiceManager.isRecording()) {
                AlertDialogUtils.showAlertWithMessage(context,
                        R.string.app_name,
                        R.string.record_end_in_conversation,
                        R.string.cancel,
                        R.string.popup_discard_button,
                        null,
                        DialogInterface.OnClickListener { _, _ ->
                            VoiceManager.voiceRecorderManager.resset()
                            VoiceManager.stopManager()

                            addContactMenuClick()
                        },
                        true)
            } else {
                addContactMenuClick()
            }
        } else if (id == MenuIds.ARROW_UP_MENU_ID.ordinal) {
            if (null != chatSearchHolder) {
                chatSearchHolder!!.goToPrev()
            }
        } else if (id == MenuIds.ARROW_DOWN_MENU_ID.ordinal) {
            if (null != chatSearchHolder) {
                chatSearchHolder!!.goToNext()
            }
        } else if (id == MenuIds.SEARCH_MENU_ID.ordinal) {
            // Opening search stops any recording, switches theme, shows a cleared toolbar search
            // field, creates the search holder, closes the member picker, opens the keyboard and
            // cancels an open reply.
            if (VoiceManager.isRecording()) {
                VoiceManager.stopRecordAndPreparePlayer()
            }
            isInSearchMode = true

            setSearchTheme()
            if (null == toolbarSearchView) {
                toolbarSearchView = ToolbarSearchView(context!!)
                toolbarSearchView!!.delegate = this@ConversationView
            }

            if (ConversationManager.activity != null) {
                toolbarSearchView!!.searchEditText.enableInput(true)
                toolbarSearchView!!.searchEditText.setText("")
                ConversationManager.showToolbarSearchView(this.toolbarSearchView!!.searchBar)
            }

            createSearchHolder()
            showSearchBottomView()
            val tagMemberChooseController = conversation?.let { GroupMemberTagChooseViewController.map[it] }
            if (tagMemberChooseController != null) {
                tagMemberChooseController.closeGroupMemberPicker()
            }
            showKeyPad(this.toolbarSearchView?.searchEditText)

            if (bottomSheet != null) {
                if (bottomSheet?.mReplyView?.visibility == View.VISIBLE) {
                    bottomSheet?.replyCancelButtonClick()
                }
            }
        }
        return true
    }

    /**
     * Stops playback, leaves search mode and releases the sensors when the screen is paused
     */
    override fun onPause() {
        super.onPause()

        // Playback stops and the keyboard observer is detached before isInFront is cleared.
        if (VoiceManager.state == VoiceManagerState.player) {
            bottomSheet?.audioPlayerView?.pause()
        }
        if (getRecordService().isMediaPlaying) {
            getRecordService().stopMedia()
        }
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
        isInFront = false
        invalidateDidApearTimer()
        conversationTitleView?.isChangeWithAnimation = false
        conversationTitleView?.cancelAnimation()
        hideKeyPad(bottomSheet?.messageInput)
        hideOpened(true)
        // setCount hides the search view during selection; pausing shows it again and leaves
        // search mode.
        if (searchView != null && searchView!!.visibility == View.GONE) {
            searchView?.visibility = View.VISIBLE
            backFromSearchMode()
        }

        conversationScreen?.recyclerView?.clearDisappearingChildren()
        // Raise-to-ear sensors stop and are dropped unless a proximity session is running.
        if (conversation != null && !conversation!!.isNew) {
            if (chatSensor != null && !chatSensor!!.proximityStarted) {
                chatSensor?.stopRaiseToEarSensors()
                chatSensor = null;
            }
        }
        if (null != chatSensor && !chatSensor!!.isNear) {
            if (getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
                isScreenAwake()
            }
        }
        // Tablets are unlocked on pause; phones are locked to portrait.
        if (isTablet(context)) {
            ConversationManager.activity?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ConversationManager.activity?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Reads isFromServer with !!; server-origin chats get no menu items, and the menu is
        // cleared and rebuilt on every call.
        if (!conversation?.isFromServer!!) {
            if (!inVisibleMenuFromImageBrowser) return
            this.menu = menu
            menu?.clear()

            // Personal, outgoing SMS and the fixed-id chat get no call item.
            if (conversation?.isPersonal != true && !isOutgoinSMS && !conversation?.conversationJid.equals("12345678905")) {
                callMenuItem = menu?.add(Menu.NONE, MenuIds.CALL_MENU_ID.ordinal, Menu.NONE, getString(R.string.free_call))?.setIcon(R.drawable.chat_phone)
                callMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                // A group (callMenuClick starts its conference), or a conversation whose group flag
                // is unset, gets a call item without a video item.
                if (Constants.IS_VIDEO_ENABLED && conversation?.isGroup == false) {
                    videoCallMenuItem = menu?.add(Menu.NONE, MenuIds.VIDEO_CALL_MENU_ID.ordinal, Menu.NONE, getString(R.string.video_call))?.setIcon(R.drawable.video)
                    videoCallMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }

            menu?.add(Menu.NONE, MenuIds.SEARCH_MENU_ID.ordinal, Menu.NONE, getString(R.string.search))?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

            if (!isOutgoinSMS && !conversation?.conversationJid.equals("12345678905") && !conversation?.conversationJid.equals("+12345678905")) {
                shareMenuItem = menu?.add(Menu.NONE, MenuIds.SHARED_MEDIA_MENU_ID.ordinal, Menu.NONE, getString(R.string.shared_media_text))
                shareMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            }

            // Add-contact shows for single chats whose peer is not in the address book.
            if (ContactList.getContactByFullNumberOrEmail(conversation?.conversationJid, conversation?.displayEmail) == null && conversation?.isGroup != true) {
                addContactItem(true)
            } else {
                addContactItem(false)
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onQueryTextChanged(query: String, cursorPos: Int) {
        Log.info("CHAT_SEARCH ", "onQueryTextChanged ", "$query, searchBy $searchBy")
        // isCursorAtStart is true only for an empty query with a non-negative cursor, e.g. query
        // "" at 0; an empty query with a negative cursor returns at once.
        val isCursorAtStart = (query.isEmpty() && cursorPos >= query.length)

        if (query.isEmpty() && !isCursorAtStart) return
        if (query.isEmpty() || isCursorAtStart) searchBy = SearchBy.MESSAGE
        when (searchBy) {
            SearchBy.MESSAGE -> {
                if (chatSearchHolder != null) {
                    bottomSheet?.showBottomSearchView()
                    chatSearchHolder?.setCurrentSearchKey(if (isCursorAtStart) "" else query, true, searchBy)
                }
            }
            SearchBy.CONTACTS -> {
                conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
                filterableContactsAdapter?.getFilter()?.filter(query)
            }
            else -> {
            }
        }

        // A real query hides the search-by layout; clearing it removes the highlight, disables the
        // arrows and brings the layout back.
        if (query.isNotEmpty() && !isCursorAtStart) {
            toolbarSearchView?.clearButton?.visibility = View.VISIBLE
            closeSearchByLayout(true)
        } else {
            toolbarSearchView?.clearButton?.visibility = View.GONE
            setCurrentSearchedMessageId(-1)
            conversationAdapter?.setSearchKey("", searchBy)
            bottomSheet?.bottomSearchView?.disableSearchArrowButtons()
            conversationAdapter?.notifyDataSetChanged()
            openSearchByLayout()
        }
    }

    override fun onReciveStatus(activities: ArrayList<LastActivity>) {
        // Personal chats, a missing activity and blocked numbers ignore status updates.
        if (conversation?.isPersonal == true) return
        if (activity == null) {
            return
        }
        if (Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(conversation?.e164number) != null) {
            return
        }
        for (lastActivity in activities) {
            // Only the entry whose jid number matches the conversation's e164 number is applied,
            // on the screen's thread and only while in front.
            if (conversation?.e164number == ZangiEngineUtils.getNumberFromJid(lastActivity.id)) {
                conversationScreen?.post(object : Runnable {
                    override fun run() {
                        if (isInFront) {
                            // A reachable peer turns outgoing SMS mode off for this chat.
                            if (isOutgoinSMS && lastActivity.status !== LastActivityState.unavalabile) {
                                conversation?.isOutgoingSMS = false
                                setOutgoinSMS(false)
                            }
                            setOnlineState(lastActivity)
                            Log.i(TAG, "!!!!!isOnline=" + lastActivity.id)
                        }
                    }
                })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The block state is refreshed on every resume.
        isBlocked = Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(conversation?.e164number) != null
        val instance = ConversationManager
        if (instance.conversationDrawablesItemsHelper == null) instance.initConversationDrawablesItemsHelper(requireContext())
        val voiceManager = VoiceManager
        // Starts the voice manager and re-adds its view when it is not already starting and the
        // chat is not over a video call.
        if (!voiceManager.managerIsStarting() && !ScreenVideoCall.chatFragmentIsVisible) {
            voiceManager.startManager(this)
            conversationScreen?.addView(voiceManager.getVoiceView())
        }
        RegistrationService.onBackground = false
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
        if (ConversationManager.openWithNotification) {
            scrollDown()
            ConversationManager.openWithNotification = false
        }
        Constants.SHOW_MENU = false
        ConversationManager.mReplyMessage = null
        conversationScreen?.recyclerView?.clipChildren = false
        isViewAppeard = false
        isInFront = true
        conversationTitleView?.isChangeWithAnimation = true
        setVoiceButtonTransparentInActiveSesion(false)
        val currentTime = SystemClock.elapsedRealtime()
        // The title and avatar refresh only when more than 3 s have passed since the view was
        // created.
        if (currentTime - mLastUpdate > 3000) {
            updateTitleContactNameAndAvatar()
        }
        engine.messagingService.setPresenter(presenter)
        val conversationManager = ConversationManager
        conversationManager.conversationScreenRef = WeakReference<ConversationView>(this)
        conversationManager.activity = WeakReference(activity!!)
        if (conversationManager.isNeedUpdate) {
            conversationManager.isNeedUpdate = false
            setMessagesToAdapter()
        }

        if (mSearchedMsgId != null) conversationScreen?.searchMsgProgressLayout?.visibility = View.VISIBLE
        // viewDidAppear runs 600 ms later on the timer's thread.
        didAppearTimer = Timer()
        didAppearTimer?.schedule(object : TimerTask() {
            override fun run() {
                viewDidAppear()
            }
        }, 600)
        // New or missing conversations skip the connection status and onResumeAsync.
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
        if (conversation?.isFromServer!!) {
            bottomSheet?.visibility = View.GONE
        }

        setBottomSheetAndTagChooserConversation()
        // The strip shows only for an unknown peer with a number or email, outside search mode;
        // with the selection bar built, it shows with a top line unless this is the personal chat.
        if (contactIsExist) {
            hideTvNumberOrEmailTopLine(View.GONE)
        } else {
            if (conversation!!.displayNumber.isNullOrEmpty() && conversation!!.displayEmail.isNullOrEmpty()) {
                hideTvNumberOrEmailTopLine(View.GONE)
            } else {
                if (!isInSearchMode) {
                    if (_extandedBar == null) {
                        hideTvNumberOrEmailTopLine(View.VISIBLE)
                    } else if (_extandedBar != null) {
                        if (conversation == null || !conversation!!.isPersonal) {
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
            // with is inline, so these returns leave onResume itself: a conversation without a
            // jid, or a group, skips the gif and keyboard steps below.
            with(conversation!!) {
                if (conversationJid == null) return
                if (isGroup) return
            }
        }
        if (!isInSearchMode) {
            bottomSheet?.openGifLayout()
            if (gifSearchText != null) bottomSheet?.messageInput?.setText(gifSearchText)
        }

        // A keyboard that was open before the pause is opened again.
        if (bottomSheet != null && bottomSheet!!.keyboardIsOpen) {
            bottomSheet?.messageInput?.isFocusable = true
            showKeyPad(bottomSheet?.messageInput)
        }
        bottomSheet?.isVoiceEnable = !ScreenVideoCall.chatFragmentIsVisible
        conversationScreen?.dateFooterView?.visibility = View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (conversation != null) {
            // Read back in onCreate to restore the conversation.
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

    override fun onSetSearchedContact(contact: Any?) {
        if (chatSearchHolder != null) {
            // Anything other than a Pair clears the searched contact.
            searchedContact = if (contact !is Pair<*, *>) null else contact as Pair<String, String>
        }
    }

    override fun onStop() {
        super.onStop()
        // The draft is saved on every stop, before the gif search text is kept or dropped.
        saveIncompleteAndDraftText(conversation, bottomSheet?.messageInput?.text.toString(), false)
        if (bottomSheet != null && !bottomSheet!!.isVoiceViewVisible && !isInSearchMode) {
            isScreenAwake()
            val textWatcherIsRegistered = bottomSheet?.chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF
            if (textWatcherIsRegistered && bottomSheet != null && bottomSheet!!.isGifLayoutEdited) {
                gifSearchText = bottomSheet?.messageInput?.text.toString()
            } else {
                gifSearchText = null
                bottomSheet?.isSendTyping = false
            }
        }
        bottomSheet?.lastText = ""
        // The tag controller is reset and removed; setBottomSheetAndTagChooserConversation builds
        // a new one on resume.
        conversation?.let { GroupMemberTagChooseViewController.map[it] }?.ressetController()
        conversation?.let { GroupMemberTagChooseViewController.map.remove(it) }
    }

    override fun onToolBarLayoutClick() {
        val instance = ConversationManager
        val context = context
        // A running recording must be discarded before the toolbar action runs.
        if (VoiceManager.isRecording()) {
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

    // Swiping the conversation to the right closes it; a mostly vertical move cancels the swipe.
    fun onTouchSwipeRefreshConversationListFragment(view: View?, event: MotionEvent?): Boolean {
        // A touch claimed by the voice view is consumed; any active voice state lets the list
        // handle the touch.
        val viewHandle =
            VoiceManager.checkViewTouch(CGPoint(event?.x ?: 0f, event?.y ?: 0f), _phoneOrEmailStatus != null && phoneOrEmailStatus.visibility == View.VISIBLE)
        if (viewHandle != null) {
            return true
        }
        if (VoiceManager.state != VoiceManagerState.none) {
            return false
        }
        // A touch down dismisses the keyboard.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            hideOpened(false)
            hideKeyBoardInVideoScreen()
        }
        // Over a video call or in EmptyActivity there is no swipe-to-close.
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
                    // A swipe ends when vertical movement exceeds horizontal or drifts more than
                    // 30 dp, and the screen animates back to x = 0.
                    if (deltaY > deltaX || deltaY > MAX_DELTA_FOR_SCROLL_Y || deltaY < -MAX_DELTA_FOR_SCROLL_Y) {
                        scrollStart = false
                        xStart = conversationScreen?.width!!.toFloat()

                        conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()

                        return false
                    }

                    conversationScreen!!.x = event.rawX - xStart
                } else if (deltaX > DELTA_FOR_SCROLL_START) {
                    xStart = event.rawX
                    yStart = event.rawY
                    scrollStart = true
                }

                // The screen cannot be dragged past its left edge.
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
                    // Releasing short of a quarter of the distance snaps back: with a 1080 px
                    // screen and the swipe started at 100, x below 245 returns and x of 245 or
                    // more slides out and closes.
                    if (conversationScreen!!.x < (conversationScreen!!.width - xStart) / 4) {
                        conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)?.setDuration(200)
                            ?.start()
                    } else {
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
                // The start point is cleared for the next gesture.
                xStart = 0f
                yStart = 0f
            }
        }
        return false
    }

    override fun openNativeFiles() {
        // Multiple selection is allowed on API 18 and above, with any type and non-local files
        // included.
        val intent: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        } else
            intent = Intent(Intent.ACTION_GET_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("*/*")
        intent.addCategory(Intent.CATEGORY_OPENABLE)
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
        Handler(Looper.getMainLooper()).post {
            updateTitleContactNameAndAvatar()
            conversationAdapter?.notifyDataSetChanged()
        }
    }

    fun recordStateChanged(type: MediaRecordAndPlay.MediaState) {
        // When recording stops, the scroll button comes back if the list was scrolled away from
        // the end.
        when (type) {
            MediaRecordAndPlay.MediaState.STOP_RECORDING -> {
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
            // Every not-registered or connecting state marks the title offline on the main thread.
            RegistrationEventTypes.REGISTRATION_NOK, RegistrationEventTypes.ON_CONNECTING, RegistrationEventTypes.CONNECTING, RegistrationEventTypes.CAN_START_REGISTRATION, RegistrationEventTypes.REGISTERING, RegistrationEventTypes.ON_DISCONNECTING -> {
                MainApplication.mainHandler.post {
                    Log.i("ConversationTitleView", "connectionStatusChanged -> REGISTRATION_NOK")
                    conversationTitleView?.connectionStatusChanged(false)
                }
            }
            // Registration marks the title online, sends read receipts and asks for the peer's
            // status.
            RegistrationEventTypes.REGISTRATION_OK -> MainApplication.mainHandler.post {
                Log.i("ConversationView", "connectionStatusChanged -> REGISTRATION_OK")
                conversationTitleView?.connectionStatusChanged(true)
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

    override fun replaceMessage(jid: String?, oldId: String, newId: String) {
        if (jid == null || conversation == null || conversation?.conversationJid == null || conversation?.conversationJid != jid) {
            return
        }
        // The replacement is looked up by newId and put in place of oldId. If no such message is
        // found, nothing changes.
        val msg = presenter?.getMessageById(newId)
        msg?.let {
            MainApplication.mainHandler.post { replaceItem(oldId, it) }
        }
    }

    fun requestOnlineStatus() {
        // Only single chats with a jid request online status; groups return.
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
        // Draft saving waits for viewDidAppear, and the two fixed ids keep no draft.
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
        // Only an armed scroll runs: setScrollMsgID must come first, and the id is reset to -1
        // afterwards, so a second call does nothing.
        if (mScrollMsgID < 0) {
            return
        }
        conversationScreen?.let {
            it.recyclerView.post {
                // Scrolls to the item whose id matches msgId.
                val adapter = conversationAdapter ?: return@post
                // Walks the adapter's item ids on the next frame and scrolls to the first match;
                // no match leaves the list where it is.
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
        // One-shot: the searched id is cleared after the first jump.
        mSearchedMsgId?.let {
            setScrollMsgID(it)
            scrollByMsgId(it)
            mSearchedMsgId = null
        }
    }

    override fun searchByContactClick() {
        conversationScreen?.destroyOldContactFilterListView()

        closeSearchByLayout(false)
        // Contact search shows the filter list; the search-by row stays visible only for groups.
        searchBy = SearchBy.CONTACTS
        conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
        val visible = conversation != null && conversation?.isGroup!!
        conversationScreen?.searchByContactLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun searchByDateClick() {
        searchBy = SearchBy.DATE
        val myCalendar = Calendar.getInstance()
        val dateDialog = DatePickerDialog(context!!, R.style.DatePickerDialogStyle, onDateSetListener, myCalendar.get(Calendar.YEAR),
            myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
        // The positive button uses the dialog itself as listener, which reports the picked date to
        // onDateSetListener.
        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), dateDialog)
        dateDialog.setOnShowListener(datePickerDialogShowListener)
        dateDialog.setOnCancelListener(datePickerDialogCancelListener)
        dateDialog.show()
    }

    override fun seekTo(audioWaveView: AudioWaveView) {
        getRecordService().seekToPos(getRecordService().outPutFileName, MSG_ID, audioWaveView, audioWaveView.progress.toInt())
    }

    override fun sendButtonClick(selectedItems: MutableList<ImageVideoTransferModel>) {
        // Returns only when both the conversation and the selection are empty.
        if(conversation == null && selectedItems.size == 0){
            return
        }
        sendSingleMessage(selectedItems)
    }

    override fun sendEditedMessage() {
        sendEditedMessage(bottomSheet?.editedMessage!!, bottomSheet?.messageInput?.text.toString())
    }

    fun sendLocation(latitude: Double, longitude: Double) {
        var message: ZangiMessage? = null
        if (presenter != null) {
            // Coordinates are joined with an asterisk: 40.1 and 44.5 become "40.1*44.5". The reply
            // comes from ConversationManager and is cleared after.
            val numbers = latitude.toString() + "*" + longitude.toString()
            message = presenter!!.sendLocation(numbers, conversation!!.isGroup, "", ConversationManager.mReplyMessage)
        }
        ConversationManager.mReplyMessage = null
        conversationAdapter?.addItem(message)
    }

    fun sendMessageFromChatScreen(action: Int, message: ZangiMessage?, filePath: String, duration: Int, msgId: String, key: String, latitude: Double, longitude: Double) {
        // Action codes match the companion constants: -1 GSM, 0 text, 1 file, 2 audio, 3 sticker,
        // 4 location; other values do nothing.
        if (action == -1) {
            sendSMStoGSM(ZangiEngineUtils.getNumberFromJid(message!!.to), message.msg!!, message.msgId!!)
        } else if (action == 0) {
            // Text over 15000 characters is refused with a toast; in edit mode the edited message
            // is sent instead of a new one.
            if (bottomSheet?.messageInput?.length() ?: 0 > 15000) {
                Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            } else {
                if (bottomSheet?.isEditMode == true && bottomSheet?.editedMessage != null) {
                    sendEditedMessage(bottomSheet?.editedMessage!!, bottomSheet?.messageInput?.text.toString())
                } else {
                    sendTypedMessage()
                }
            }
        } else if (action == 1) {
            sendFile(message)
        } else if (action == 2) {
            sendAudioMessage(filePath, duration, msgId)
        } else if (action == 3) {
            sendSticker(key)
        } else if (action == 4) {
            sendLocation(latitude, longitude)
        }
    }

    override fun sendMessageSeen() {
        if (conversation?.conversationJid != null) {
            // Marks the conversation's messages as seen through the presenter.
            presenter?.sendMessagesSeen(conversation!!.conversationJid!!)
        }
    }

    override fun sendStickerMessage(name: String) {
        sendMessageFromChatScreen(3, null, "", 0, "", name, 0.0, 0.0)
    }

    override fun sendTextMessage() {
        sendTypedMessage()
    }

    override fun sendVoice(voiceParamtrs: VoiceTransferModelParametrs) {
        val model = VoiceTransferModel()
        model.voiceParametrs = voiceParamtrs
        // Reads conversation with !!, and the reply id through the screen registered in
        // ConversationManager.
        model.conversationId = conversation!!.getConversationId()
        model.replyId = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.mReplyMessage?.msgId
        model.createMessageToDBAndSendFile()
    }

    fun setCount(i: Int) {
        // A count above 0 shows the selection bar in place of the title with the gray status bar;
        // 0 restores the title, the search view and the normal status bar.
        _count = i
        run {
            if (appBar == null) return
            if (_count > 0) {
                searchView?.visibility = View.GONE

                getExtandedBar().show()
                // For an unknown peer the strip stays hidden while the search layout shows and
                // otherwise shows with a top line.
                if (!contactIsExist) {
                    if (conversationScreen?.searchLayout?.visibility == View.VISIBLE) {
                        hideTvNumberOrEmailTopLine(View.GONE)
                    } else
                        hideTvNumberOrEmailTopLine(View.VISIBLE, true)
                }

                // Same test as isOwner in initActionMenuFragment: one selected message in a
                // private chat or in a group the user owns.
                isShowReplyButton(count == 1 && conversation?.zangiGroup == null || (count == 1 && conversation?.zangiGroup?.actualMembers?.contains(ChatMember(username, MemberRole.OWNER)) == true))
                if (conversationTitleView?.visibility == View.VISIBLE) {
                    val animation = AnimationUtils.loadAnimation(context
                            ?: MainApplication.mainContext, R.anim.alpha_swipe)
                    getExtandedBar().startAnimation(animation)
                }
                // API 21 and below hide the title through hide(); later versions set it GONE.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    conversationTitleView?.hide()
                } else {
                    conversationTitleView?.visibility = View.GONE
                }
                setStatusBarColor(R.color.status_bar_gray_color)
            } else {
                if (!contactIsExist && !isInSearchMode && conversation?.isPersonal != true)
                    hideTvNumberOrEmailTopLine(View.VISIBLE)
                getExtandedBar().hide()
                conversationTitleView?.visibility = View.VISIBLE
                if (searchView != null && searchView?.visibility == View.GONE && isInSearchMode)
                    searchView?.visibility = View.VISIBLE
                setStatusBarColor(R.color.status_bar_color)
            }
            getExtandedBar().setCount(_count.toString())
        }
    }

    override fun setInvisiblyConversationViewMenu(visibleType: Boolean) {
        inVisibleMenuFromImageBrowser = visibleType
    }

    override fun setOnlineStatus(status: ConversationTitleView.OnlineStatusEnum?, lastSeen: Any?) {
        // A null status or null last-seen value changes nothing.
        if (status == null || lastSeen == null) {
            return
        }
        conversationTitleView?.setOnlineStatus(status, lastSeen)
    }

    fun setScrollMsgID(mScrollMsgID: Long) {
        this.mScrollMsgID = mScrollMsgID
    }

    override fun setTitle(title: String?) {
        // An empty title, or no context, hides the title text; RTL mode is refreshed only when a
        // title is set.
        if (title == null || title.length == 0 || context == null) {
            conversationTitleView?.titleView?.visibility = View.GONE
            return
        }

        if (conversationTitleView != null) {
            conversationTitleView?.conversationTitle = title
            conversationTitleView?.titleView?.visibility = View.VISIBLE
        }
        isRtl = OrientationManager.isRtl()
    }

    fun showContactList() {
        // Group-call conversations open the list in group-call mode; the fragment replaces the
        // background container only when that container exists.
        synchronized(this) {
            contactsListFragment = ScreenTabContacts()
            contactsListFragment!!.registerItemClicksCallBack(mClickCallBacksObj)
            contactsListFragment!!.setListener(this)
            if (conversation!!.isGroupCall) {
                contactsListFragment!!.setForWhichScreen(ScreenTabContacts.ForWhichScreen.GROUP_CALL, null)
            } else {
                contactsListFragment!!.setForWhichScreen(ScreenTabContacts.ForWhichScreen.CONTACTS_TAB_With_BUTTONS, null)
            }

            if (conversationScreen?.findViewById<LinearLayout>(R.id.conversation_background) != null) {
                activity?.let {
                    it.supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.conversation_background, contactsListFragment!!, BaseScreen.SCREEN_TYPE.TAB_CONTACTS.toString())
                            .commit()
                }
            }
        }
    }

    override fun showGifLayout() {
        conversationScreen?.showGifLayout()
    }

    override fun showKeyPadFromBottomSheet(layout: View?) {
        showKeyPad(layout)
    }

    fun showLockView() {
        // Turns off clipping so the lock animation can draw outside the bottom sheet; hideLockView
        // restores it.
        bottomSheet?.clipChildren = false
        lottieAnimationView?.visibility = View.VISIBLE
        UIUtils.translateYAnimation(lottieAnimationView, 100F, 0F, 100L).start()
    }

    fun showToolbarSearchView(searchView: View) {
        // Removing before adding keeps the view on top and prevents adding it twice.
        this.searchView = searchView
        toolBarRLayout!!.removeView(searchView)
        searchView.visibility = View.VISIBLE
        toolBarRLayout!!.addView(searchView)
    }

    fun showVisualizerView() {
        // Turns off voice recording until hideRecorderVisualizerView and slides the visualizer
        // into place over 100 ms.
        ConversationManager.voiceRecordingEnabled = false
        conversationScreen?.visualizerBackground
                ?.animate()
                ?.setDuration(100)
                ?.translationY(0.0f)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        conversationScreen?.visualizerBackground?.visibility = View.VISIBLE
                    }
                })?.start()
    }

    override fun showWaitingNetwork(networkExists: Boolean?) {
        if (networkExists == null) return
        Log.i("ConversationTitleView", "connectionStatusChanged -> from " + "on show waiting for network function")
        // The flag is inverted: true for networkExists marks the title as not connected.
        conversationTitleView?.connectionStatusChanged(!networkExists)
    }

    override fun singleStickerDownloaded(isLike: Boolean, zangiMessage: ZangiMessage) {
        // Only liked stickers refresh their row.
        if (isLike) {
            Handler(Looper.getMainLooper()).post {
                updateItem(zangiMessage)
            }
        }
    }

    override fun startRecording() {
        conversationAdapter?.updatePlayItems()
    }

    override fun stopRecording(path: String?, duration: Long) {
        conversationAdapter?.updatePlayItems()
        if (!TextUtils.isEmpty(path)) {
            // An empty path sends nothing; the current millis become the message id.
            sendMessageFromChatScreen(2, null, path!!, duration.toInt(), "" + System.currentTimeMillis(), "", 0.0, 0.0)
        }
    }

    override fun tarnsferIdCreated(conversationId: String, message: ZangiMessage) {
        // The result of the comparison is not used.
        conversation?.conversationJid.equals(conversationId)
    }

    override fun updateConversationWithMessage(message: ZangiMessage?, conversationJid: String?) {
        // Image children of a grouped message post UPDATE_CHILDE_MESSAGE and refresh their parent
        // row; other messages are reloaded by id, which for a null message looks up a null id.
        if (conversation?.conversationJid == conversationJid) {
            Handler(Looper.getMainLooper()).post {
                val item: ZangiMessage?
                if (message != null
                        && message.parentId > 0L
                        && message.messageType == MessageType.image && !message.isGif()) {
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_CHILDE_MESSAGE, message)
                    item = Engine.getInstance().storageService.getMessageByDbID(message.parentId)
                } else {
                    item = Engine.getInstance().storageService.getMessageById(message?.msgId)
                }
                updateItem(item)
            }
        }
    }

    fun updateItem(message: ZangiMessage?) {
        // An incoming message with an email fills in the single chat's missing display email and
        // saves it.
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

    fun updateOrAddMessageInfo(message: ZangiMessage) {
        // Reparses emoji, resets widths to -1 so they are measured again, creates or updates the
        // stored info, then records any link in the message.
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

    /** The bottom sheet and the member tag chooser follow the shown conversation: on resume and on a switch in place. */
    private fun setBottomSheetAndTagChooserConversation() {
        // Every existing controller is reset before the map is cleared, and a fresh one is stored
        // for this conversation; only groups with an input get it configured.
        if (bottomSheet?.conversation != conversation) {
            bottomSheet?.conversation = conversation
        }

        // Resets every tag controller before clearing the map, so only one controller, keyed by
        // the current conversation, remains.
        val iterator = GroupMemberTagChooseViewController.map.keys.iterator()
        while (iterator.hasNext()) {
            val conv = iterator.next()
            val holder = GroupMemberTagChooseViewController.map[conv]
            holder?.ressetController()
        }
        GroupMemberTagChooseViewController.map.clear()
        GroupMemberTagChooseViewController.map[conversation!!] = GroupMemberTagChooseViewController(R.color.color_group_tag_view_bg_color, R.color.color_white, R.color.color_black)
        GroupMemberTagChooseViewController.map[conversation!!]?.ressetController()
        if (conversation?.isGroup == true && bottomSheet?.messageInput != null) {
            GroupMemberTagChooseViewController.map[conversation!!]?.configureGroupMemberTagChooseViewController(conversationScreen?.conversationBackgroundLayout!!, conversation!!, bottomSheet?.messageInput!!, conversationScreen!!)
        }
    }

    fun updateUIWithConversation(newConversation: Conversation?, animated: Boolean) {
        // A different jid restarts an active voice manager with view animations off and re-adds
        // its view.
        if (newConversation?.conversationJid != conversation?.conversationJid) {
            val voiceManager = VoiceManager
            val animations = VoiceAnimations

            voiceManager.apply {
                if (state != VoiceManagerState.none) {
                    animations.canAnimateViews = false
                    stopManager()
                    animations.canAnimateViews = true
                    conversationScreen?.addView(getVoiceView())
                    startManager(this@ConversationView)
                }
            }
        }

        // The draft is saved before changeConversation, so it lands on the chat being left.
        saveIncompleteAndDraftText()
        changeConversation(newConversation)
        setBottomSheetAndTagChooserConversation()
        checkHasEditOrNo(newConversation)
        // Reads newConversation with !!, so a null argument throws after the switch.
        getIncompleteTextIfInNotGifState(newConversation!!)
        checkHasReplyOrNo(newConversation)
        checkUserBackground()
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
        if (conversation?.isGroup == true) {
            newConversation?.let {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.GROUP, it.getConversationMembersString(getString(R.string.members_lowercase_text), getString(R.string.group_delete_title)) ?: "")
            }
        } else if (conversation?.isSystemMessage == true) {
            conversationTitleView?.setOnlineStatus(OnlineStatusEnum.SYSTEM_MESSAGE, "")
        } else {
            conversationTitleView?.setOnlineStatus(OnlineStatusEnum.TAB_FOR_INFO, "")
        }
        if (ScreenVideoCall.chatFragmentIsVisible) {
            getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (getActivity()?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        // Single chats without a contact get the add-contact item once posted work finds the timer
        // still set.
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

        // Existing conversations start raise-to-ear sensors and run onResumeAsync on the thread
        // pool.
        if (newConversation != null && !newConversation.isNew) {
            run {
                createSensor()
                if (chatSensor != null) {
                    chatSensor?.startRaiseToEarSensors(chatSensorListener!!, this)
                }
            }

            AsyncTask.THREAD_POOL_EXECUTOR.execute { onResumeAsync() }
        }
        setMessagesToAdapter()
        // Without a group or members the kick layout hides; otherwise only owners keep the input.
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
        // The new chat starts with no recording state and scrolled to the end.
        recordState = ChatSensor.RECORD_STATE.NONE
        scrollDown()
    }

    fun viewDidAppear() {
        // Runs on the timer's thread, so every UI step is posted to the main thread; a timer set
        // to null by onPause cancels the add-contact item.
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
        Handler(Looper.getMainLooper()).post {
            // Sensors start only while in front, and not during a call that started as video.
            if (!isInFront) return@post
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

            if (chatSensor?.presenterListener == null) {
                if (chatSensor != null) {
                    chatSensor?.startRaiseToEarSensors(chatSensorListener!!, this)
                }
            }
        }

        // Sound assets and gallery items are prepared off the main thread.
        Engine.getInstance().soundService.initOpenPanelSound(R.raw.open_panel)
        Engine.getInstance().soundService.initChatButtonsSound(R.raw.chat_buttons)
        Engine.getInstance().soundService.initClosePanelSound(R.raw.close_panel)
        ZangiGalleryServiceImpl.getInstance().loadItems()

        // Draft, edit and reply restore run here on the main thread; a forced reply removal wins
        // over restoring a saved reply, and isViewAppeard is set only afterwards.
        Handler(Looper.getMainLooper()).post {
            bottomSheet?.configureFantasticGroup()
            checkHasEditOrNo(conversation)
            getIncompleteTextIfInNotGifState(conversation!!)
            if (isForceDeleteReplyView) {
                bottomSheet?.replyCancelButtonClick()
                isForceDeleteReplyView = false
            } else {
                checkHasReplyOrNo(conversation)
            }
            initAdapterScrollListener()
            isViewAppeard = true
            scrollToMsgId()
        }

        // Non-optimized chats, except the personal chat, fetch the peer profile to decide the
        // strip.
        if (!isOptimizedConversation) {
            if (conversation == null || !conversation!!.isPersonal) {
                ZangiProfileServiceImpl.GetUserProfileFromServerAsync(conversation?.e164number, HideContactListCallback()).executeOnExecutor(MainApplication.getMainExecutor())
            }
        }

        // Groups with a last message the user was not kicked from refresh their group info.
        if ((conversation == null || !conversation!!.isKicked) && conversation?.lastMessage != null && conversation != null && conversation!!.isGroup) {
            ZangiEngine.getInstance().messagingService.updateGroupInfo(conversation?.conversationJid)
        }

        if (Constants.IS_STICKER_MARKET_ENABLED) {
            getStickerService().loadFeaturedStickers()
        }
    }

    private fun sendEditedMessage(oldMessage: ZangiMessage, convText: String?) {
        var existMessage = oldMessage
        var text = convText?.trim()


        // The input is cleared first, so an unchanged text still leaves the edit state.
        bottomSheet?.setText("")
        bottomSheet?.changeSendButtonVisability(false)
        bottomSheet?.setEditedMessage(null)

        if (text == existMessage.msg) {
            conversationAdapter?.finishEdit()
            return
        } else {
            // The edited text replaces the message, its layout info is reset and link preview
            // fields are cleared so they are rebuilt.
            existMessage.msg = text ?: ""
            existMessage.isEdited = true

            var existZangiMessageInfo = existMessage.zangiMessageInfo

            existZangiMessageInfo?.let { zangiMessageInfo ->
                zangiMessageInfo.setWidth(-1.0f)
                zangiMessageInfo.setlWidth(-1.0f)
                zangiMessageInfo.setHasSmile(-1)
                zangiMessageInfo.setHasLink(0)
            }
            BaseScreen.getStorageService().updateMessageInfo(existZangiMessageInfo)

            existMessage.imageUrl = null
            existMessage.extra = ""
            existMessage.title = ""
            existMessage.description = ""
            existMessage.cannonicalUrl = null


            conversationAdapter?.conversationAdapterHelper?.mSmileysMap?.remove(existMessage.msgId)

            BaseScreen.getStorageService().deleteMessageLink(existMessage.msgId)


            conversationAdapter?.updateItem(existMessage)

            BaseScreen.getStorageService().updateMessage(existMessage)

            // Edit packet that refers to the original message through rel
            val newMessage = ZangiMessage()
            // A separate edit message carries the new text and points to the original through rel,
            // with a fresh "msgId" + millis id and the original time.
            newMessage.to = conversation!!.conversationJid
            newMessage.chat = conversation!!.conversationJid
            newMessage.from = username
            newMessage.isIncoming = false
            newMessage.isGroup = conversation!!.isGroup

            newMessage.msg = text ?: ""
            newMessage.messageType = MessageType.edit
            newMessage.msgInfo = ""
            newMessage.rel = existMessage.msgId
            newMessage.msgId = "msgId" + System.currentTimeMillis()
            newMessage.time = existMessage.time
            newMessage.convId = existMessage.convId
            newMessage.isPersonal = conversation!!.conversationJid == username
            newMessage.imageUrl = null

            recalculateWidthMessage(existMessage)

            getMessagingService().storeOutgoingMessage(newMessage, CryptType.NEED_TO_ENCRYPT)

            // The personal chat with oneself stores the edit but sends no packet.
            if (!newMessage.isPersonal) {
                getMessagingService().sendMessagePacket(newMessage, newMessage.to)
            }

            conversationAdapter?.finishEdit()

            val lastMessage = BaseScreen.getStorageService().getLastMessage(conversation!!.conversationJid)

            // When the edited message is the conversation's last one, the conversation's last
            // message and list are refreshed.
            if (lastMessage != null && lastMessage.id == existMessage.id) {
                Engine.getInstance().storageService.setConversationLastMessage(conversation, existMessage, null)
                updateConversationWithMessage(existMessage, existMessage.chat)
                val intent = Intent()
                intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversation!!.conversationJid)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
            }
        }
    }

    override fun getCurrentThumbView(messageId: Long, animateId: Long): AnimatorView? {
        val layoutManager = conversationScreen?.recyclerView?.layoutManager
        if (layoutManager != null) {
            // A missing adapter falls back to position 0; only image or video rows return a
            // thumbnail view.
            val listMessageItemView = layoutManager.findViewByPosition(conversationAdapter?.getPositionById(messageId) ?: 0)
            if (listMessageItemView is ConversationItemView) {
                if (listMessageItemView.imageVideoItem != null) {
                    return listMessageItemView.imageVideoItem!!.getCurrentAnimationView(animateId)
                }
            }
        }
        return null
    }

    private fun contactItemClickFunctional(number: String?, email: String?) {
        // A known contact offers all its numbers, otherwise the raw number; one number switches at
        // once, several open a chooser.
        val objContact = ContactsManager.getContactByNumber(number)
        val numbers = ArrayList<String?>()
        if (objContact != null) {
            val contactNumberList = objContact.contactNumbers
            for (contactNumber in contactNumberList) {
                numbers.add(contactNumber.number!!)
            }
        } else {
            numbers.add(number)
        }
        if (numbers.isEmpty()) return

        if (numbers.size == 1) {
            val isPassed = updateConversationWithNumber(numbers.get(0), email, objContact)
            if (isPassed) {
                hideContactList()
            } else {
                // A rejected number shows an invalid-number toast.
                showCustomToast(activity, R.string.invalid_number)
            }
        } else {
            val adapter = AledtDialogAdapter(activity, objContact, if (conversation?.isNew == true) AledtDialogAdapter.LOAD_TYPE.ALL else AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS)
            val builder = AlertDialogUtils.getAlertDialog(activity)
            builder.setTitle(R.string.choose_number)
            builder.setAdapter(adapter) { _, which ->
                val isPassed = updateConversationWithNumber(numbers.get(which), email, objContact)
                if (isPassed) {
                    hideContactList()
                    requestOnlineStatus()
                }
            }
            val alertDialog = builder.create()
            alertDialog.setCanceledOnTouchOutside(true)
            alertDialog.show()
            alertDialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), FrameLayout.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alertDialog)
        }
    }

    private fun saveIncompleteAndDraftText(conversation: Conversation?, s: CharSequence?, changeUi: Boolean) {
        // Before viewDidAppear, for the fixed ids and in GIF mode without changeUi, nothing is
        // saved.
        if (!isViewAppeard || conversation?.conversationJid == "12345678905" || conversation?.conversationJid == "+12345678905") {
            return
        }
        if (bottomSheet?.chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.GIF && changeUi == false) {
            return
        }
        // Reply and edit ids are stored on the shown conversation so they can be restored later;
        // the text goes to the passed conversation.
        this.conversation?.replyMessageId = bottomSheet?.mReplyMessage?.id
        this.conversation?.editMessageId = bottomSheet?.editedMessage?.id
        DraftTextManager.saveIncompleteAndDraftText(s, conversation, presenter)
        updateConversationWithMessage(null, conversation?.conversationJid)

    }

    interface blockNumberCallback {
        fun callback(isBlock: Boolean)
    }

    override fun stopButtonClick() { }

    /**
     * Holds the fragment weakly; the background step recalculates message info only while it is
     * added.
     */
    private class RecalculateMessageWidthTask(ref: ConversationView) : AsyncTask<ZangiMessage?, Void, ZangiMessage?>() {
        private val conversationViewReference: WeakReference<ConversationView?>

        init {
            this.conversationViewReference = WeakReference(ref)
        }

        override fun doInBackground(vararg params: ZangiMessage?): ZangiMessage? {
            val message = params[0]
            val conversationView = conversationViewReference.get()
            if (conversationView != null && conversationView.isAdded && message != null) {
                conversationView.conversationAdapter?.dynamicWidthMap?.remove(message.msgId)
                conversationView.updateOrAddMessageInfo(message)
                return message
            }
            return null
        }

        override fun onPostExecute(message: ZangiMessage?) {
            val service = BaseScreen.getRecordService()
            // A deleted message that is playing stops; the row is then refreshed on the main
            // thread.
            if (service.currentVoiceId == message?.msgId) {
                if (BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
                    BaseScreen.getRecordService().stopMedia()
                }
            }
            conversationViewReference.get()?.conversationAdapter?.updateItem(message)
        }
    }

    fun changesendImageVoiceItemBAckgroundAndImage(valueImage: Boolean, valueBackground: Boolean) { }

    private fun hideKeyBoardInConversationViewClick() { }

    override fun notZangiUser(message: ZangiMessage?) { }

    override fun setSwipingEnabled(swip: Boolean) { }
}


/**
 * Starts the conference call with call screen state 4 once permission succeeds, the same steps
 * startConferenceCall takes when permission is already granted.
 */
private class StartConferenceCallHasPermission constructor(private val group: ZangiGroup) : ZangiPermissionUtils.OnActivityResultPermissionListener {

    override fun onSuccesPermission() {
        ConferenceManager.startCall(group, true)
        Engine.getInstance().screenService.arguments.putInt(Constants.CALL_SCREEN_STATE, 4)
    }
}
