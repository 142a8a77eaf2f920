/*
 * Shows the premium subscriptions screen inside the toolbar fragment's container. onCreateView
 * sets up the toolbar and adds a MyPremiumsFragmentView to mainView. onActivityCreated, which runs
 * afterwards, gets the view model, loads its adapter and attaches that adapter to the recycler.
 * The toolbar's home button calls the activity's back handling.
 */
package com.zalrebex.project.screens.settings.premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.screens.FragmentWithToolBar

class MyPremiumsFragment: FragmentWithToolBar() {

    private lateinit var rootView: MyPremiumsFragmentView
    private lateinit var viewModel: MyPremiumsFragmentViewModel


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // loadModel runs on every activity creation, so a retained view model builds a new adapter
        // each time.
        viewModel = ViewModelProviders.of(this).get(MyPremiumsFragmentViewModel::class.java)
        viewModel.loadModel()

        rootView.recycler.adapter = viewModel.adapter
        rootView.recycler.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        isBackScrollEnabled = true
        isSearchEnabled = false
        toolBar.setTitle(this.getString(R.string.premium))
        (activity as AppCompatActivity).setSupportActionBar(toolBar)


        // MainApplication.mainContext is used when the fragment has no context.
        rootView = context?.let { MyPremiumsFragmentView(it) } ?: MyPremiumsFragmentView(MainApplication.mainContext)

        mainView.addView(rootView)

        return mainView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
            }
        }
        // A home press still returns the superclass result.
        return super.onOptionsItemSelected(item)
    }
}
