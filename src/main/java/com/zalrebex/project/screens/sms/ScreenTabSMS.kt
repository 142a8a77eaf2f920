/*
 * Shows the conversation list of the SMS tab through a ChatSearchAdapter that both lists
 * conversations and filters them by the query typed into the toolbar's SearchView. onCreateView
 * builds the adapter, the RecyclerView and the row click handlers, loads conversations from the
 * storage service, creates the contact-update receiver and subscribes to NotificationCenter events
 * that refresh one row or the whole list. While a conversation is open those events only set
 * isNeedReloadList, and onResume reloads the list once it is closed. Long-press selection keeps
 * conversation jids in selectedItems and drives an ExtendedBar whose numeric button ids trigger
 * mute, pin, delete or popup-menu actions. Filter results return through onSearchFinished, which
 * switches the empty-state layout and the clear-history menu item.
 */
package com.zalrebex.project.screens.sms

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.TypingManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.asyncThreadNormal
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.interfaces.BaseClickListeners
import com.zalrebex.project.interfaces.SelectedListListener
import com.zalrebex.project.interfaces.SetVisibilityListener
import com.zalrebex.project.interfaces.TabSmsMenuListener
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.WhiteListRequestCallBack
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.screens.viewholders.ChatHeaderView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.EsyLoader
import com.google.android.material.appbar.AppBarLayout

import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import com.zalrebex.project.screens.settings.more.settings.ChatSettingsFragment

/**
 * The simple class name serves both as the screen id registered in init and as the log tag.
 */
private val TAG = ScreenTabSMS::class.java.simpleName

/**
 * Acts as the adapter's selection listener and search delegate and as the ExtendedBar's delegate,
 * so selection, search results and bar button presses all come back into this one fragment.
 */
class ScreenTabSMS : BaseScreen(), TabSmsMenuListener, ChatSearchAdapter.ChatSearchAdapterDelegate, ExtendedBar.ExtendedBarDelegate, SelectedListListener {
    /**
     * Receives the ExtendedBar built in onItemLongClicked so the host can show it in place of the
     * normal toolbar.
     */
    var delegate: ScreenTabSMSDelegate? = null
    private var toolbar: Toolbar? = null
    private var noMessagesLayout: LinearLayout? = null
    private var noMessagesText: TextView? = null
    private var noMessagesTitle: TextView? = null
    /**
     * Sum of every dy the RecyclerView scroll listener has reported since onCreateView; scrolling
     * down 300 px and back up 300 px returns it to 0. updateSingleItem compares it with one row
     * height to decide whether to jump back to the top.
     */
    private var overallYScroll: Float = 0.toFloat()
    private var screenTabSmsRootLayout: RelativeLayout? = null
    /**
     * Built in onCreateView only when still null, so a listener assigned before the view is
     * created is kept.
     */
    var mItemBaseClickListeners: BaseClickListeners? = null
    private var extendedBar: ExtendedBar? = null
    var myDataset: List<Any>? = null
    private var activityL: SetVisibilityListener? = null
    /**
     * Rebuilt as a new LinkedHashMap on every addOrRemove call; keys are ScreenTabSMSToolBarTags
     * values and values are drawable ids, kept in insertion order. onItemLongClicked adds two more
     * entries and hands the map to a new ExtendedBar.
     */
    private var map: LinkedHashMap<Int, Int>? = null
    private var forWhichScreen: ForWhichScreen = ForWhichScreen.SMS_TAB
    private var additionalObjForScreen: Any? = null
    /**
     * Orientation at construction time, or portrait when no context is attached yet; updateItems
     * compares the current orientation against it.
     */
    private var screenOrientation: Int = getContext()?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    /**
     * Created in initBroadcastReceivers and registered in addObservers; the setter can replace it,
     * and registration uses whatever value the field holds at that moment.
     */
    private var contactListUpdateUIReceiver: BroadcastReceiver? = null
    private var searchItem: MenuItem?= null
    /**
     * Query last passed to getHistoryListBySearchKey; any non-empty value marks the list as
     * filtered, which stops single-row updates and the clear-history checks in onSearchFinished.
     */
    private var searchText: String?= ""
    /**
     * Last text seen by the query listener, compared with each new callback so a repeated
     * identical text does not run the filter again.
     */
    private var searchStr = ""
    /**
     * Latest snapshot of all stored conversations; setVisibleNoResultText uses its emptiness to
     * tell "no conversations at all" from "no search hits".
     */
    private var conversations: List<Conversation> = ArrayList()
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: ChatSearchAdapter? = null
    /**
     * The clear-history item, reassigned every time the options menu is built or prepared.
     */
    private var mMenuItem: MenuItem? = null
    /**
     * Set by canUpdateConversationList when an event arrives while a conversation is open;
     * updateConversationAllListIfNeeded reloads once and clears it.
     */
    private var isNeedReloadList = false
    /**
     * Set by a row click so the next onPrepareOptionsMenu skips rebuilding the menu once and then
     * resets it.
     */
    private var notPrepareOptionsMenu = false
    /**
     * Last enabled state given to the clear-history item, reapplied when onCreateOptionsMenu
     * inflates a fresh menu.
     */
    private var mIsClearHistoryButtonEnabled = false

    /**
     * Jids of the conversations selected by long press, in selection order; each bar action ends
     * by clearing it.
     */
    override val selectedItems: MutableList<String> = ArrayList()

    /**
     * Resolves the adapter item at position and opens what it stands for: a conversation row opens
     * directly, a contact row starts a new conversation, and a message row from search looks up
     * the conversation of its chat and opens it at that message id.
     */
    internal fun onItemClickFunctional(position: Int, displayName: CharSequence?) {
        notPrepareOptionsMenu = true
        val item = mAdapter!!.getItem(position)
        // A null item passes this check, then item?.type is null and falls to the empty else
        // branch, so nothing opens.
        if (item !is ObjectType?) return
        when (item?.type) {
            ObjTypesEnum.CHAT_CONTACTS -> {
                ConversationManager.openConversation(item as Conversation, activity, R.id.drawer_layout, null, false, false)
            }
            ObjTypesEnum.ZANGI_CONTACT -> {
                startConversation(item as Contact)
            }
            ObjTypesEnum.ZANGI_MESSAGE -> {
                val message = item as ZangiMessage
                val conversation = BaseScreen.getStorageService().getConversationItemByChat(message.chat)
                // The found conversation is marked complete before it is opened; when no
                // conversation matches the message's chat nothing opens.
                conversation?.isComplete = true
                if (conversation != null) {
                    ConversationManager.openConversation(conversation, activity, R.id.drawer_layout, message.id, false, false)
                }
            }
            else -> {

            }
        }
    }

    /**
     * Only conversation rows react. The delete dialog is titled with the group name ("Group" when
     * the group object is missing) or, for a personal chat, with the contact found by turning
     * displayNumber into E.164 with the current zip code, falling back to the contact's display
     * number and then to the conversation's own number.
     */
    fun onIthemLongClickFunctional(pos: Int) {
        val item = mAdapter!!.getItem(pos)
        if (item !is ObjectType?) return
        var title: String? = "";
        when (item?.type) {
            ObjTypesEnum.CHAT_CONTACTS -> {
                val conversation = item as Conversation
                if (conversation.isGroup) {
                    val zangiGroup = conversation.zangiGroup
                    title = if (zangiGroup != null) zangiGroup.filedName else "Group"
                } else {
                    val contact = ZangiEngine.getInstance().getStorageService().getContactNumber(ZangiEngineUtils.getE164(conversation.displayNumber, ZangiEngineUtils.getZipCode(), false))?.firstContact
                    title = if (contact != null) (contact.getName() ?: contact.displayNumber) else conversation.displayNumber
                }
                val dialog = AlertDialogUtils.getAlertDialog(activity)
                dialog.setTitle(title)
                dialog.setMessage(R.string.delete_conversation)
                // On confirm the conversation is deleted, message badges are recounted and an open
                // search view is collapsed.
                dialog.setPositiveButton(activity!!.getString(R.string.delete).uppercase(), { dialog, which ->
                    BaseScreen.getStorageService().deleteConversation(conversation)
                    BadgeManager.calculateMessageBadges()
                    if (isSearchViewExpanded()) collapseSearchView()
                })
                dialog.setNegativeButton(activity!!.getString(R.string.cancel).uppercase(), null)
                val alertDialog = dialog.create()
                alertDialog?.show()
                // The width comes from AlertDialogUtils.getAlertSize and the height wraps content;
                // it is applied to the window after show.
                alertDialog?.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            else -> {}
        }
    }

    override fun contains(_key: String): Boolean {
        return selectedItems.contains(_key)
    }

    /**
     * Toggles the jid and returns true when it was added. The first selection switches the
     * activity to its selection menu and removing the last one restores the toolbar; activityL
     * must be set, meaning the activity implements SetVisibilityListener. The icon map is then
     * rebuilt from the whole selection.
     */
    override fun addOrRemove(_jid: String): Boolean {
        map = LinkedHashMap()
        var isAdded = false;
        if (contains(_jid)) {
            // On removal the unmute key starts with the mute icon; later steps may add further
            // keys.
            map!![ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.value] = R.drawable.ic_action_mute
            selectedItems.remove(_jid)
            isAdded = false
        } else {
            selectedItems.add(_jid)
            if (selectedItems.size == 1) {
                activityL!!.setVisibilityMenu()
            }
            isAdded = true
        }
        if (isAnySelectedItems()) {
            if (extendedBar != null) {
                if (extendedBar!!.countOfSelectionTextView != null) {
                    // The count shown on the bar follows every toggle, for example 3 after a third
                    // row is selected.
                    extendedBar!!.countOfSelectionTextView!!.text = selectedItems.size.toString()
                }
            }
        } else {
            activityL!!.setVisibilityToolbar()
        }
        // A single selected personal conversation hides both mute buttons. Index 0 needs the
        // selected jid to match a conversation in the adapter items.
        if (selectedItems.size == 1 && getSelectedConversationsList()[0].isPersonal) {
            if (extendedBar != null) {
                extendedBar!!.isShowInfoOrCopyOrReplyButton(false, ScreenTabSMSToolBarTags.MUTE_MESSAGE_BUTTON.value)
                extendedBar!!.isShowInfoOrCopyOrReplyButton(false, ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.value)
            }
        } else {
            // If any selected conversation is muted the mute key gets the unmute icon, otherwise
            // the unmute key gets the mute icon; for example two selected rows with one muted show
            // unmute.
            if (isAnyMutedInSelectedItems()) {
                map!![ScreenTabSMSToolBarTags.MUTE_MESSAGE_BUTTON.value] = R.drawable.ic_action_unmute
            } else {
                map!![ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.value] = R.drawable.ic_action_mute
            }
            if (extendedBar != null) {
                extendedBar!!.isShowInfoOrCopyOrReplyButton(true, ScreenTabSMSToolBarTags.MUTE_MESSAGE_BUTTON.value)
                extendedBar!!.isShowInfoOrCopyOrReplyButton(true, ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.value)
            }
        }

        // Same rule for pinning: any pinned conversation in the selection maps the pin key to the
        // unpin icon.
        if (isAnyPinnedInSelectedItems()) {
            map!![ScreenTabSMSToolBarTags.PIN_MESSAGE_BUTTON.value] = R.drawable.ic_action_unpin
        } else {
            map!![ScreenTabSMSToolBarTags.UNPIN_MESSAGE_BUTTON.value] = R.drawable.ic_action_pin
        }

        return isAdded
    }

    init {
        // Registers this screen's id and type with BaseScreen as soon as the instance is
        // constructed.
        setScreenId(TAG)
        setScreenType(BaseScreen.SCREEN_TYPE.TAB_SMS_T)
    }

    /**
     * The first branch shows either "no results" or the list. While a non-empty query is active it
     * stops there; with no query the clear-history item is updated instead, treating a list
     * holding only a ChatHeaderView as empty.
     */
    override fun onSearchFinished(searchItems: List<Any>) {
        if (mAdapter == null) return
        if (searchItems.isEmpty()) {
            setVisibleNoResultText()
        } else if (isAdded) {
            setVisibleAdapter()
        }
        if (searchText != null && searchText!!.isNotEmpty()) return
        menuItemEnability(mMenuItem, !searchItems.isEmpty())
        if (searchItems.isEmpty() || (searchItems.size == 1 && searchItems[0] is ChatHeaderView)) {
            setVisibleNoNoMessagesYetText()
            // mMenuItem must already exist, so the options menu has to be created before an
            // unfiltered result arrives.
            mMenuItem!!.isVisible = false
        } else {
            setVisibleAdapter()
            mMenuItem!!.isVisible = true
        }
    }

    /**
     * Returns this so it can be chained; forWhichScreen only matters to the search filter, where
     * FORWARD_SCREEN turns on removeLeftGroups.
     */
    fun setForWhichScreen(_forScreen: ForWhichScreen, additionalObjForScreen: Any?): ScreenTabSMS {
        this.forWhichScreen = _forScreen
        this.additionalObjForScreen = additionalObjForScreen
        return this
    }

    /**
     * Stores the state as well, so an onCreateOptionsMenu that runs later applies it; a null item
     * only updates the stored flag.
     */
    private fun menuItemEnability(item: MenuItem?, isAppear: Boolean) {
        mIsClearHistoryButtonEnabled = isAppear
        item?.isEnabled = isAppear
    }

    /**
     * Writes the pinned flag of every conversation to storage, then re-sorts the adapter so pinned
     * rows move, and redraws it.
     */
    override fun itemsToPin(convJID: MutableList<Conversation>, isPinned: Boolean) {
        for (i in convJID.indices) {
            BaseScreen.getStorageService().updateConversationPinned(convJID[i], isPinned)
        }
        mAdapter!!.sortList()
        notifyDataChange()
    }

    override fun showMuteDialog(convList: MutableList<Conversation>) {
        showMuteDialogList(convList)
    }

    /**
     * Adds the delete and more-menu entries to the map that addOrRemove has built, so addOrRemove
     * must run first. A new ExtendedBar is created with the current count and passed to the
     * delegate.
     */
    override fun onItemLongClicked(holder: ConversationListItem?) {
        map!![ScreenTabSMSToolBarTags.DELETE_MESSAGE_BUTTON.value] = R.drawable.ic_drowbale_delete_button_tab_sms_screen
        map!![ScreenTabSMSToolBarTags.MENU_MESSAGE_BUTTON.value] = R.drawable.ic_more

        this.extendedBar = ExtendedBar(context!!, map!!)
        this.extendedBar!!.setCount(selectedItems.size.toString())
        this.extendedBar!!.delegate = this
        delegate?.onItemLongClicked(extendedBar)
    }

    /**
     * Bar button ids: 0 clears the selection, 1 and 2 both open the mute dialog for the selection,
     * 3 pins, 4 unpins, 5 asks before deleting, and 6 opens the more-menu popup.
     */
    override fun buttonsClick(id: Int) {
        var convList: MutableList<Conversation>? = null
        when (id) {
            0 -> {
                adapterSetUnSelectState()
            }
            1 -> {
                convList = getSelectedConversationsList()
                if (convList.isNotEmpty()) showMuteDialog(convList)
                // updateAdapter runs before the clear because it does nothing once selectedItems
                // is empty.
                updateAdapter()
                selectedItems.clear()
            }
            2 -> {
                convList = getSelectedConversationsList()
                if (convList.isNotEmpty()) showMuteDialog(convList)
                updateAdapter()
                selectedItems.clear()
            }
            3 -> {
                // showPinStatus runs before the pin change, so its text reflects the state the
                // change produces; one unpinned row gives the "chat pinned" text.
                showPinStatus()
                itemsToPin(getSelectedConversationsList(), true)
                updateAdapter()
                selectedItems.clear()
            }
            4 -> {
                showPinStatus()
                itemsToPin(getSelectedConversationsList(), false)
                updateAdapter()
                selectedItems.clear()
            }
            5 -> {
                val builder = AlertDialogUtils.getAlertDialog(getContext())
                builder.setMessage(R.string.delete_selected_conversation)
                builder.setPositiveButton(context!!.getString(R.string.delete).uppercase(), object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // updateAdapter runs while the selection is still filled;
                        // deleteAllMessages then clears it.
                        updateAdapter()
                        deleteAllMessages()
                    }
                })

                builder.setNegativeButton(context!!.getString(R.string.cancel).uppercase(), object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Cancel redraws the list and drops the selection without deleting
                        // anything.
                        updateAdapter()
                        selectedItems.clear()
                    }
                })
                val dialog = builder.create()
                dialog?.show()
                dialog?.window?.setLayout(AlertDialogUtils.getAlertSize(), LinearLayout.LayoutParams.WRAP_CONTENT)
                // The dialog is registered as the current dialog with AlertDialogUtils.
                AlertDialogUtils.setCurrentDialog(dialog)
            }
            6 -> {
                if (context == null) {
                    return
                }
                // The popup is built from a themed wrapper of this context, so it picks up the theme set here.
                var wrapper = ContextThemeWrapper(context!!, R.style.ConversationTheme);
                // Anchored to the bar's more-menu button, so extendedBar must have been built by
                // onItemLongClicked.
                var popup = PopupMenu(wrapper, extendedBar!!.getItemByTag(ScreenTabSMSToolBarTags.MENU_MESSAGE_BUTTON.value)!!)
                var inflater = popup.getMenuInflater()
                inflater.inflate(R.menu.extend_bar_menu, popup.getMenu())
                popup.gravity = Gravity.END
                // Every popup choice goes through moreSettings, which handles settings and
                // delete-history.
                popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { option: MenuItem ->
                    moreSettings(option)
                    false
                })
                popup.show()
            }
        }
    }

    /**
     * Acts only while something is selected: redraws every row and switches the activity back to
     * the normal toolbar.
     */
    override fun updateAdapter() {
        if (selectedItems.size > 0) {
            if (mAdapter != null) {
                mAdapter!!.notifyDataSetChanged()
                activityL?.setVisibilityToolbar()
            }
        }
    }

    override fun clearSelects() {
        mAdapter?.clearSelectedItems()
    }

    /**
     * Exposes the adapter's own list, so it needs the adapter created in onCreateView.
     */
    override val items: MutableList<Any>
        get() {
            return mAdapter!!.items
        }

    override fun notifyDataChange() { if (mAdapter != null) mAdapter!!.notifyDataSetChanged() }

    override fun isAnySelectedItems(): Boolean {
        return selectedItems.size > 0
    }

    /**
     * Routes popup choices to the same handlers that the toolbar's options menu uses.
     */
    override fun moreSettings(item: MenuItem) {
        if(item.getItemId() == R.id.settings_button_more) { settingsClickFunctional() }
        if(item.getItemId() == R.id.delete_history_list_more) { deletHistoryClickFunctional() }
    }

    /**
     * Skipped while the conversation activity is on top, leaving that screen's menu untouched;
     * otherwise the tab menu is inflated and the clear-history item gets the remembered enabled
     * state.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (ConversationManager.isConversationActivityInTop()) return
        menu.clear()
        inflater.inflate(R.menu.tab_sms_menu, menu)
        mMenuItem = menu.findItem(R.id.delete_history_list)
                .setEnabled(mIsClearHistoryButtonEnabled)
        searchItem = menu.findItem(R.id.searchSms)
    }

    /**
     * Order: views and click handlers, adapter, RecyclerView, first load of conversations, then
     * the receiver and observers that keep the list current.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val rootView = inflater.inflate(R.layout.screen_sms, container, false)
        val activity = activity as HomeActivity?
        activity?.let {
            toolbar = activity.getToolbar()
        }
        noMessagesLayout = rootView.findViewById(R.id.no_messages_layout)
        noMessagesTitle = rootView.findViewById(R.id.no_messages_title_text)
        noMessagesText = rootView.findViewById(R.id.no_message_text)
        screenTabSmsRootLayout = rootView.findViewById(R.id.screenTabSmsRootLayout)
        // Tapping the empty root area hides the keyboard of the search view once the menu has been
        // built.
        screenTabSmsRootLayout?.setOnClickListener({ view -> searchItem?.let {hideKeyPad(searchItem!!.actionView) } })
        myDataset = ArrayList()
        if (mItemBaseClickListeners == null) {
            mItemBaseClickListeners = object : BaseClickListeners {
                override fun OnClickListener(view: View, position: Int) {
                    // Ignore clicks that follow the previous one within a second
                    if (SystemClock.elapsedRealtime() - Constants.lastTime < 1000) { return }
                    Constants.lastTime = SystemClock.elapsedRealtime()

                    val displayNameView = view.findViewById<TextView?>(R.id.display_name)
                    var displayName: CharSequence = ""
                    if (displayNameView != null) {
                        displayName = displayNameView.text
                    }

                    // From Android M on, the conversation opens only when
                    // showWhiteListPopUpIfNeeded calls requestDone; on older versions it opens at
                    // once.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showWhiteListPopUpIfNeeded(object: WhiteListRequestCallBack {
                            override fun requestDone() {
                                onItemClickFunctional(position, displayName)
                            }
                        })
                    } else {
                        onItemClickFunctional(position, displayName)
                    }

                    if(isSearchViewExpanded()) {
                        // The soft input mode is set to ADJUST_NOTHING before the keyboard is
                        // hidden and search collapsed; onSearchClose sets ADJUST_RESIZE again
                        // after one second.
                        this@ScreenTabSMS.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                        hideKeyPad(searchItem!!.actionView)
                        collapseSearchView()
                    }
                }

                override fun OnLongClickListener(view: View, position: Int) {
                    onIthemLongClickFunctional(position)
                }

                override fun inviteOnClick(contact: Contact, item: ILoadingView) {}
            }
        }
        // The adapter gets this fragment and the click handlers, and this fragment is registered
        // both for selection changes and as the search delegate.
        mAdapter = ChatSearchAdapter(this, mItemBaseClickListeners)
        mAdapter!!.setSelectedListListener(this)
        mAdapter!!.delegate = this

        // activityL stays null when the activity does not implement SetVisibilityListener.
        if (getActivity() is SetVisibilityListener) {
            activityL = getActivity() as SetVisibilityListener
        }
        mRecyclerView = rootView.findViewById(R.id.tab_sms_recycler_view)
        mRecyclerView?.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                overallYScroll += dy
            }
        })
        mRecyclerView?.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(activity)
        mRecyclerView?.layoutManager = mLayoutManager
        mRecyclerView?.adapter = mAdapter
        // Turning off change animations makes notifyItemChanged rebind a row in place without the
        // cross-fade.
        val itemAnimator = mRecyclerView?.itemAnimator!!
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        // The first load happens before the observers exist, so it runs even when a conversation
        // is open.
        updateHistoryListItems()

        // Must come before addObservers, which registers the receiver this call creates.
        initBroadcastReceivers()
        addObservers()
        val supportFragmentManager = getActivity()!!.getSupportFragmentManager()
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {}
        })

        return rootView
    }

    /**
     * Every observer first calls canUpdateConversationList and only flags a later reload while a
     * conversation is open. All subscriptions are keyed by this fragment and removed together in
     * unregisterBradcastReceivers.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_ALL_CONVERSATIONS) { _ ->
            if (!canUpdateConversationList()) return@addObserver
            updateHistoryListItems()
            // After a full reload the empty-state layout is hidden.
            noMessagesLayout!!.visibility = View.GONE
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_CHANGED) { o ->
            if (!canUpdateConversationList()) return@addObserver
            val conversation: Conversation = o as Conversation
            val jid = conversation.conversationJid
            val i = Intent()
            i.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", jid)
            updateSingleItem(jid, false)
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONVERSATION_DELETED) { o ->
            if (!canUpdateConversationList()) return@addObserver
            // The payload is the deleted conversation's jid; the row is removed and the
            // empty-state layout rechecked.
            mAdapter!!.deleteSingleItem(o as String?)
            visibleMessageYetLayout()
        }
        // One observer serves both badge and conversation changes: it clears the typing state,
        // notifies typing listeners and updates the row named by the jid extra, passing the
        // update-position flag as notifyUI. A missing jid leads updateSingleItem into a full
        // reload.
        NotificationCenter.addObserver(this, { o ->
            if (!canUpdateConversationList()) return@addObserver
            val intent = o as Intent?
            TypingManager.setTypingObject(null)
            TypingManager.notifyForTyping()
            val callJID = intent!!.getStringExtra("com.voltamovement.org.voltasecurecommunications.c_jid")
            val updatePosition = intent.getBooleanExtra("com.voltamovement.org.voltasecurecommunications.c_update_position", false)
            updateSingleItem(callJID, updatePosition)
        }, NotificationCenter.NotificationType.CONVERSATION_BADGES_CHANGED, NotificationCenter.NotificationType.CONVERSATION_CHANGED)
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_AVATAR_CHANGED) { o ->
            if (!canUpdateConversationList()) return@addObserver
            val intent = o as Intent
            val jid = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.c_jid")
            // Both the group room id and the jid are evicted from the image cache, and the jid
            // from EsyLoader, so the row loads a fresh avatar.
            ImageLoader.getImageCache().removeFromCache(intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID").toString())
            ImageLoader.getImageCache().removeFromCache(intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.c_jid"))
            if (jid != null) { EsyLoader.removeFromCache(jid) }
            updateSingleItem(jid, false)

        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.MUTE_CHANGED) { o ->
            if (!canUpdateConversationList()) return@addObserver
            var intent = o as Intent
            // The conversation comes from the id extra, which defaults to 0; when none is found
            // the first adapter item is used if it is a conversation.
            var conversation = BaseScreen.getStorageService().getConversationItemById(intent.getLongExtra("com.voltamovement.org.voltasecurecommunications.MUTE_CHANGED_CONVID", 0))
            if (conversation == null) {
                var firstObj = mAdapter!!.getItem(0)
                if (firstObj is Conversation) conversation = firstObj
            }
            if (conversation != null) {
                // The jid is also written back into the received intent before the row is
                // refreshed.
                intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversation.conversationJid)
                updateSingleItem(conversation.conversationJid, false)
            }
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_CHANGED) { o ->
            if (!canUpdateConversationList()) return@addObserver
            val intent = o as Intent
            val profileJid = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER")
            // The scan runs on the main thread, and only the first matching row is rebound on the
            // main thread. Every adapter item must be an ObjectType or the cast throws.
            mainThread {
                if (mAdapter == null) { return@mainThread }
                for (i in 0 until mAdapter!!.items.size) {
                    val currItem = mAdapter!!.items.get(i) as ObjectType
                    if (currItem.type == ObjTypesEnum.CHAT_CONTACTS && (currItem as Conversation).conversationJid == profileJid) {
                        mainThread {
                            mAdapter!!.notifyItemChanged(i)
                        }
                        break
                    }
                }
            }
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_KICK) { o ->
            if (!canUpdateConversationList()) return@addObserver
            val conversation: Conversation = o as Conversation
            updateSingleItem(conversation.conversationJid, false)
        }
        // The receiver is registered on the activity for two actions and unregistered in
        // onDestroyView.
        val filter = IntentFilter()
        filter.addAction("com.voltamovement.org.voltasecurecommunications.updateImageCache")
        filter.addAction("com.voltamovement.org.voltasecurecommunications.updateContactList")

        activity!!.registerReceiver(contactListUpdateUIReceiver, filter)
    }

    /**
     * Returns false and flags a reload while a conversation is open, so every caller skips its
     * work until onResume.
     */
    internal fun canUpdateConversationList(): Boolean {
        if (ConversationManager.isConversationOpened()) {
            isNeedReloadList = true
            return false
        }
        return true
    }

    /**
     * A one-shot Timer: one second later, on the timer's own thread, it cancels itself, checks
     * live durations and calls viewDidAppear on the adapter.
     */
    private fun configureConversationActivityForOpen() {
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                timer.cancel()
                LiveDuration.checkLiveDurationTimes()
                mAdapter!!.viewDidAppear()
            }
        }
        timer.schedule(task, 1000)
    }

    /**
     * Returns early during an active call session or with a conversation open, which skips the
     * reload, mute timer, orientation request and menu state below. Tablets may rotate freely and
     * phones are held in portrait.
     */
    override fun onResume() {
        super.onResume()
        if (AVSession.hasActiveSession() || ConversationManager.isConversationOpened()) return
        updateConversationAllListIfNeeded()
        BaseScreen.getZangiMuteService().startMuteCheckTimer()
        configureConversationActivityForOpen()

        if (isTablet(context)) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // With a selection still present the activity keeps its selection menu instead of the
        // normal one.
        if (selectedItems.size > 0) {
            HomeActivity.getInstance()?.setVisibilityMenu(false)
        }
    }

    /**
     * Stops the mute check timer that onResume started and restores the normal toolbar.
     */
    override fun onPause() {
        super.onPause()
        BaseScreen.getZangiMuteService().stopMuteCheckTimer()
        HomeActivity.getInstance()?.setVisibilityToolbar()
    }

    /**
     * Counterpart of onCreateView: removes the broadcast receiver and every NotificationCenter
     * observer.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelSearchTask()
        unregisterBradcastReceivers()
    }

    /**
     * True only when the search item exists and its action view is expanded.
     */
    fun isSearchViewExpanded() : Boolean = searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem!!)
    /**
     * After a row click the next call is a one-shot skip. Otherwise the menu is rebuilt on every
     * call: the clear-history item is visible only when the adapter has rows, the search view is
     * styled, and its focus and query listeners are installed again.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (notPrepareOptionsMenu) {
            notPrepareOptionsMenu = false
            super.onPrepareOptionsMenu(menu)
            return
        }
        if(activity == null) return
        menu.clear()
        activity!!.menuInflater.inflate(R.menu.tab_sms_menu, menu)
        mMenuItem = menu.findItem(R.id.delete_history_list).setEnabled(true)
        searchItem = menu.findItem(R.id.searchSms)
        mMenuItem?.isVisible = mAdapter!!.itemCount > 0
        searchItem?.isVisible = true

        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = searchItem?.actionView as? SearchView
        // Lets the search view span the whole toolbar instead of its default width.
        searchView?.maxWidth = Integer.MAX_VALUE
        val textView: AutoCompleteTextView? = searchView?.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete?
        val parent = searchView?.findViewById<View>(R.id.search_edit_frame) as LinearLayout?
        parent?.let { val params = parent.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0, params.topMargin, 0, params.bottomMargin)
            textView?.layoutParams = params
        }
        if (textView != null) {
            textView.setPadding(0, textView.paddingTop, 0, textView.paddingBottom)
        }
        textView?.setTextColor(resources.getColor(R.color.color_white))
        textView?.setHintTextColor(resources.getColor(R.color.search_view_text_color))
        textView?.setHint(R.string.search)
        // While the query has focus the main FAB is hidden, and the group FAB is hidden in either
        // case; losing focus while expanded restores toolbar scrolling, and any other change pins
        // the toolbar.
        searchView?.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
            if (HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().hideShowFABButton(!hasFocus)
                HomeActivity.getInstance().hideShowGroupFABButton(false)
            }
            if (!hasFocus && isSearchViewExpanded()) { onSearchClose() } else {onSearchStart() }
        })

        val queryListener = object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // A repeated identical text only pins the toolbar; new text is stored and
                // filtered, for example typing "a" then "ab" runs the filter twice.
                if (searchStr == newText) { onSearchStart() } else {
                    searchStr = newText
                    getHistoryListBySearchKey(searchStr)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView.
                return false
            }
        }
        searchView?.setOnQueryTextListener(queryListener)
        if (activity!!.componentName != null && searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Scroll flags of 0 keep the toolbar from scrolling away while searching.
     */
    private fun onSearchStart() { if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val params = toolbar!!.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = 0
    }
    }

    private fun onSearchClose() { if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val params = toolbar!!.layoutParams as AppBarLayout.LayoutParams
        // Restores scroll, enter-always and snap behaviour; one second later the resize input mode
        // is set, with activity checked again since the fragment may have detached in between.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
    }
        if (activity != null) {
            MainApplication.getMainHandler().postDelayed({ if (activity != null) {
                activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }
            }, 1000)
        }
    }

    /**
     * Returns true whenever a search item exists, even if it was already collapsed.
     */
    fun collapseSearchView(): Boolean {
        val searchMenuItem = searchItem
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem)
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.settings_button -> settingsClickFunctional()
            R.id.delete_history_list -> deletHistoryClickFunctional()
        }
        // The result of the parent call is returned whichever item was chosen.
        return super.onOptionsItemSelected(item)
    }

    fun settingsClickFunctional() {
        BaseScreen.getScreenService().showFragment(ChatSettingsFragment::class.java)
    }

    /**
     * On confirm all conversations are removed, badges recounted, the current query run again to
     * refresh the list, the toolbar restored and isDeleteContact called with its tag text.
     */
    fun deletHistoryClickFunctional() {
        val dialog = AlertDialogUtils.getAlertDialog(activity)
        dialog.setTitle(R.string.delete_all)
        dialog.setMessage(R.string.delete_all_conversations)
        dialog.setPositiveButton(activity!!.getString(R.string.delete).uppercase(), { dialog_, which ->
            BaseScreen.getStorageService().removeAllConversations()
            BadgeManager.calculateMessageBadges()
            getHistoryListBySearchKey(searchStr)
            HomeActivity.getInstance()?.setVisibilityToolbar()
            isDeleteContact("ScreenTAbSms all")
        })
        dialog.setNegativeButton(activity!!.getString(R.string.cancel).uppercase(), null)
        val c_ = dialog.create()
        c_?.show()
        c_?.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * When the tab becomes hidden with rows selected, the list is redrawn and the toolbar
     * restored; the selection itself is kept.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (activity != null) {
            if (!isVisibleToUser) {
                if (isAnySelectedItems()) {
                    updateAdapter()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * searchText is stored before filtering so the delegate callback onSearchFinished sees the new
     * query; a forward screen also drops groups the user has left.
     */
    fun getHistoryListBySearchKey(searchText: String?) {
        cancelSearchTask()
        this.searchText = searchText
        val filter = mAdapter!!.filter as ChatSearchAdapter.SearchFilter
        filter.removeLeftGroups = (forWhichScreen == ForWhichScreen.FORWARD_SCREEN)
        filter.filter(searchText)
    }

    private fun cancelSearchTask() {
    }

    fun getContactListUpdateUIReceiver(): BroadcastReceiver? {
        return contactListUpdateUIReceiver
    }

    fun setContactListUpdateUIReceiver(contactListUpdateUIReceiver: BroadcastReceiver?) {
        this.contactListUpdateUIReceiver = contactListUpdateUIReceiver
    }

    /**
     * Full empty state: both texts are shown with the "no messages" title.
     */
    private fun setVisibleNoNoMessagesYetText() {
        noMessagesLayout!!.visibility = View.VISIBLE
        noMessagesTitle!!.setVisibility(View.VISIBLE)
        noMessagesText!!.setVisibility(View.VISIBLE)
        noMessagesTitle!!.setText(R.string.no_messages_title)
    }

    /**
     * Returns without change when no conversations are loaded at all, so an empty store keeps its
     * "no messages" state instead of "no results".
     */
    private fun setVisibleNoResultText() {
        if (conversations.isEmpty()) {
            return
        }
        noMessagesLayout!!.visibility = View.VISIBLE
        noMessagesTitle!!.visibility = View.VISIBLE
        noMessagesText!!.visibility = View.GONE
        noMessagesTitle!!.setText(R.string.no_found_results)
    }

    private fun setVisibleAdapter() {
        // INVISIBLE hides the empty state while keeping its layout space.
        noMessagesLayout!!.visibility = View.INVISIBLE
    }

    /**
     * Reads every stored conversation and adds each through updateSingleItem with notifyUI true;
     * while a query is active those calls return early. An empty store clears the adapter and
     * shows the "no messages" state.
     */
    fun updateHistoryListItems() {
        if (mAdapter == null) return
        conversations = BaseScreen.getStorageService().getConversations().toMutableList()
        if (!conversations.isEmpty()) {
            for (c in conversations) {
                updateSingleItem(c.conversationJid, true)
            }
            if (isAdded) {
                setVisibleAdapter()
            }
        } else {
            mAdapter!!.deleteAllItems()
            setVisibleNoNoMessagesYetText()
            noMessagesTitle!!.setText(R.string.no_messages_title)
        }
    }

    /**
     * Reloads only if a change was flagged and no conversation is open; the adapter receives the
     * current query together with the list. The flag is cleared even when the adapter does not
     * exist.
     */
    fun updateConversationAllListIfNeeded() {
        if (!ConversationManager.isConversationOpened() && isNeedReloadList) {
            if (mAdapter != null) {
                conversations = BaseScreen.getStorageService().getConversations().toMutableList()
                if (!conversations.isEmpty()) {
                    mAdapter?.update(conversations, searchText)
                    if (isAdded) setVisibleAdapter()
                } else {
                    mAdapter!!.deleteAllItems()
                    setVisibleNoNoMessagesYetText()
                }
            }
            isNeedReloadList = false
        }
    }

    /**
     * Used when an update names no jid: reloads everything and logs the jid.
     */
    private fun updateAllList(jid: String?) {
        updateHistoryListItems()
        Log.i(TAG, "!!!!!Receive $jid")
    }


    /**
     * An empty jid does nothing, a null jid reloads the list, and any other jid is skipped while a
     * query is active. Otherwise the row is added or updated and, if overallYScroll is under one
     * row height, the list jumps to the top; with a 72 px row, 40 px of scroll jumps and 200 px
     * stays.
     */
    private fun updateSingleItem(jid: String?, notifyUI: Boolean) {
        if (jid == "") return
        if (jid == null || jid.isEmpty()) { updateAllList(jid) } else {
            if (searchText != null && searchText != "") { return }
            mAdapter!!.addItemToListIfNeeded(jid, notifyUI)
            visibleMessageYetLayout()
            if (overallYScroll < activity!!.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_height)) {
                mRecyclerView!!.scrollToPosition(0)
            }
        }
    }

    /**
     * Only switches the empty-state layout on item count and leaves its texts as they were.
     */
    fun visibleMessageYetLayout() {
        if (mAdapter!!.itemCount == 0) {
            noMessagesLayout!!.visibility = View.VISIBLE
        } else {
            noMessagesLayout!!.visibility = View.GONE
        }
    }

    /**
     * Ignores broadcasts while a conversation is open, only flagging a reload. Otherwise it
     * submits a task to the main executor that posts updateContactNames to the main handler, so
     * the adapter is changed on the main thread.
     */
    private fun initBroadcastReceivers() {
        contactListUpdateUIReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!canUpdateConversationList()) return
                Log.i(TAG, "contct change recent update")
                if (mAdapter != null) {
                    mAdapter!!.items
                    MainApplication.getMainExecutor().submit(Runnable {
                        MainApplication.getMainHandler().post({
                            mAdapter!!.updateContactNames()
                        })
                    })
                }
            }
        }
    }

    /**
     * Pairs with addObservers: the activity must still be attached, and all of this fragment's
     * NotificationCenter observers are removed.
     */
    private fun unregisterBradcastReceivers() {
        activity!!.unregisterReceiver(contactListUpdateUIReceiver)
        NotificationCenter.removeObserver(this)
    }

    /**
     * Stops at the first selected jid whose mute type is neither null nor NOT_MUTED.
     */
    private fun isAnyMutedInSelectedItems(): Boolean {
        var anyMuted = false
        var zangiMuteService = Engine.getInstance().getZangiMuteService()
        var s = selectedItems.size
        var i = 0
        while (i < s) {
            val mutedType = zangiMuteService.getMutedType(selectedItems[i])
            if (mutedType != null && mutedType != Mute.MuteType.NOT_MUTED) {
                anyMuted = true
                break
            }
            i++
        }
        return anyMuted
    }

    /**
     * Checks only the selected jids that match adapter conversations and stops at the first pinned
     * one.
     */
    private fun isAnyPinnedInSelectedItems(): Boolean {
        var anyPinned = false
        var selectedConversations = getSelectedConversationsList()
        var l = selectedConversations.size
        var i = 0;
        while (i < l) {
            var conversation = selectedConversations[i]
            if (conversation.isPinned) {
                anyPinned = true
                break
            }
            i += 1
        }
        return anyPinned
    }

    private fun showPinStatus() {
        // One selected row uses the singular strings and more use the plural; any pinned row
        // yields the unpinned text, so three rows with one pinned show the plural unpinned string.
        val pinStatusText = if(selectedItems.size == 1) { if (isAnyPinnedInSelectedItems()) context!!.resources.getString(R.string.chat_unpinned) else context!!.resources.getString(R.string.chat_pinned)} else { if (isAnyPinnedInSelectedItems()) context!!.resources.getString(R.string.chats_unpinned) else context!!.resources.getString(R.string.chats_pinned)}
        Toast.makeText(context, pinStatusText, Toast.LENGTH_SHORT).show()
    }

    /**
     * Maps each selected jid to its conversation in adapter order of search, keeping selection
     * order and skipping jids with no match; cost grows with selected rows times adapter items.
     */
    private fun getSelectedConversationsList() : MutableList<Conversation> {
        var convList = mutableListOf<Conversation>()

        var l = selectedItems.size
        var i = 0
        while (i < l) {
            val item = selectedItems[i]
            for (conv in items) {
                if (conv is Conversation) {
                    if (conv.conversationJid == item) {
                        convList.add(conv)
                        break;
                    }
                }
            }
            i += 1
        }
        return convList
    }

    /**
     * For each selected jid: deletes the conversation, hides its message notification, recounts
     * badges and removes its custom thumbnail.
     */
    private fun deleteAllMessages() {
        var i = 0;
        var l = selectedItems.size
        while (i < l) {
            var jid = selectedItems[i]
            var conversation = items.firstOrNull{ item ->
                var conv = item as? Conversation
                return@firstOrNull conv?.conversationJid == jid
            } as? Conversation
            // A jid with no matching conversation is skipped, and the later jids are still
            // deleted.
            if (conversation == null) { i += 1; continue }
            Engine.getInstance().getStorageService().deleteConversation(conversation)
            Engine.getInstance().hideMsgNotificationFromDeleteConversation(jid)
            BadgeManager.calculateMessageBadges()

            // The thumbnail path is CUSTOM_THUMB_DIR joined with the jid and ".jpg"; a directory
            // at that path is removed with deleteDirectory, a plain file with delete.
            var path = File(PathManager.CUSTOM_THUMB_DIR).absolutePath + "/" + jid + ".jpg"

            var file = File(path)
            if (file.exists()) {
                if (file.isDirectory) {
                    ZangiFileUtils.deleteDirectory(file)
                } else {
                    file.delete()
                }
            }
            i += 1
        }
        // Leaves selection mode and clears the jids once all deletions are done.
        if (selectedItems.size > 0) {
            activityL?.setVisibilityToolbar()
            selectedItems.clear()
        }
    }

    /**
     * Posts CONVERSATION_LIST_ITEM_SET_UNCHECKED for every selected jid so each row unchecks
     * itself, then clears the selection.
     */
    fun adapterSetUnSelectState() {
        if (selectedItems.size > 0 && mAdapter != null) {
            activityL?.setVisibilityToolbar()
            for (i in selectedItems.indices) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_LIST_ITEM_SET_UNCHECKED, selectedItems[i])
            }
            selectedItems.clear()
        }
    }

    /**
     * Redraws only when the orientation differs from the stored one; stored portrait and now
     * landscape notifies the adapter and stores landscape. With no context it always redraws and
     * stores portrait.
     */
    fun updateItems() {
        val o = screenOrientation
        val c = context
        if (c != null && o == c.resources?.configuration?.orientation) { return }
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
        screenOrientation = context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    }
}
