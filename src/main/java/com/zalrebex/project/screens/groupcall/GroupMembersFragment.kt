/*
 * Hosts a screen for picking chat members to start a group call, inside the toolbar base class.
 * onCreateView builds a GroupMembersFragmentView, gets a view model scoped to this fragment, loads
 * it with `list`, and attaches the model's adapter to the view's recycler. The toolbar call button
 * runs createGroupAndMakeCall, which needs at least two selected members and covers the screen
 * with a progress overlay for a while. Search text goes straight to the model. `parentIsHome` and
 * `list` are read only in onCreateView, so they must be set before the view is created.
 */
package com.zalrebex.project.screens.groupcall

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.screens.FragmentWithToolBar

import java.lang.ref.WeakReference

class GroupMembersFragment : FragmentWithToolBar() {
    companion object {
        val TAG = GroupMembersFragment::class.java.canonicalName
    }

    lateinit var model: GroupMembersViewModel
    /**
     * When false, the toolbar margin is set to STATUS_BAR_BOTTOM. The same value is passed to the
     * view as its statusBarBottom flag.
     */
    var parentIsHome: Boolean = false
    var rootView: GroupMembersFragmentView? = null
    var menu: Menu? = null
    /**
     * Handed to model.loadModel as is and may still be null at that point.
     */
    var list: MutableList<ChatMember>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        if (!parentIsHome) {
            toolBatMargin = ToolBarMargin.STATUS_BAR_BOTTOM
        }
        isBackScrollEnabled = true
        isSearchEnabled = true
        toolBar.title = getString(R.string.new_call)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearanceGroupSettings)

        // Uses the application context when the fragment has none, so the view can still be built.
        rootView = if (context != null) {
            GroupMembersFragmentView(context!!, parentIsHome)
        } else {
            GroupMembersFragmentView(MainApplication.mainContext, parentIsHome)
        }
        mainView.addView(rootView)
        // loadModel runs before the adapter is read on the next lines, so the recycler gets the
        // adapter that loadModel set up.
        model = ViewModelProviders.of(this).get(GroupMembersViewModel::class.java)
        model.loadModel(list, context!!)
        // The model holds the view only weakly.
        model.rootView = WeakReference(rootView)
        rootView?.groupMembersRecyclerView?.adapter = model.mAdapter
        return mainView
    }

    private fun createGroupAndMakeCall() {
        // Nothing happens if the adapter or its selection list is null. With 1 selected member a
        // toast is shown; with 2 or more the overlay appears and the model is asked to create the
        // group.
        if (model.mAdapter?.selectedMembersList?.size != null && model.mAdapter?.selectedMembersList!!.size >= 2) {
            rootView?.progressBarLayout?.visibility = View.VISIBLE
            model.createGroupAndMakeCall()
            // The overlay is hidden after 7000 ms on a timer, however the call request turns out.
            Handler().postDelayed(object : java.lang.Runnable {
                override fun run() {
                    rootView?.progressBarLayout?.visibility = View.GONE
                }

            }, 7000)
        } else if (model.mAdapter?.selectedMembersList?.size != null && model.mAdapter?.selectedMembersList!!.size < 2) {
            Toast.makeText(context, context?.getString(R.string.group_call_members_count_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The back action does not return true, so it also falls through to super.
            android.R.id.home -> {
                activity?.onBackPressed()
            }
            R.id.group_call_menu_button -> {
                createGroupAndMakeCall()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Hides a showing overlay when the screen pauses, so it is not left up when the user comes
        // back.
        if (rootView?.progressBarLayout?.visibility == View.VISIBLE && rootView != null) {
            rootView?.progressBarLayout?.visibility = View.GONE
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The menu is rebuilt on each prepare: it is cleared, then the search view is added, then
        // the call button, which is always shown as an action.
        menu?.clear()
        this.createSearchView(menu)
        menu?.add(0, R.id.group_call_menu_button, 0, getString(R.string.free_call))
                ?.setIcon(R.drawable.chat_phone)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onPrepareOptionsMenu(menu)
    }

    override fun onSearchTextChanged(newTextString: String?) {
        model.onSearchTextChanged(newTextString)
    }

}
