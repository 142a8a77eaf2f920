/*
 * Frame that holds a full-size RecyclerView and, when asked, builds a centered "no gifs" message
 * layout on top of it. While attached to a window it listens for STICKER_ITEM_PARAMS_CHANGED and
 * then sets the list's bottom padding from the delegate. Listening starts in onAttachedToWindow
 * and stops in onDetachedFromWindow. The message layout is built lazily through getNoGifLayout.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.utils.ProjectUtils

class ChatSmileViewBottomAdapterGifItem(context: Context) : FrameLayout(context) {


    interface ChatSmileViewBottomAdapterGifItemDelegate {
        val bottomPadding: Int
    }

    var recyclerView: RecyclerView? = null
    var delegate: ChatSmileViewBottomAdapterGifItemDelegate? = null

    /**
     * Stays null until getNoGifLayout first builds it.
     */
    var _noGifLayout: LinearLayout? = null

    init {
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParams = params
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isNestedScrollingEnabled = true
        }
        // The list reuses the same full-size params object as this frame.
        recyclerView = RecyclerView(context).apply {
            layoutParams = params
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            visibility = View.VISIBLE
        }
        addView(recyclerView)
    }

    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED) { obj ->
            recyclerView?.run {
                // Padding falls back to 0 when no delegate is set.
                setPadding(0, 0, 0, delegate?.bottomPadding ?: 0)
            }
        }
    }

    /**
     * Builds a vertical, centered layout holding a title line and a smaller description line, then
     * adds it as this frame's last child, above the list.
     */
    private fun createNoGifLayout() {
        _noGifLayout = LinearLayout(context)
        // This local shadows the view's own layoutParams property, so each later assignment in
        // this method changes only the local, not this frame.
        var layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        _noGifLayout?.run {
            this.layoutParams = layoutParams
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        var txtNoGifTitle = TextView(context)
        txtNoGifTitle.gravity = Gravity.CENTER

        txtNoGifTitle.text = resources.getString(R.string.no_gifs_title)
        txtNoGifTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        // API 23 and later use the themed getColor overload, and older versions use the theme-less
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            txtNoGifTitle.setTextColor(resources.getColor(R.color.recent_stick_text_color, context.theme))
        } else {
            txtNoGifTitle.setTextColor(resources.getColor(R.color.recent_stick_text_color))
        }
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Leaves a 10 dp gap between the title and the description.
        layoutParams.bottomMargin = ProjectUtils.dpToPx(10)
        txtNoGifTitle.layoutParams = layoutParams

        _noGifLayout?.addView(txtNoGifTitle)

        var txtNoGifDesc = TextView(context)
        txtNoGifDesc.gravity = Gravity.CENTER
        txtNoGifDesc.text = resources.getString(R.string.no_gifs_desc)
        txtNoGifDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            txtNoGifDesc.setTextColor(resources.getColor(R.color.recent_stick_text_color, context.theme))
        } else {
            txtNoGifDesc.setTextColor(resources.getColor(R.color.recent_stick_text_color))
        }
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        txtNoGifDesc.layoutParams = layoutParams

        _noGifLayout?.addView(txtNoGifDesc)

        addView(_noGifLayout)
    }

    fun getNoGifLayout(): LinearLayout {
        // The first call builds and attaches the layout, and later calls return that same
        // instance.
        if (_noGifLayout == null) {
            createNoGifLayout()
        }
        return _noGifLayout!!
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration happens again on every attach, paired with removal on detach.
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes every registration made with this view as observer.
        NotificationCenter.removeObserver(this)
    }
}
