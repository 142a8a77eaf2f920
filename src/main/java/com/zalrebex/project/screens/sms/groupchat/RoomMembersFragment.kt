/*
 * Fragment for the room members screen, with a search-enabled toolbar. onCreateView builds a
 * RoomMembersView inside mainView. onViewCreated then gets a RoomMembersModel from
 * ViewModelProviders, loads it with the context and passes it weak references to the activity and
 * that view, so onCreateView must run first. Search text changes and view destruction are passed
 * on to the model, and the model calls back to show or hide menu items.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.project.R
import com.zalrebex.project.screens.FragmentWithToolBar
import java.lang.ref.WeakReference

class RoomMembersFragment: FragmentWithToolBar(), RoomMembersModelDelegate {

    override fun changeMenuItemsVisability(show: Boolean) {
        menuItemVisibility(show)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any existing items before the superclass handles the menu.
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    private lateinit var model: RoomMembersModel
    private lateinit var roomMembersView: RoomMembersView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        this.isSearchEnabled = true
        this.isBackScrollEnabled = true
        // The theme is set before any view is created, so views built afterwards with this context
        // use it.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        roomMembersView = RoomMembersView(context!!)
        mainView.addView(roomMembersView)
        createAppBarLayout()
        toolBatMargin = ToolBarMargin.STATUS_BAR_BOTTOM
        this.toolBar.title = context?.getString(R.string.room_members_title)
        this.toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearanceGroupSettings)

        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // model is lateinit and is assigned in onViewCreated, which must have run before this
        // call.
        model.onDestroy()
    }

    override fun onSearchTextChanged(text: String?) {
        model.onSearchTextChanged(text)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The model is scoped to this fragment, so the same instance can outlive a view; loadModel
        // still runs on every onViewCreated.
        model = ViewModelProviders.of(this).get(RoomMembersModel::class.java)
        model.loadModel(context)
        (activity as AppCompatActivity).let {
            // Weak references do not keep the activity or the view from being garbage collected.
            model.activity = WeakReference(it)
        }
        model.view = WeakReference(roomMembersView)
    }

}
