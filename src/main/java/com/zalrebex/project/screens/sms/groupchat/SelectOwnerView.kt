/*
 * A full-width container that shows either the member list or a "no results" message. The
 * RecyclerView is built in init and placed 80dp from the top with 18dp side margins. The message
 * text is created only when it is first needed, centred 120dp down. setAdapterVisibility switches
 * which of the two is visible.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.getDp
import com.zalrebex.project.R

class SelectOwnerView(context: Context) : RelativeLayout(context) {

    private var _tvNoResult: TextView? = null
    /**
     * Assigned in init through createRecyclerView, so it is set once construction finishes.
     */
    lateinit var recyclerView: RecyclerView
    private val leftRightMargin: Int = 18.getDp()

    init {
        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Being clickable lets the container take touches that land outside the list.
        isClickable = true

        createRecyclerView()
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context!!).also { recyclerView ->
            val layoutManager = LinearLayoutManager(context)
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.topMargin = 80.getDp()
            layoutParams.leftMargin = leftRightMargin
            layoutParams.rightMargin = leftRightMargin


            recyclerView.layoutParams = layoutParams
            recyclerView.layoutManager = layoutManager
            recyclerView.isNestedScrollingEnabled = false

            addView(recyclerView)
        }

    }

    private fun createTvNoResult() {
        _tvNoResult = TextView(context).also { tvNoResult ->
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layoutParams.topMargin = 120.getDp()
            layoutParams.leftMargin = leftRightMargin
            layoutParams.rightMargin = leftRightMargin

            tvNoResult.layoutParams = layoutParams
            tvNoResult.gravity = Gravity.CENTER_HORIZONTAL
            tvNoResult.text = context?.getString(R.string.no_found_results)
            tvNoResult.textSize = 24f
            tvNoResult.setTextColor(ContextCompat.getColor(context, R.color.bef_text_color_trans_6))

            addView(tvNoResult)
        }

    }

    /**
     * Creates and adds the message the first time it is requested. Later calls return the same
     * view.
     */
    private fun getTvNoResult(): TextView {
        if (_tvNoResult == null) {
            createTvNoResult()
        }
        return _tvNoResult!!
    }

    /**
     * true shows the message and hides the list. false shows the list and hides the message only
     * if it already exists, so it never creates the message just to hide it.
     */
    fun setAdapterVisibility(rightVisibility: Boolean) {
        if (rightVisibility) {
            getTvNoResult().visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            _tvNoResult?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }


}
