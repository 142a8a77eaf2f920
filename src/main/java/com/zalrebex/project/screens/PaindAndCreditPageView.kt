/*
 * Builds, entirely in code, a full-size page that stacks three layers in one RelativeLayout: a
 * list, a loading overlay with a centred spinner, and a hidden empty-state block with a large
 * title above a smaller message. The init block adds them in that order, so each later child is
 * drawn over the earlier ones. Nothing here sets text or an adapter, or changes visibility after
 * construction; the public lateinit fields give access to each part for that.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.getDp

class PaindAndCreditPageView(context : Context) : RelativeLayout(context) {
    lateinit var noDataLayout: RelativeLayout
    lateinit var recyclearView: RecyclerView
    lateinit var noDataTex: TextView
    lateinit var noDataTextTitle: TextView
    lateinit var progressLayout: FrameLayout
    lateinit var progressBar: ProgressBar

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The progress overlay keeps the default visibility, so the spinner shows over the list
        // until something hides it.
        createRecyclerarView()
        createProgressLayout()
        createNoDataLayout()
    }

    private fun createNoDataLayout() {
        // Both margins are read from dimension resources before the children exist and then passed
        // in: the title sits _145sdp from the top and the message sits _20sdp below the title.
        val noDataTitleMarging = context.resources.getDimension(R.dimen._145sdp).toInt()
        val noDataMarging = context.resources.getDimension(R.dimen._20sdp).toInt()
        noDataLayout = RelativeLayout(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(CENTER_HORIZONTAL)
        noDataLayout.layoutParams = layoutParams
        noDataLayout.visibility = View.GONE
        createNoDataTextTitle(noDataTitleMarging)
        // The message is placed with a BELOW rule on the id that createNoDataTextTitle sets, so
        // both views have to stay children of the same noDataLayout.
        createNoDataText(noDataMarging)
        addView(noDataLayout)
    }

    private fun createNoDataText(noDataMarging: Int) {
        noDataTex = TextView(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = noDataMarging
        layoutParams.addRule(CENTER_HORIZONTAL)
        // getDp(40) on both sides keeps long, centred message text away from the screen edges.
        layoutParams.leftMargin = getDp(40)
        layoutParams.rightMargin = getDp(40)
        layoutParams.addRule(BELOW, R.id.paind_and_call_no_data_title_id)
        noDataTex!!.layoutParams = layoutParams
        noDataTex.gravity = Gravity.CENTER
        noDataTex.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        noDataTex.setTextSize(14f)
        noDataLayout!!.addView(noDataTex)
    }

    private fun createNoDataTextTitle(noDataTextTopMargin: Int) {
        noDataTextTitle = TextView(context)
        // The message's BELOW rule refers to this id; changing it or removing it detaches the
        // message from the title.
        noDataTextTitle.setId(R.id.paind_and_call_no_data_title_id)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = noDataTextTopMargin
        layoutParams.addRule(CENTER_HORIZONTAL)
        noDataTextTitle!!.layoutParams = layoutParams
        noDataTextTitle.gravity = Gravity.CENTER
        noDataTextTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        noDataTextTitle.setTextSize(30f)
        noDataLayout!!.addView(noDataTextTitle)
    }

    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar!!.layoutParams = layoutParams;
        // progressLayout has to be assigned before this runs, and createProgressLayout does that
        // first; an earlier call would throw on the uninitialised lateinit.
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressLayout = FrameLayout(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        progressLayout.setLayoutParams(layoutParams)
        createProgressBar()
        addView(progressLayout)
    }

    private fun createRecyclerarView() {
        recyclearView = RecyclerView(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        recyclearView!!.layoutParams = layoutParams
        val linearLayoutManager = LinearLayoutManager(context)
        // A default LinearLayoutManager lays rows out vertically.
        recyclearView!!.layoutManager = linearLayoutManager
        addView(recyclearView)
    }
}
