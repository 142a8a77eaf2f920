/*
 * Shows the premium offer screen. onCreateView builds a PremiumFragmentView and makes its toolbar
 * the activity's action bar with a back arrow. onActivityCreated then wires the view to a
 * PremiumViewModel, sets this fragment as the model's delegate, and starts loadModel. When the
 * model reports subscriptionSuccess, the fragment replaces itself with MyPremiumsFragment.
 */
package com.zalrebex.project.screens.settings.premium

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R

class PremiumFragment : Fragment(), PremiumViewModelDelegate {

    private lateinit var rootView: PremiumFragmentView
    private lateinit var viewModel: PremiumViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PremiumViewModel::class.java)
        viewModel.delegate = this
        // rootView is already set here because onCreateView runs before onActivityCreated.
        rootView.delegate = viewModel
        viewModel.loadModel(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = PremiumFragmentView(context!!)
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(rootView.toolBar)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_arrow_back_blue))
        } else {
            activity.supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back_blue))
        }

        // Without this call the fragment gets no onOptionsItemSelected events, so the back arrow
        // would do nothing here.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id =item.itemId
        if (id == android.R.id.home) {
            activity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun subscriptionSuccess() {
        // The activity's manager is used because frame_container is in the activity layout.
        // commitAllowingStateLoss lets the swap run even after the activity's state has been
        // saved.
        val frgManger = activity?.supportFragmentManager
        val transaction = frgManger?.beginTransaction()?.replace(R.id.frame_container, MyPremiumsFragment())
        transaction?.commitAllowingStateLoss()
    }
}
