/*
 * Shows the recent-calls tab as a fragment: a RecyclerView backed by RecentAdapter, an options
 * menu with clear, search and settings entries, and an empty-state layout. The list is rebuilt by
 * the nested UpdateAllRecentGroup AsyncTask. It reads every recent group from the recent service
 * on MainApplication.mainExecutor, optionally filters them through smailListInUpdateAllRecent, and
 * returns the result through the UpdateAllRecentGroupDelegate callbacks that this fragment
 * implements. Reloads start when the view is created, when NotificationCenter observers or two
 * broadcast receivers fire (registered in onCreateView, removed in onDestroyView), and after
 * deletions. RecentAdapter's delegate callbacks route row taps to one-to-one calls, group calls,
 * conference joins, info screens or a confirm-and-delete dialog.
 */
package com.zalrebex.project.screens.recent

import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.core.view.MenuItemCompat

import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiBreakablePredicate
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiListUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.WhiteListRequestCallBack
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.screens.settings.more.settings.ChatSettingsFragment
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.utils.AlertDialogUtils

import org.jsoup.helper.StringUtil

/**
 * The fragment is both the adapter's delegate and the delegate of its own loading task. onCreate
 * wires both, so it must run before any list load starts.
 */
class ScreenTabRecent : BaseScreen(), RecentAdapter.RecentAdapterDelegate, UpdateAllRecentGroupDelegate {

    /**
     * Also serves as the screen id passed to setScreenId in init.
     */
    private val TAG = ScreenTabRecent::class.java.canonicalName

    private var mAdapter: RecentAdapter? = null

    private var recyclerView: RecyclerView? = null

    private var searchView: SearchView? = null

    /**
     * Holds the most recent list-loading task, so that a new request can cancel a still-running
     * one and onDestroy can cancel it.
     */
    private var updateAllRecents: AsyncTask<Void, Void, List<ZangiRecentGroup>?>? = null
    private var updateMissedRecents: AsyncTask<Void, Void, List<ZangiRecentGroup>?>? = null

    private var noRecentLayout: LinearLayout? = null
    private var noRecentTitle: TextView? = null
    private var noRecentText: TextView? = null
    private var noResultText: TextView? = null

    private var view: ScreenTabRecentView? = null

    private var progressLayout: LinearLayout? = null

    /**
     * Remembers the last non-empty key that filterRecentList searched for, so that method can skip
     * starting another load for the same key.
     */
    private var oldKey: String? = null

    /**
     * Both sizes are stored in dp: getDimension returns pixels, and dividing by density converts
     * them back. For example, 36 px on a density-2.0 screen with no font scaling gives 18.
     */
    private var textSizeRecent: Float = 0.0f
    private var textSizeFound: Float = 0.0f


    private var itemLongClickListener: AdapterView.OnItemLongClickListener? = null

    /**
     * Kept in fields so that onDestroyView can unregister exactly the instances registered in
     * registrBroadCasts.
     */
    private var imageCacheUpdateReceiver: BroadcastReceiver? = null
    private var singleContactAvatarUpdateReceiver: BroadcastReceiver? = null

    /**
     * Captured once in onCreate. It is used for menu inflation, the search service, receiver
     * registration and dialogs.
     */
    private var mActivity: Activity? = null

    /**
     * updateAllRecentGroups force-unwraps this delegate, so it must be set (onCreate sets it to
     * this) before any load is requested.
     */
    var updateAllRecentGroupDelegate: UpdateAllRecentGroupDelegate? = null

    private var mMenuItemDelete: MenuItem? = null
    private var mMenuItemSettings: MenuItem? = null
    private var mMenuItemSearch: MenuItem? = null

    /**
     * The menu is rebuilt in onPrepareOptionsMenu, so the enabled state of the delete item is
     * remembered here and reapplied on each rebuild.
     */
    private var mIsClearCallsButtonEnabled = true

    val adapter: RecentAdapter?
        get() = mAdapter

    private var itemClickListener: AdapterView.OnItemClickListener? = null

    /**
     * Screen id and type are set at construction time, before any lifecycle callback runs.
     */
    init {
        setScreenId(TAG)
        setScreenType(BaseScreen.SCREEN_TYPE.TAB_RECENT_T)
    }

    /**
     * The flag is stored even when the menu item does not exist yet, so the next
     * onPrepareOptionsMenu still applies it.
     */
    private fun MenuItemEnability(item: MenuItem?, mIsClearCallsButtonEnabled: Boolean) {
        this.mIsClearCallsButtonEnabled = mIsClearCallsButtonEnabled
        item?.let {
            item.isEnabled = mIsClearCallsButtonEnabled
        }
    }

    fun setItemClickListener(itemClickListener: AdapterView.OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    fun setItemLongClickListener(itemLongClickListener: AdapterView.OnItemLongClickListener?) {
        this.itemLongClickListener = itemLongClickListener
    }


    /**
     * Creates the adapter only when an activity is attached. Otherwise mAdapter stays null and the
     * later null-safe calls on it do nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateAllRecentGroupDelegate = this
        val fragmentActivity = activity
        mActivity = fragmentActivity
        fragmentActivity?.also {
            mAdapter = RecentAdapter(it)
            // Runs an initial filter pass with an empty query on the freshly built adapter.
            mAdapter!!.filter.filter("")
        }
        mAdapter?.delegate = this
        textSizeRecent = resources.getDimension(R.dimen.text_size_18sp) / resources.displayMetrics.density

        textSizeFound = resources.getDimension(R.dimen.header_text_size_sp) / resources.displayMetrics.density
    }

    /**
     * Builds the view in code rather than inflating XML. initWidgets must run before
     * registrBroadCasts and the first load, because their callbacks write to the widget fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        view = ScreenTabRecentView(context!!)
        val rootView = view

        // Tapping the screen background hides the keyboard when a SearchView exists.
        rootView!!.setOnClickListener { searchView?.let { hideKeyPad(it) } }
        setItemClickListener(itemClickListener)
        setItemLongClickListener(itemLongClickListener)
        initWidgets(rootView)

        registrBroadCasts()
        // First load: the full list, with no progress indicator and no search key.
        updateAllRecentGroups(false, null)

        return rootView
    }


    /**
     * Runs after onCreateView, so recyclerView is already assigned when the layout manager and
     * adapter are attached.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = mAdapter
    }

    /**
     * Runs every time the menu is prepared. It clears and re-inflates the menu, reapplies the
     * delete item's state, and rebuilds and restyles the SearchView and its listeners.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {

        if (menu != null) {
            menu.clear()
            mActivity?.let { it.menuInflater?.inflate(R.menu.tab_recent_menu, menu) }
            // setEnabled returns the item itself, so the chained call both applies the stored flag
            // and captures the item.
            mMenuItemDelete = menu.findItem(R.id.clear_calls).setEnabled(mIsClearCallsButtonEnabled)
            mMenuItemSearch = menu.findItem(R.id.search_calls)
            mMenuItemSettings = menu.findItem(R.id.settings_button)
            // Hides the delete item for an empty list. If mAdapter is null the comparison is
            // false, and the item stays visible.
            if (mAdapter?.itemCount == 0) {
                mMenuItemDelete?.isVisible = false
            }


            val searchManager = mActivity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val item = mMenuItemSearch
            searchView = item?.actionView as SearchView
            searchView!!.setMaxWidth(Integer.MAX_VALUE)
            // Losing focus while the search view is expanded closes search mode. Any other focus
            // change, including gaining focus, runs onSearchStart.
            searchView!!.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { view, hasFocus ->
                if (!hasFocus && isSearchViewExpanded) {
                    onSearchClose()
                } else {
                    onSearchStart()
                }
            })
            // Restyles the inner query field: left and right margins and padding are set to zero,
            // and the text, hint colour and hint string are set.
            val searchAutoComplete = searchView!!.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)!!

            val editFrame = searchView!!.findViewById<LinearLayout>(R.id.search_edit_frame)
            val params = editFrame.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0, params.topMargin, 0, params.bottomMargin)
            searchAutoComplete.layoutParams = params
            searchAutoComplete.setPadding(0, searchAutoComplete.paddingTop, 0, searchAutoComplete.paddingBottom)
            searchAutoComplete.setTextColor(resources.getColor(R.color.color_white))
            searchAutoComplete.setHintTextColor(resources.getColor(R.color.search_view_text_color))
            searchAutoComplete.setHint(R.string.search)
            // Both handlers return false, which leaves the SearchView to carry out its default
            // handling after the listener.
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(s: String): Boolean {
                    mAdapter?.let { mAdapter!!.getFilter()?.filter(s) }
                    activity!!.window.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                    HomeActivity.getInstance().hideShowFABButton(false)
                    HomeActivity.getInstance().hideShowGroupFABButton(false)
                    return false
                }

                // The adapter's Filter reports the match count to the listener when filtering
                // finishes. A count of 0 shows noResultText and any positive count hides it.
                // Neither applies while the empty-state layout is visible, so the two messages
                // never appear together.
                override fun onQueryTextChange(s: String): Boolean {
                    mAdapter?.let {
                        mAdapter!!.getFilter()?.filter(s, Filter.FilterListener {

                            if (noRecentLayout == null || noRecentLayout!!.visibility != View.VISIBLE) {
                                if (it > 0) {
                                    noResultText?.visibility = View.INVISIBLE
                                } else {
                                    noResultText?.visibility = View.VISIBLE
                                }
                            }

                            // Keeps the window from resizing under the keyboard while typing. It
                            // also hides both floating buttons when HomeActivity's instance
                            // exists.
                            activity!!.window.setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                            if (HomeActivity.getInstance() != null) {
                                HomeActivity.getInstance().hideShowFABButton(false)
                                HomeActivity.getInstance().hideShowGroupFABButton(false)
                            }
                        })
                    }

                    return false
                }
            })
            searchView?.let {
                // Links the SearchView to the searchable configuration of the hosting activity's
                // component.
                it.setSearchableInfo(searchManager.getSearchableInfo(mActivity?.componentName))
            }

            super.onPrepareOptionsMenu(menu)
        }
    }

    /**
     * Entering search mode stops the keyboard from resizing the layout and hides both floating
     * action buttons.
     */
    private fun onSearchStart() {
        activity!!.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().hideShowFABButton(false)
            HomeActivity.getInstance().hideShowGroupFABButton(false)
        }
    }

    /**
     * Returns false until the menu has been prepared, because mMenuItemSearch is null before then.
     */
    val isSearchViewExpanded: Boolean
        get() {
            mMenuItemSearch?.let {
                return MenuItemCompat.isActionViewExpanded(it)
            }
            return false
        }

    /**
     * The floating buttons come back immediately, but ADJUST_RESIZE is restored only after a 1000
     * ms delay on the main handler. The delayed block uses activity?. because the fragment may be
     * detached by the time it runs.
     */
    private fun onSearchClose() {
        MainApplication.mainHandler.postDelayed({
            activity?.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }, 1000)
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().hideShowFABButton(true)
            HomeActivity.getInstance().hideShowGroupFABButton(true)
        }
    }

    /**
     * cancel(false) does not interrupt a running doInBackground, but a cancelled AsyncTask skips
     * onPostExecute, so no results are delivered after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "!!! onPause")
        updateAllRecents?.cancel(false)
        updateMissedRecents?.cancel(false)
    }

    fun settingsClickFunctional() {
        // Opens ChatSettingsFragment through the screen service.
        BaseScreen.getScreenService().showFragment(ChatSettingsFragment::class.java)
    }

    fun clearCallsClickFunctional() {
        // The confirmation dialog is offered only when the list has at least one row.
        if (adapter!!.itemCount > 0) {
            clearAllButtonAction()
        }
    }

    /**
     * Returns true when the search action view was collapsed, and false when the menu has not been
     * prepared yet.
     */
    fun collapseSearchView(): Boolean {
        val item = mMenuItemSearch
        if (item != null) {
            MenuItemCompat.collapseActionView(item)
            return true
        }
        return false
    }

    /**
     * Asks for confirmation before wiping all recents. Confirming removes everything through the
     * recent service, reloads the list, sends the badge-refresh broadcast and disables the delete
     * item.
     */
    private fun clearAllButtonAction() {
        val alertDialog = AlertDialogUtils.getAlertDialog(mActivity)
        alertDialog.setTitle(R.string.delete_all)
        alertDialog.setMessage(R.string.clear_history)
        // The positive button's label is the delete string in upper case. The dialog is registered
        // through AlertDialogUtils.setCurrentDialog once it is shown.
        alertDialog.setPositiveButton(mActivity?.getString(R.string.delete)?.uppercase()) { dialog, which ->
            BaseScreen.getRecentService().removeAll()
            updateAllRecentGroups(false, null)
            MainApplication.mainContext?.sendBroadcast(Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"))
            MenuItemEnability(mMenuItemDelete, false)
            isDeleteContact("ScreenTabRecent All")
        }
        alertDialog.setNegativeButton(mActivity?.getString(R.string.cancel)?.uppercase()) { _, _ -> }
        val alertDialog1 = alertDialog.create()
        alertDialog1.show()
        val window = alertDialog1.window
        window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(alertDialog1)
    }

    /**
     * Copies child views from ScreenTabRecentView into fields, and starts with the progress layout
     * hidden.
     */
    private fun initWidgets(view: ScreenTabRecentView?) {
        noResultText = view?.noResultText
        recyclerView = view?.recyclerView
        progressLayout = view?.progressLayout
        recyclerView?.setHasFixedSize(true)
        noRecentLayout = view?.noRecentLayout
        noRecentTitle = view?.noRecentTitle
        noRecentText = view?.noRecentText
        progressLayout?.visibility = View.GONE
    }

    /**
     * An empty or null key reloads the full list without progress. A non-empty key starts a
     * filtered load with progress only when it is not the key stored in oldKey.
     */
    private fun filterRecentList(key: String?) {
        if (ZangiStringUtils.isNullOrEmpty(key)) {
            updateAllRecentGroups(false, null)
            return
        }

        if (oldKey == null || oldKey !== key) {
            oldKey = key
            updateAllRecentGroups(true, key)
        }


    }

    /**
     * Registers two kinds of listeners: NotificationCenter observers keyed by this fragment, and
     * two BroadcastReceivers on mActivity. Called once per onCreateView and undone in
     * onDestroyView.
     */
    private fun registrBroadCasts() {

        // Every observer added here is removed together by NotificationCenter.removeObserver(this)
        // in onDestroyView.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_RECENT_LIST) {
            Log.i(TAG, "recent update")
            updateAllRecentGroups(false, null)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED) {
            Log.i(TAG, "contactListUpdateUIReceiver")
            adapter?.notifyDataSetChanged()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_TME_ZONE) {
            Log.i(TAG, "upDateTimeZoneUIReceiver")
            updateAllRecentGroups(false, null)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.DEVICE_WAS_ROTATED) {
            Log.i(TAG, "contactListUpdateUIReceiver")
            adapter?.notifyDataSetChanged()
        }

        // Expects an Intent payload carrying a callId. A missing or empty callId is ignored, and
        // otherwise only the matching conference row is refreshed.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_RECENT_ITEM) {
            Log.i(TAG, "UPDATE_RECENT_ITEM")
            if (it != null) {
                val callId = (it as Intent).getStringExtra("callId")
                if (callId != null && callId.isNotEmpty()) {
                    adapter?.updateConfereneceItem(callId)
                }
            }
        }


        // Clears the whole ImageLoader cache before reloading, so rows fetch their avatars again.
        imageCacheUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "contct change recent update")
                ImageLoader.getImageCache().clearCache()
                updateAllRecentGroups(false, null)
            }
        }
        mActivity?.registerReceiver(imageCacheUpdateReceiver, IntentFilter("com.voltamovement.org.voltasecurecommunications.updateImageCache"))

        // Refreshes only the rows of one number. Their positions are looked up off the main thread
        // by UpdateSingleItemAsync, and an empty or missing number is ignored.
        singleContactAvatarUpdateReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val number = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER")
                Log.d(TAG, "singleContactAvatarUpdateReceiver")
                if (!TextUtils.isEmpty(number)) {
                    UpdateSingleItemAsync().execute(mAdapter, number)
                }
            }
        }
        mActivity?.registerReceiver(singleContactAvatarUpdateReceiver, IntentFilter("com.voltamovement.org.voltasecurecommunications.UPDATE_SINGLE_CONTACT_AVATAR"))

    }

    /**
     * Only a task in RUNNING status is cancelled (with interrupt). A cancelled task skips
     * onPostExecute, so its older results cannot overwrite those of the new task started here.
     */
    fun updateAllRecentGroups(showProgress: Boolean, key: String?) {
        if (updateAllRecents != null && updateAllRecents!!.status == AsyncTask.Status.RUNNING) {
            updateAllRecents?.cancel(true)
        }
        updateAllRecents = (UpdateAllRecentGroup(updateAllRecentGroupDelegate!!, showProgress, key)
                .executeOnExecutor(MainApplication.mainExecutor))
    }

    /**
     * Handles the clear and settings entries. Search is driven by its action view, and every
     * selection is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.clear_calls -> clearCallsClickFunctional()
            R.id.settings_button -> settingsClickFunctional()


        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On API 23 and above the call is placed from the white-list callback's requestDone. On older
     * versions it is placed at once.
     */
    override fun calItemFunctional(recentGroup: ZangiRecentGroup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showWhiteListPopUpIfNeeded(object : WhiteListRequestCallBack {
                override fun requestDone() {
                    callFunctional(recentGroup)
                }
            })
        } else {
            callFunctional(recentGroup)
        }
    }

    /**
     * Resets the missed-call badge before dialling. Back-termination rows and CALL_OUT rows go out
     * through CallHelper.zangiOut and return. Every other row places a voice call through makeCall
     * and then stores a value in the configuration service.
     */
    private fun callFunctional(group: ZangiRecentGroup) {
        BadgeManager.setMissedCallsCount(0)
        MainApplication.mainContext?.sendBroadcast(Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge"))

        var number = group.displayNumber
        var email = group.displayEmail

        if (group.isBackTermination) {
            CallHelper.zangiOut(mActivity, number, email)
            return
        }
        when (group.status) {
            RecentStatus.CALL_OUT -> {
                CallHelper.zangiOut(mActivity, number, email)
                return
            }
            else -> {
            }
        }

        CallHelper.callVideo(false)
        // Only a real e-mail address is passed on to the call
        if (email != null && !email.contains("@")) {
            email = null
        }
        // For example, a displayEmail of "abc" has no '@', so it becomes null: makeCall receives
        // only the number, and the number is the value stored afterwards.
        CallHelper.makeCall(mActivity, number, email)

        // When an e-mail remains, an empty string is stored under the configuration key; otherwise
        // the dialled number is stored.
        if (!TextUtils.isEmpty(email)) {
            BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
        } else {
            BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
        }
    }

    /**
     * Hides the progress layout only if it is currently visible.
     */
    override fun progressGone() {
        if (progressLayout != null) {
            if (progressLayout!!.visibility == View.VISIBLE) {
                progressLayout!!.visibility = View.GONE
            }
        }
    }

    /**
     * Progress is shown only when requested and the search field exists with an empty query. Loads
     * started while a query is typed therefore show no spinner, and nothing is shown before the
     * menu is prepared.
     */
    override fun progressVisible(show: Boolean) {
        if (show && searchView != null && searchView!!.query != null && searchView!!.query.isEmpty()) {
            progressLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * The checks run in a fixed order: adapter, row, signalling online, join flag, other active
     * session, same session, group present, member count. Each check either returns early or leads
     * to the next.
     */
    override fun onItemClickFunctionalInGroupCall(position: Int) {
        val mAdapter = this.mAdapter
        if (mAdapter == null) {
            return
        }
        val recentGroup = mAdapter.getItem(position) ?: return
        val group = recentGroup.group
        if (!ZangiEngine.getInstance().signallingService.isOnline) {
            showInfoMessage(R.string.not_connected_system_error)
            return
        }
        if (recentGroup.isJoinConferenceCall) {
            return
        }
        // Example: the current session id is "A" and the row's callId is "B", so a toast is shown.
        // If both are "A", the call screen is opened instead.
        if (AVSession.getSize() > 0) {
            if (AVSession.getCurrentAvSession().id != recentGroup.callId) {
                val context = MainApplication.mainContext
                Toast.makeText(context, context?.getString(R.string.is_on_anoter_call), Toast.LENGTH_SHORT).show()
                return
            }
        }
        if (AVSession.getSize() > 0 && AVSession.getCurrentAvSession().id == recentGroup.callId) {
            BaseScreen.getScreenService().showCallScreen()
            return
        }
        group ?: return
        // Groups with more than four members open the member list instead of calling everyone
        if (group.allMembers.size <= 4) {
            // hasPermission returns true when record-audio is already granted, so the call starts
            // now. Otherwise the callback starts it once the permission is granted.
            if (ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true, ZangiPermissionUtils.OnPermissionResult { _, isSuccess ->
                        if (isSuccess) {
                            startGroupCall(group)
                        }
                    })) {
                startGroupCall(group)
            }
        } else {
            // For example, a group with 5 members replaces drawer_layout with GroupMembersFragment
            // and adds the change to the back stack. commitAllowingStateLoss allows the commit
            // even after state has been saved.
            if (activity != null) {
                val groupMembersFragment = GroupMembersFragment()
                groupMembersFragment.parentIsHome = true
                groupMembersFragment.list = group.allMembers
                activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.drawer_layout, groupMembersFragment, GroupMembersFragment.TAG)?.commitAllowingStateLoss()
            }
        }
    }

    /**
     * The progress layout is hidden after 10 seconds whatever the call outcome is. Handler() posts
     * to the looper of the calling thread.
     */
    private fun startGroupCall(group: ZangiGroup) {
        progressLayout?.visibility = View.VISIBLE
        val handler = Handler()
        handler.postDelayed({
            if (progressLayout != null) {
                progressLayout!!.visibility = View.GONE
            }
        }, 10000)
        ConferenceManager.startCall(group, true)
    }

    /**
     * The info button on a one-to-one row opens the same contact info screen as a row tap.
     */
    override fun onItemInfoClickFunctional(position: Int) {
        onItemClickFunctional(position)
    }

    override fun onItemLongClickFunctional(position: Int) {
        longClickAction(position)
    }

    /**
     * Hands data to GroupMembersActivity through static fields in ContactsManagerHelper and
     * ConversationManager, plus the conversation jid in the intent. Those fields must be set
     * before startActivity.
     */
    override fun infoButtonFunctionalInGroupCall(recentGroup: ZangiRecentGroup, position: Int) {
        val group = recentGroup.group
        if (group == null) {
            return
        }
        ContactsManagerHelper.zangiRecentGroup = recentGroup
        ContactsManagerHelper.isRecentInfo = true
        ContactsManagerHelper.zangiRecentGroupPosition = position
        val conversation = ZangiEngine.getInstance().storageService.createOrGetConversationForGroup(group.filedUid)
        val groupMembersIntent = Intent(MainApplication.mainContext?.let { it }, GroupMembersActivity::class.java)
        groupMembersIntent.putExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_CONVERSATION", conversation?.conversationJid)
        ConversationManager.conversationIfNeededToUse = conversation
        groupMembersIntent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
        startActivity(groupMembersIntent)
    }

    /**
     * Joining is refused while any AV session exists. The record-audio permission is handled the
     * same way as in onItemClickFunctionalInGroupCall.
     */
    override fun joinFunctional(recentGroup: ZangiRecentGroup) {
        if (AVSession.getSize() > 0) {
            val context = MainApplication.mainContext
            Toast.makeText(context, context?.getString(R.string.is_on_anoter_call), Toast.LENGTH_SHORT).show()
            return
        }
        if (ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true, ZangiPermissionUtils.OnPermissionResult { _, isSuccess ->
                    if (isSuccess) {
                        ConferenceManager.joinCall(recentGroup.group.filedUid, recentGroup.callId)
                    }
                })) {
            ConferenceManager.joinCall(recentGroup.group.filedUid, recentGroup.callId)
        }
    }

    /**
     * Polled by UpdateAllRecentGroup, together with baseScreenIsDestroyed, to abandon work for a
     * fragment that is gone.
     */
    override fun fragmentIsDetached(): Boolean {
        return isDetached
    }

    override fun baseScreenIsDestroyed(): Boolean {
        return isDestroyed
    }

    /**
     * A row is kept when the key occurs in its display number, its contact name, or its profile's
     * display, first or last name, checked in that order. The key is used as given against
     * lowercased text, so "ann" matches "Anna".
     */
    override fun smailListInUpdateAllRecent(allLst: List<ZangiRecentGroup>, key: String?, isCancelled: Boolean): List<ZangiRecentGroup> {
        return ZangiListUtils.filterBreakable(allLst, object : ZangiBreakablePredicate<ZangiRecentGroup> {
            // -1 stops the filtering, 1 keeps the item, 0 leaves it out
            override fun apply(item: ZangiRecentGroup?): Int {
                // Stops the whole filter as soon as the fragment is destroyed or detached, or the
                // isCancelled value passed in is true.
                if (isDestroyed || isDetached || isCancelled) {
                    return -1
                }

                if (item?.displayNumber != null) {
                    if (key != null && item.displayNumber.lowercase().contains(key!!)) {
                        return 1
                    }
                    val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(item.displayNumber, null)
                    val currentContact = contactNumber?.let { contactNumber.firstContact }
                    if (key != null && currentContact != null && currentContact.getName() != null) {
                        if (currentContact.getName().lowercase().contains(key!!)) {
                            return 1
                        }
                    }
                    // Falls back to the in-memory profile map when neither the number nor a
                    // contact name matched.
                    val zp = zangiProfileService.getProfileFromMap(item?.displayNumber)

                    if (zp != null) {
                        val displayName = zp.displayName
                        val fn = zp.firstName
                        val ln = zp.lastName
                        if (key != null) {
                            if (displayName?.lowercase()?.contains(key!!) == true) {
                                return 1
                            }
                            if (fn?.let { fn.lowercase().contains(key!!) } == true) {
                                return 1
                            }
                            if (ln?.let { ln.lowercase().contains(key!!) } == true) {
                                return 1
                            }
                        }
                    }
                }
                return 0
            }
        })
    }

    /**
     * Runs on a new plain Thread for each call. For each group without a contact, it looks up a
     * cached profile by the E.164 number without '+', then by the display number with '+' removed,
     * and otherwise requests the profile from the server. Whatever was found, even null, is put in
     * the map under the display number, and the row is then refreshed. A failure on one group is
     * caught, so the loop continues with the next.
     */
    override fun backgroundTask(mZangiRecentGroups: List<ZangiRecentGroup>, checkUnknownNumbers: Boolean) {
        Thread(Runnable {
            val notKnownNumbers = ArrayList<String>()
            for (group in mZangiRecentGroups) {
                try {
                    val key = group.displayNumber
                    var contact = ContactList.getContactByFullNumberOrEmail(key, group.displayEmail)
                    if (contact == null) {
                        val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(key)
                        contact = contactNumber?.firstContact
                    }
                    val numberWithoutPlus = ZangiEngineUtils.getE164WithoutPlus(key, ZangiEngineUtils.getZipCode(), true)
                    if (contact == null) {

                        var profile = Engine.getInstance().zangiProfileService.getUserProfile(numberWithoutPlus)

                        if (profile == null) {
                            profile = Engine.getInstance().zangiProfileService.getUserProfile(group.displayNumber.replace("+", ""))
                            if (profile == null) {
                                Engine.getInstance().zangiProfileService.getUserProfileFromServer(group.displayNumber.replace("+", ""))
                            }
                        }
                        Engine.getInstance().zangiProfileService.putProfileInMap(key, profile)
                    }

                    // Each unknown number is added to the list at most once.
                    if (checkUnknownNumbers && !notKnownNumbers.contains(numberWithoutPlus)) {
                        val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(numberWithoutPlus)
                        // A stored number counts as known only when isZangi equals 1.
                        if (contact == null && (contactNumber == null || contactNumber.isZangi != 1)) {
                            notKnownNumbers.add(numberWithoutPlus)
                        }
                    }
                    adapter?.notifyItem(group)
                } catch (e: Exception) {
                }

            }
        }).start()
    }

    /**
     * The dialog title comes from the contact name, or else a profile-derived name. That name
     * falls back to the group name for conference rows without a profile, and to the display
     * number otherwise.
     */
    private fun longClickAction(position: Int) {
        val item = adapter?.getItem(position)
        if (item != null) {
            val contact = ContactsManagerHelper.getContactByKey(item.displayNumber)
            val name = if (contact != null) {
                contact.getName()
            } else {
                val profile = Engine.getInstance().zangiProfileService.getProfileFromMap(item.displayNumber)
                if (profile == null && item.isConferenceCall && item.group != null) {
                    ZangiProfileServiceImpl.setNameByProfile(profile, item.group.name)
                } else {
                    ZangiProfileServiceImpl.setNameByProfile(profile, item.displayNumber)
                }
            }

            // Example: name "+15551234" is numeric once '+' is removed, so the e-mail becomes the
            // title when one exists and Constants.IS_DISPLAY_EMAIL_TURN_ON is set.
            val title = if (!TextUtils.isEmpty(item.displayEmail) && StringUtil.isNumeric(name?.replace("+", ""))
                    && Constants.IS_DISPLAY_EMAIL_TURN_ON) item.displayEmail else name

            val alertDialog = AlertDialogUtils.getAlertDialog(activity)
            alertDialog.setTitle(title)
            alertDialog.setMessage(R.string.delete_all_numbers)
            // Deleting removes every recent entry in the group by id, drops the row from the
            // adapter at once, then reloads the full list with progress.
            alertDialog.setPositiveButton(R.string.delete) { dialog, which ->
                var i = 0
                val size = item.zangiRecentList.size
                while (i < size) {
                    val recent = item.zangiRecentList[i]
                    BaseScreen.getRecentService().removeRecent(recent.id.toString())
                    i++
                }
                mAdapter?.removeItem(position)
                isDeleteContact("screenTabRecent")
                updateAllRecentGroups(true, null)
            }
            alertDialog.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            val alertDialog1 = alertDialog.create()
            alertDialog1.show()
            val window = alertDialog1.window
            window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alertDialog1)
        }
    }

    /**
     * Passes the row to the contact info screen through ContactsManagerHelper's static fields.
     * currentContact may be null when the number has no stored contact.
     */
    private fun onItemClickFunctional(position: Int) {
        val item = mAdapter?.getItem(position)
        if (item != null) {
            var ppSuffix = ZangiEngineUtils.getE164WithoutPlus(item.displayNumber, ZangiEngineUtils.getZipCode(), false)
            val currentContact = ZangiEngine.getInstance().storageService.getContactNumber(item.displayNumber)?.firstContact
            currentContact?.ppUriSuffix = ppSuffix
            ContactsManagerHelper.zangiCurrentContact = currentContact
            ContactsManagerHelper.zangiRecentGroup = item
            ContactsManagerHelper.zangiRecentGroupPosition = position
            ContactsManagerHelper.isRecentInfo = true
            AbstractZangiActivity.startContactInfoACtivity(context, true)
        }
    }

    /**
     * Called on the main thread with a non-null result. An empty result shows the empty layout:
     * "no recents" when there was no key, or "no results" when there was one. The delete item is
     * enabled only for a non-empty list.
     */
    override fun logicOnPostExecute(result: List<ZangiRecentGroup>, key: String?) {
        if (result.isEmpty()) {
            noRecentLayout?.visibility = View.VISIBLE

            if (ZangiStringUtils.isNullOrEmpty(key)) {
                noRecentText?.visibility = View.VISIBLE
                noRecentText?.setText(R.string.no_recent_text)
                noRecentResultActions()
            } else {
                noRecentText?.visibility = View.GONE
                noFoundRecentResultActions()
            }
        } else {
            noRecentLayout?.visibility = View.GONE
        }

        updateList(result, true)

        MenuItemEnability(mMenuItemDelete, if (result.size > 0) true else false)
        progressLayout?.visibility = View.GONE
    }

    private fun noRecentResultActions() {
        view?.noRecentTitle?.setText(R.string.no_recent_title)
        view?.noRecentTitle?.setTextColor(resources.getColor(R.color.color_black_text_color))
    }

    private fun noFoundRecentResultActions() {
        view?.noRecentTitle?.setText(R.string.no_found_results)
        view?.noRecentTitle?.setTextColor(resources.getColor(R.color.bef_text_color_trans_6))
    }

    /**
     * A nested class that keeps no reference to the fragment. Arguments must be passed in order:
     * adapter, then number. Positions are found in the background and notified on the main thread.
     */
    private class UpdateSingleItemAsync : AsyncTask<Any?, Void, List<Int>>() {

        var adapter: RecentAdapter? = null
        var number: String? = null

        override fun doInBackground(vararg objects: Any?): List<Int> {
            adapter = objects[0] as RecentAdapter
            number = objects[1] as String
            return adapter!!.getItemPosition(number!!)
        }

        override fun onPostExecute(integers: List<Int>) {
            super.onPostExecute(integers)

            for (position in integers) {
                adapter?.notifyItemChanged(position)
            }
        }
    }

    /**
     * The delete item's visibility changes only on transitions. For example, going from 3 rows to
     * 0 hides it, going from 0 to 2 shows it, and going from 3 to 5 leaves it unchanged.
     */
    fun updateList(result: List<ZangiRecentGroup>, isFilter: Boolean) {

        val oldSize = adapter?.itemCount ?: 0
        val newSize = result.size

        adapter?.update(result)

        if (oldSize == 0 && newSize > 0) {
            mMenuItemDelete?.isVisible = true
        } else if (newSize == 0 && oldSize > 0) {
            mMenuItemDelete?.isVisible = false
        }

    }

    /**
     * recyclerView was assigned in onCreateView, which runs before this callback.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView?.isNestedScrollingEnabled = true
        }
    }

    /**
     * A nested class that reaches the fragment only through the delegate, so every callback goes
     * through UpdateAllRecentGroupDelegate's methods.
     */
    class UpdateAllRecentGroup(val updateAllRecentGroupDelegate: UpdateAllRecentGroupDelegate,
                               val showProgress: Boolean, val key: String?)
        : AsyncTask<Void, Void, List<ZangiRecentGroup>?>() {

        override fun onPreExecute() {
            // Runs on the main thread before loading. progressVisible decides whether the spinner
            // is actually shown.
            updateAllRecentGroupDelegate.progressVisible(showProgress)
        }

        /**
         * With no key, the full list is returned without checking cancellation or detachment. With
         * a key, the filter runs only if the screen is still alive.
         */
        override fun doInBackground(vararg params: Void?): List<ZangiRecentGroup>? {
            val allLst = BaseScreen.getRecentService().getRecentGroupList(false)

            if (ZangiStringUtils.isNullOrEmpty(key)) {
                return allLst
            }

            if (updateAllRecentGroupDelegate.baseScreenIsDestroyed() || updateAllRecentGroupDelegate.fragmentIsDetached() || isCancelled) {
                return null
            }

            return updateAllRecentGroupDelegate.smailListInUpdateAllRecent(allLst, key, isCancelled)
        }

        override fun onPostExecute(result: List<ZangiRecentGroup>?) {
            // Whenever the screen is gone, the task is cancelled or the result is null, only the
            // spinner is hidden and the list is left untouched.
            if (updateAllRecentGroupDelegate.baseScreenIsDestroyed() || updateAllRecentGroupDelegate.fragmentIsDetached() || isCancelled || result == null) {
                updateAllRecentGroupDelegate.progressGone()
                return
            }
            updateAllRecentGroupDelegate.logicOnPostExecute(result, key)
        }
    }

    /**
     * Removes every NotificationCenter observer registered under this fragment and unregisters
     * both receivers. The fields are nulled so that a later call skips unregistering.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this)
        imageCacheUpdateReceiver?.let { mActivity?.unregisterReceiver(it) }
        imageCacheUpdateReceiver = null
        singleContactAvatarUpdateReceiver?.let { mActivity?.unregisterReceiver(it) }
        singleContactAvatarUpdateReceiver = null
    }
}
