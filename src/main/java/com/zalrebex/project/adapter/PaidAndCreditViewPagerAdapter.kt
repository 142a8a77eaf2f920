/*
 * Serves page views that already exist in pageList to a ViewPager. Each page view is also its own
 * key object. Positions 0 and 1 get fixed titles from string resources.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.zalrebex.project.R
import com.zalrebex.project.screens.PaindAndCreditPageView

class PaidAndCreditViewPagerAdapter(val context: Context) : PagerAdapter() {

    var pageList: MutableList<PaindAndCreditPageView> = ArrayList()

    override fun getCount(): Int {
        return pageList.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Any position after 1 gets an empty title.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.paid_calls)
            1 -> context.getString(R.string.credit)
            else -> ""
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Refreshes the page's inner list before it is attached, so it shows current data again.
        pageList[position].recyclearView.adapter?.notifyDataSetChanged()
        container.addView(pageList[position])
        return pageList[position]
    }
}
