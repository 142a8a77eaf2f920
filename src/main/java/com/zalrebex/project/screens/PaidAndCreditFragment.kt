/*
 * Builds a two-page tabbed screen, paid calls and credit, on top of the toolbar-hosting base
 * fragment. onCreate reads a balance string from the arguments. onCreateView then builds a
 * PaidAndCreditView, moves its TabLayout into the toolbar and connects the ViewPager and both
 * recycler adapters to PaidAndCreditViewModel. The model gets the activity, context and balance
 * text, takes this fragment as its delegate and reports finished page loads through
 * progresBarInPagesVisiblaOrGone. Toolbar search text is sent to the model for the visible page
 * only.
 */
package com.zalrebex.project.screens

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference

class PaidAndCreditFragment : FragmentWithToolBar() , PaidAndCreditViewModel.PaidAndCreditViewModelDelegate {
    companion object {
        val TAG = "javaClass"

    }
    val tv = TypedValue()
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    var balanceText:String? = null
    lateinit var model: PaidAndCreditViewModel
    lateinit var view: PaidAndCreditView
    lateinit var progressLayoutPage1: FrameLayout
    lateinit var progressLayoutPage2: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // balanceText stays null when there are no arguments or no "balance" key, and that null is
        // passed on to loadModel.
        arguments?.let {
            balanceText = it.getString("balance")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        isBackScrollEnabled = true
        isSearchEnabled = true
        toolBar.title = ""

        // With no context, initView is skipped and the empty mainView from the base class is
        // returned.
        if (context != null) {
            view = PaidAndCreditView(context!!)
            initView(view)
        }
        return mainView
    }

    fun initView(view: PaidAndCreditView) {
        mainView.addView(view)

        viewPager = view.viewPager
        tabLayout = view.tabLayout

        // Gives the tab strip the toolbar's minimum height so it fits inside the toolbar once
        // added there.
        tabLayout.minimumHeight = toolBar.minimumHeight
        toolBar.addView(tabLayout)
        tabLayout.setupWithViewPager(viewPager)

        // The model is scoped to this fragment. The activity is held through a WeakReference so
        // the model does not keep it alive. The cast throws if the host is not an
        // AppModeNotifierActivity.
        model = ViewModelProviders.of(this).get(PaidAndCreditViewModel::class.java)
        model.activity = WeakReference(activity as AppModeNotifierActivity)
        model.loadModel(context, balanceText)
        model.delegate = this
        progressLayoutPage1 = view.pag1.progressLayout
        progressLayoutPage2 = view.pag2.progressLayout

        // The page views must reach the pager adapter before it is attached to the ViewPager on
        // the next line.
        model.pagerAdapter.pageList = view.pagesList
        viewPager.adapter = model.pagerAdapter

        val rcclearViewPag1 = view.pag1.recyclearView
        rcclearViewPag1.adapter = model.recyclerAdapterPag1
        val rcclearViewPag2 = view.pag2.recyclearView
        rcclearViewPag2.adapter = model.recyclerAdapterPag2

        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            // Clears the search filter on the page being left by passing an empty string for that
            // tab's position.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {
                    model.onSearchTextChange(it.position, "")
                }
                Log.i(TAG, "onTabUnselected")
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                Log.i(TAG, "onTabSelected")
                // Collapses the toolbar search field so the new page starts with no active search.
                menuSearchItem?.collapseActionView()
            }
        })
    }

    override fun onSearchTextChanged(txt: String?) {
        // The filter goes to the visible page only: index 0 is paid calls and index 1 is credit.
        model.onSearchTextChange(viewPager.currentItem, txt)
    }

    /**
     * Called by the model for page 0 or 1; other values do nothing. The isAdded guard avoids
     * getString, which needs an attached fragment, on a callback that arrives after detachment.
     * The page's spinner is hidden, and if its list is null or empty the no-data placeholder is
     * shown with that page's texts.
     */
    override fun progresBarInPagesVisiblaOrGone(page: Int) {
        if (!isAdded) {
            return
        }
        when (page) {
            0 -> {
                progressLayoutPage1.visibility = View.GONE
                if(model.recyclerAdapterPag1.listPaid == null || model.recyclerAdapterPag1.listPaid!!.isEmpty()) {
                    view.pag1.noDataLayout.visibility = View.VISIBLE
                    view.pag1.noDataTextTitle.text = getString(R.string.no_paid_call_title)
                    view.pag1.noDataTex.text = getString(R.string.no_paid_call_text)
                    return
                }
            }
            1 -> {
                progressLayoutPage2.visibility = View.GONE
                if(model.recyclerAdapterPag2.listCredit == null || model.recyclerAdapterPag2.listCredit!!.isEmpty()) {
                    view.pag2.noDataLayout.visibility = View.VISIBLE
                    view.pag2.noDataTextTitle.text = getString(R.string.no_credit_tite)
                    view.pag2.noDataTex.text = getString(R.string.no_credit_tex)
                }
            }
        }
    }
}
