/*
 * Builds the premium screen layout in code: a heading TextView followed by a vertical
 * RecyclerView, both inside a RelativeLayout placed below the app bar. The heading must be created
 * before the recycler, because the recycler's layout rule refers to the heading's id. The recycler
 * is public so the fragment can attach an adapter, while the heading stays private.
 */
package com.zalrebex.project.screens.settings.premium

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.getDp

class MyPremiumsFragmentView(context: Context): RelativeLayout(context) {

    private lateinit var tvMySubscriptions: TextView
    lateinit var recycler: RecyclerView

    init {
        val params = LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // These are RelativeLayout params, so the BELOW rule applies only when the parent honours
        // them and contains a view with appbar_id.
        params.addRule(BELOW, R.id.appbar_id)
        layoutParams = params

        createTvMySubscriptions()
        createRecycler()
    }

    private fun createRecycler() {
        recycler = RecyclerView(context)
        val params = LayoutParams(MATCH_PARENT, MATCH_PARENT)
        params.addRule(BELOW, R.id.tv_my_subscription)
        params.setMargins(18.getDp(), 18.getDp(), 18.getDp(), 18.getDp())
        recycler.layoutParams = params

        val manager = LinearLayoutManager(context)
        recycler.layoutManager = manager
        // Fixed size tells the RecyclerView that changes to adapter content do not change its own
        // size, which fits its MATCH_PARENT dimensions.
        recycler.setHasFixedSize(true)

        addView(recycler)
    }

    private fun createTvMySubscriptions() {
        tvMySubscriptions = TextView(context)
        // This id is the anchor for the recycler's BELOW rule.
        tvMySubscriptions.id = R.id.tv_my_subscription
        val params = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.leftMargin = 18.getDp()
        params.topMargin = 18.getDp()
        tvMySubscriptions.layoutParams = params

        tvMySubscriptions.setTextColor(ContextCompat.getColor(context, R.color.my_subscription_text_color))
        // The text is read from MainApplication.mainContext rather than from the view's own
        // context.
        tvMySubscriptions.text = MainApplication.mainContext.getText(R.string.my_subscrption)
        // A plain float passed to textSize is taken as scaled pixels.
        tvMySubscriptions.textSize = 18F
        addView(tvMySubscriptions)
    }
}
