/*
 * A custom ViewGroup row for the room settings list. It shows a title on one side and a
 * single-line description on the other, with an optional looping Lottie loading spinner and a
 * 1-pixel divider along the bottom. configureItem binds a RoomSettingsInfoItem and starts or stops
 * the spinner. onMeasure sizes the children and fixes the row height, and onLayout places them,
 * mirrored when OrientationManager reported RTL at construction. The spinner is created lazily
 * through progressBar, so measure, layout and unbinding check _progressBar first so they do not
 * create it, and a click anywhere on the row is forwarded to the delegate.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.hidden
import com.zalrebex.project.utils.ChatUtils

class RoomSettingsAdapterItem(context: Context, private val delegate: RoomSettingsAdapterItemDelegate) : ViewGroup(context), RoomSettingsAdapterItemDelegate {

    /**
     * Title view: one line, truncated with an ellipsis at the end when too wide.
     */
    private val textView: TextView
    private val descTextView : TextView

    private val dividerView : View
    /**
     * Fixed row height of 52dp, set in init and used by onMeasure whatever height the parent
     * offers.
     */
    private val itemHeight : Int

    /**
     * Read once in init, so a layout direction change after construction is not picked up by this
     * row.
     */
    private var isRtl: Boolean = false

    /**
     * Side length of the square spinner, measured EXACTLY in both directions.
     */
    private val progressBarWidth = getDp(30)
    private val progressBarLeftMargin = getDp(10)
    /**
     * Backing field that stays null until some bound item is loading; code that must not create
     * the spinner checks this instead of progressBar.
     */
    private var _progressBar : LottieAnimationView? = null
    /**
     * Any read creates the spinner, loads its animation asset and appends it as the last child, so
     * callers that only want to hide or skip it must test _progressBar first.
     */
    private val progressBar: LottieAnimationView
        get() {
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context)
                _progressBar?.setAnimation("blue_loading_animation.json")
                addView(_progressBar)
            }
            return _progressBar!!
        }

    /**
     * Set only by configureItem, so reading it before the first bind throws
     * UninitializedPropertyAccessException; the delegate gets the whole row and can read source
     * and position from it.
     */
    lateinit var source: RoomSettingsInfoItem
    var position: Int = 0


    init {
        this.itemHeight = getDp(52)
        isRtl = OrientationManager.isRtl()

        textView = TextView(context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        textView.maxLines = 1
        textView.isSingleLine = true
        textView.setEllipsize(TextUtils.TruncateAt.END)

        addView(textView)

        descTextView = TextView(context)
        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_property_text_size))
        descTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        descTextView.maxLines = 1
        descTextView.isSingleLine = true
        descTextView.setEllipsize(TextUtils.TruncateAt.END)

        addView(descTextView)

        dividerView = View(context)
        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        addView(dividerView)

        // Clicks go through this row's own onItemClicked override, which passes the row to the
        // delegate.
        setOnClickListener { onItemClicked(this) }
        // Resolves the theme's selectableItemBackground attribute to a drawable resource id, which
        // gives the row standard press feedback.
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }


    /**
     * Rows are reused, so each bind must reset the spinner state a previous item may have left
     * running, as well as the texts and the enabled flag.
     */
    fun configureItem(position: Int, item: RoomSettingsInfoItem) {
        this.position = position
        this.source = item

        textView.text = item.text
        descTextView.text = item.description

        if (item.isLoading) {
            progressBar.hidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else {
            // Only stop a spinner that already exists; reading progressBar here would create one
            // just to hide it.
            if (_progressBar != null) {
                progressBar.hidden(true)
                progressBar.loop(false)
                progressBar.cancelAnimation()
            }
        }
        // A disabled row gets no click from touch, so onItemClicked is not reached for items
        // marked not enabled.
        isEnabled = item.isEnabled
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // Children are centred vertically as (row height − child height) / 2; for example, a
        // 52-pixel row with a 20-pixel text gives a top of 16.
        val textLeftMargin = (measuredHeight - textView.measuredHeight) / 2

        if (isRtl) {
            var descLeftMargin = (measuredHeight - descTextView.measuredHeight) / 2
            descTextView.layout(0, descLeftMargin, descTextView.measuredWidth, descLeftMargin + descTextView.measuredHeight)

            if (_progressBar != null) {
                descLeftMargin = (measuredHeight - progressBar.measuredHeight) / 2
                // In RTL the description starts at the left edge and the spinner sits to its
                // right, after one 10dp margin.
                val progressBarLeft = descTextView.measuredWidth + progressBarLeftMargin
                progressBar.layout(progressBarLeft, descLeftMargin, progressBarLeft + progressBar.measuredWidth, descLeftMargin + progressBar.measuredHeight)
            }

            // The title is right-aligned in RTL.
            val textViewLeft = measuredWidth - textView.measuredWidth
            textView.layout(textViewLeft, textLeftMargin, textViewLeft + textView.measuredWidth, textLeftMargin + textView.measuredHeight)
        } else {
            textView.layout(0, textLeftMargin, textView.measuredWidth, textLeftMargin + textView.measuredHeight)

            if (_progressBar != null) {
                val descLeftMargin = (measuredHeight - progressBar.measuredHeight) / 2
                // In LTR the spinner ends two margins before the right-aligned description; with
                // width 300, description 100, spinner 30 and margin 10, left = 300 − 100 − 30 − 20
                // = 150, so it spans 150–180 and the description starts at 200.
                val progressBarLeft = measuredWidth - descTextView.measuredWidth - progressBar.measuredWidth - progressBarLeftMargin * 2
                progressBar.layout(progressBarLeft, descLeftMargin, progressBarLeft + progressBar.measuredWidth, descLeftMargin + progressBar.measuredHeight)
            }

            var descLeftMargin = (measuredHeight - descTextView.measuredHeight) / 2
            var descLeft = measuredWidth - descTextView.measuredWidth
            // If the right-aligned description would start inside the title, it is moved to 10dp
            // after the title's measured width instead.
            if (descLeft < textView.measuredWidth) {
                descLeft = textView.measuredWidth + getDp(10)
            }
            descTextView.layout(descLeft, descLeftMargin, descLeft + descTextView.measuredWidth, descLeftMargin + descTextView.measuredHeight)
        }

        // Puts the divider flush with the bottom of the row: top = row height − divider height.
        val dividerLeftMargin = measuredHeight - dividerView.measuredHeight
        dividerView.layout(0, dividerLeftMargin, 0 + dividerView.measuredWidth, dividerLeftMargin + dividerView.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The title is measured exactly one text line tall plus 5dp.
        textView.measure(
                MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(
                        ChatUtils.getTextHeight(textView.text.toString(), textView.paint) + getDp(5), MeasureSpec.EXACTLY))

        // The description's width limit is whatever the title text leaves, minus 2dp, so the two
        // rarely collide.
        val textWidth = ChatUtils.getTextWidth(textView.text.toString(), textView.paint)
        descTextView.measure(
                MeasureSpec.makeMeasureSpec(widthMeasureSpec - textWidth - getDp(2), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(
                        ChatUtils.getTextHeight(descTextView.text.toString(), descTextView.paint) + getDp(5), MeasureSpec.EXACTLY))

        if (_progressBar != null) {
            progressBar.measure(
                    MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY))
        }

        dividerView.measure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY))

        // The row's height is always itemHeight, whatever heightMeasureSpec asks for.
        setMeasuredDimension(widthMeasureSpec, itemHeight)
    }

    /**
     * Implementing the delegate interface lets the init click listener and external callers share
     * one path to the real delegate.
     */
    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        delegate.onItemClicked(item)
    }
}
