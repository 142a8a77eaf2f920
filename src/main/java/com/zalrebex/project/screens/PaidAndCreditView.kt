/*
 * Builds the paid-and-credit layout in code: a RelativeLayout that fills its parent below the app
 * bar and holds a full-size ViewPager. It also creates two page views, kept in pagesList rather
 * than added as children, for the pager adapter to show. Its TabLayout, with two titled tabs, is
 * built but never added here; it carries Toolbar layout params so the fragment can place it in its
 * toolbar.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.google.android.material.tabs.TabLayout

class PaidAndCreditView(context: Context) : RelativeLayout(context) {
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var pagesList : MutableList<PaindAndCreditPageView>
    lateinit var pag1: PaindAndCreditPageView
    lateinit var pag2: PaindAndCreditPageView

    init {
        val viewParam = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // BELOW only takes effect when the parent is a RelativeLayout with a sibling that has the
        // id appbar_id.
        viewParam.addRule(BELOW, R.id.appbar_id)
        layoutParams = viewParam
        createViewPager()
        createViewPagerPages()
        createTabLayout()
    }
    fun createTabLayout(){
        // Wrapping the context in ContextThemeWrapper applies SharedMediaTabLayoutStyle to the
        // TabLayout.
        tabLayout = TabLayout(ContextThemeWrapper(context, R.style.SharedMediaTabLayoutStyle))
        // Toolbar params match where the fragment adds this view. The height is 56 passed through
        // getDp.
        val param = Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT,getDp(56))
        param.gravity = Gravity.CENTER_HORIZONTAL
        tabLayout.layoutParams = param
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.isTabIndicatorFullWidth = true
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.color_white))
        // Normal and selected text share one color, so only the indicator marks the selected tab.
        tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.color_white), ContextCompat.getColor(context, R.color.color_white))
        initTab()
    }
    fun createViewPager() {
        viewPager = ViewPager(context)
        val viewParam = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        viewPager.layoutParams = viewParam
        addView(viewPager)
    }
    fun createViewPagerPages(){
        // List order sets pager positions: pag1 is position 0 (paid calls) and pag2 is position 1
        // (credit), matching the tab order in initTab.
        pagesList = mutableListOf()
        pag1 = PaindAndCreditPageView(context)
        pag2 = PaindAndCreditPageView(context)

        pagesList.add(pag1)
        pagesList.add(pag2)
    }

    fun initTab() {
        val tab1 = tabLayout.newTab()
        tab1.text = context.getString(R.string.paid_calls)

        val tab2 = tabLayout.newTab()
        tab2.text = context.getString(R.string.credit)

        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(tab1)
        tabLayout.addTab(tab2)

    }


}
