/*
 * Builds a horizontal bar, one action bar tall, with a close control, a selection count and a
 * right-aligned row of icon buttons made from the tag-to-drawable map given to the constructor.
 * All views are created once in init through createExtendedBar, so the map must be non-null then.
 * Each click is forwarded to delegate.buttonsClick as an integer: a button's map key, or 0 for the
 * close area. Callers later look buttons up by tag to toggle them, update the count text, or show
 * and hide the whole bar.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.getDp

class ExtendedBar(context: Context, map: LinkedHashMap<Int, Int>): LinearLayout(context) {
    /**
     * Read only while building in init; replacing it later does not rebuild the buttons.
     */
    var map: LinkedHashMap<Int, Int>? = map
    var countOfSelectionTextView: TextView? = null
    var closeButton: ImageView? = null
    var linearLayout: LinearLayout? = null
    var delegate: ExtendedBarDelegate? = null
    /**
     * Holds the buttons in map order, because LinkedHashMap iterates in insertion order. Tag
     * lookups search this list.
     */
    var buttonsList = ArrayList<ImageView>()

    init {
        var actionBarHeight = 0
        val tv = TypedValue()
        // If the theme does not resolve actionBarSize, the height stays 0 and the bar has no
        // height.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics);
        }
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight)
        setPadding(0, 0, getDp(2), 0)
        orientation = HORIZONTAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        clipChildren = false
        gravity = Gravity.CENTER_VERTICAL
        // Being clickable, the bar consumes touches on its empty areas instead of letting them
        // reach views beneath it.
        setClickable(true)

        createExtendedBar()
    }

    fun createButton(tag: Int, drawable: Int): ImageView {
        val button = ImageView(context)
        button.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        button.tag = tag
        button.setPadding(
            context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
            context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
            context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
            context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        )
        button.setImageResource(drawable)
        button.setBackgroundResource(R.drawable.extend_bar_click_riple)
        button.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The listener uses the captured tag parameter, not the view's tag at click time.
                // A null delegate means the click is ignored, and it can be set after
                // construction.
                delegate?.buttonsClick(tag)
            }
        })
        return button
    }

    fun createExtendedBar() {
        val relativeLayout = RelativeLayout(context)
        relativeLayout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        relativeLayout.tag = 2
        relativeLayout.setPadding(context.resources.getDimensionPixelOffset(R.dimen.extend_bar_close_relative_padding), 0, 0, 0)
        relativeLayout.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The close area always reports 0, so a map key of 0 could not be told apart from
                // close.
                delegate?.buttonsClick(0)
            }
        })
        addView(relativeLayout)

        val closeImageView = ImageView(context)
        closeImageView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        closeImageView.setPadding(
            context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
            context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
            context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
            context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        )
        closeImageView.setImageResource(R.drawable.ic_close_panel)
        closeImageView.setBackgroundResource(R.drawable.extend_bar_click_riple)
        // The close image has no listener of its own, so taps on it reach the container's
        // listener.
        relativeLayout.addView(closeImageView)

        countOfSelectionTextView = TextView(context)
        countOfSelectionTextView?.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        countOfSelectionTextView?.isSingleLine = true
        // Shows "1" until setCount replaces it.
        countOfSelectionTextView?.text = "1"
        countOfSelectionTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        countOfSelectionTextView?.setTextSize(20f);
        countOfSelectionTextView?.setPadding(context.resources.getDimensionPixelOffset(R.dimen.extend_bar_count_button_padding), 0, 0, 0)
        var typeface = Typeface.DEFAULT_BOLD
        countOfSelectionTextView?.setTypeface(typeface)
        addView(countOfSelectionTextView)

        linearLayout = LinearLayout(context)
        // The row fills the remaining width and its END gravity pushes the buttons to the right
        // edge.
        var params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        linearLayout?.layoutParams = params
        linearLayout?.gravity = Gravity.END
        linearLayout?.orientation = HORIZONTAL

        // Throws if map is null. Each entry becomes one button, keyed and drawn from the key and
        // value.
        map!!.forEach { (t, u) ->
            val button = createButton(t, u)
            buttonsList.add(button)
            linearLayout?.addView(button)
        }

        addView(linearLayout)
    }

    /**
     * Only the first button whose tag equals the given value is changed, and a missing tag does
     * nothing. False uses GONE, so the remaining buttons close the gap. For example,
     * isShowInfoOrCopyOrReplyButton(false, 5) removes the button with tag 5 from the layout.
     */
    fun isShowInfoOrCopyOrReplyButton(boolean: Boolean, tag: Int) {
        val button = buttonsList.filter {
            it.tag == tag
        }

        val list = button.toMutableList()
        if (list.isEmpty()) return

        if (boolean) {
            button.get(0).visibility = View.VISIBLE
        } else {
            button.get(0).visibility = View.GONE
        }
    }

    /**
     * Returns the first button with a matching tag, or null when none was created for it.
     */
    fun getItemByTag(tag: Int): ImageView? {
        val button = buttonsList.filter {
            it.tag == tag
        }

        val list = button.toMutableList()
        if (list.isEmpty()) return null
        return button.get(0)
     }

    fun setCount(count: String) {
        // The text view is always assigned in createExtendedBar during init, so it is non-null
        // after construction.
        countOfSelectionTextView!!.text = count
    }

    fun getCount(): String {
        return ""
    }

    fun hide() {
        // GONE also gives up the bar's layout space, unlike INVISIBLE.
        visibility = GONE
    }

    fun show() {
        visibility = VISIBLE
    }

    /**
     * Implemented by the host to react to clicks, receiving a map key or 0 for close.
     */
    interface ExtendedBarDelegate {
        fun buttonsClick(tag: Int)
    }
}
