package com.zalrebex.project.bottomPanel

import android.content.Context
import android.view.MotionEvent
import android.widget.ListView

/**
 * A ListView that tells its observer how far each finger drag moves it (positive when the content
 * moves up), so the sticker panel can hide or show its tabs while scrolling.
 */
class ObservableListView(context: Context) : ListView(context) {

    interface ListViewObserver {
        fun onScroll(dy: Float)
    }

    var observer: ListViewObserver? = null
    private var lastY = 0f

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = ev.y
            MotionEvent.ACTION_MOVE -> {
                observer?.onScroll(lastY - ev.y)
                lastY = ev.y
            }
        }
        return super.onTouchEvent(ev)
    }
}
