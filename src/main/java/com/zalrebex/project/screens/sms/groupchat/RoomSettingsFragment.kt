/*
 * A fragment for group settings. onCreateView builds a RecyclerView inside mainView and sets the
 * toolbar title and style. onViewCreated then gets a RoomSettingsViewModel scoped to this
 * fragment, gives it a weak reference to the hosting activity, loads it and uses its adapter for
 * the list. The options menu adds three items with fixed ids, and onDestroy hands cleanup to the
 * model when one was created.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.FragmentWithToolBar
import java.lang.ref.WeakReference

class RoomSettingsFragment : FragmentWithToolBar() {

    /**
     * Menu item ids: the edit item is in group 0, and the confirm and leave items share group 1.
     */
    private val ROOM_SETTING_EDIT_CONTACT_ITEM = 91
    private val ROOM_SETTING_CONFIRM_ITEM = 92
    private val ROOM_SETTING_LEAVE_GROUP_ITEM = 93

    private var editItem: MenuItem? = null
    private var confirmItem: MenuItem? = null
    private var leaveItem: MenuItem? = null

    private val leftRightMargin = getDp(18)

    lateinit var recyclerView: RecyclerView
    lateinit var model: RoomSettingsViewModel

    /**
     * Adds the list to mainView, so this must run after super.onCreateView has set mainView up;
     * the list sits 80dp from the top with 18dp on each side.
     */
    private fun createRecyclerView() {
        val context = requireContext()
        recyclerView = RecyclerView(context)
        val layoutManager = LinearLayoutManager(context)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = getDp(80)
        layoutParams.leftMargin = leftRightMargin
        layoutParams.rightMargin = leftRightMargin
        recyclerView.layoutParams = layoutParams
        recyclerView.layoutManager = layoutManager
        // Nested scrolling is off, so the list does not pass its scrolling on to scrolling
        // parents.
        recyclerView.isNestedScrollingEnabled = false
        mainView.addView(recyclerView)
    }

    /**
     * Only the edit item may show on the toolbar, with the editor icon; the other two are always
     * in the overflow menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.clear()
        editItem = menu?.add(0, ROOM_SETTING_EDIT_CONTACT_ITEM, 100, R.string.next_btn)
        confirmItem = menu?.add(1, ROOM_SETTING_CONFIRM_ITEM, 100, R.string.edit)
        leaveItem = menu?.add(1, ROOM_SETTING_LEAVE_GROUP_ITEM, 100, R.string.leave_group_text)

        editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        confirmItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        leaveItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        editItem?.setIcon(R.drawable.ic_editor)
        confirmItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
        leaveItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        isBackScrollEnabled = true

        val context = requireContext()
        // The theme is set before the list and app bar are created, so views built from this
        // context afterwards get the GroupSetting style.
        context.setTheme(R.style.GroupSetting)
        createRecyclerView()
        createAppBarLayout()
        toolBatMargin = ToolBarMargin.STATUS_BAR_BOTTOM
        toolBar.title = context.getString(R.string.group_settings_title)
        toolBar.setTitleTextAppearance(getContext(), R.style.ToolbarTitleAppearanceGroupSettings)
        return mainView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The fragment can be destroyed without onViewCreated ever running, which would leave
        // model uninitialized.
        if (::model.isInitialized) model.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model = ViewModelProviders.of(this).get(RoomSettingsViewModel::class.java)
        // A weak reference keeps the model from holding the activity alive; the cast throws if the
        // host is not an AppCompatActivity.
        model.activity = WeakReference(activity as AppCompatActivity)
        model.loadModel(context)

        // The adapter is read after loadModel, so the list shows whatever adapter the model holds
        // after loading.
        recyclerView.adapter = model.adapter
    }
}
