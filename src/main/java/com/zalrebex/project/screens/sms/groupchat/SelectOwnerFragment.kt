/*
 * Hosts the owner-selection list inside a fragment with a toolbar. onCreateView builds the
 * SelectOwnerView and the toolbar. onViewCreated then gets the view model, gives it the activity,
 * attaches the model's adapter to the list and registers this fragment as the model's delegate.
 * From then on, search text goes to the model, and the model calls back into setAdapterVisibility
 * to switch between the list and the empty-result text.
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

class SelectOwnerFragment : FragmentWithToolBar(), SelectOwnerViewModel.SelectOwnerViewModelDelegate {
    lateinit var selectOwnerView: SelectOwnerView
    lateinit var model: SelectOwnerViewModel

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu before the superclass adds its own.
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        isSearchEnabled = true
        isBackScrollEnabled = true

        // The theme is set on the context before the view and the toolbar are built from it.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        selectOwnerView = SelectOwnerView(context!!)
        mainView.addView(selectOwnerView)

        createAppBarLayout()
        toolBatMargin = FragmentWithToolBar.ToolBarMargin.STATUS_BAR_BOTTOM

        toolBar.title = context?.getString(R.string.owner_select_fragment_title)

        return mainView
    }

    override fun onDestroy() {
        super.onDestroy()

        // model is assigned in onViewCreated; a fragment whose view was never created has none.
        if (::model.isInitialized && activity?.isChangingConfigurations != true) {
            model.onDestroy()
        }
    }

    override fun onSearchTextChanged(text: String?) {
        // Depends on onViewCreated having run, because model is lateinit.
        model.onSearchTextChanged(text)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        model = ViewModelProviders.of(this).get(SelectOwnerViewModel::class.java)

        // The model can outlive the fragment across configuration changes, so it receives the
        // activity only through a weak reference.
        model.activity = WeakReference(activity as AppCompatActivity)

        selectOwnerView.recyclerView.apply {
            adapter = model.adapter
        }

        model.delegate = this
    }

    override fun setAdapterVisibility(rightVisibility: Boolean) {
        selectOwnerView.setAdapterVisibility(rightVisibility)
    }
}
