/*
 * Lays out the members screen as one RecyclerView placed a fixed offset down, with equal side
 * margins. onMeasure gives it the parent's width spec and the height left below the offset, and
 * onLayout stretches it to the view's bottom.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.getDp

internal class RoomMembersView(context: Context): ViewGroup(context) {

    private val leftRightMargin = getDp(18)
    private val topM = getDp(100)

    var recyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        isNestedScrollingEnabled = false

        this@RoomMembersView.addView(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        recyclerView.layout(leftRightMargin, topM, measuredWidth - leftRightMargin, bottom - top)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a 500 spec with a 300 offset leaves 200; the parent's mode is kept.
        val listHeight = maxOf(0, View.MeasureSpec.getSize(heightMeasureSpec) - topM)
        recyclerView.measure(widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(listHeight, View.MeasureSpec.getMode(heightMeasureSpec)))

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
