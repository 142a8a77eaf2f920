/*
 * Builds the admin row of the member list by hand: a title, a description line, a tinted switch
 * and a Lottie loading indicator that is created on first need. configureItem copies one
 * RoomMembersItemInfo into the views. onMeasure sizes the children and stacks the two text rows,
 * and onLayout places them, mirrored when RTL. Switch toggles pass a network check before reaching
 * the adapter through the delegated onChanged.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.TypedValue
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.hidden
import com.zalrebex.project.screens.BaseScreen

class RoomMembersAdapterAdminItem(context: Context, delegate: RoomMembersAdapterAdminItemDelegate) : ViewGroup(context),
    RoomMembersAdapterAdminItemDelegate by delegate {

    /**
     * Read once at construction, so the mirroring chosen here stays for the life of this view.
     */
    private var isRtl: Boolean = OrientationManager.isRtl()
    private val progressBarWidth = 30.getDp().toInt()
    private val progressBarLeftMargin = 10.getDp().toInt()
    private lateinit var allMembersTextView: TextView
    private lateinit var switcherTextView: TextView
    private lateinit var switcher: SwitchCompat
    private var progressBarView: LottieAnimationView? = null

    init {
        allMembersTextView = TextView(context).apply {
            id = R.id.chat_admin_all_members_tv
            text = context.getString(R.string.room_members_all_members_admin)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
            setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        }
        addView(allMembersTextView)
        switcherTextView = TextView(context).apply {
            id = R.id.chat_admin_switcher_tv
            text = context.getString(R.string.room_members_all_members_admin_discription)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_property_text_size))
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        }
        addView(switcherTextView)
        switcher = SwitchCompat(context).apply {
            // A minus sign marks the unchecked state, so index 0 of each color array is the off
            // color and index 1 is the on color.
            val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
            val thumbColors = intArrayOf(ContextCompat.getColor(context, R.color.color_white), ContextCompat.getColor(context, R.color.app_main_color))
            val trackColors = intArrayOf(ContextCompat.getColor(context, R.color.app_gray_4), ContextCompat.getColor(context, R.color.app_main_color_transparent_50))
            DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawable!!), ColorStateList(states, thumbColors))
            DrawableCompat.setTintList(DrawableCompat.wrap(trackDrawable!!), ColorStateList(states, trackColors))
        }
        setSwitcherListener()
        addView(switcher)
    }

    // Created lazily, only once an item needs to show loading
    private fun getProgressBar(): LottieAnimationView {
        if (progressBarView == null) {
            progressBarView = LottieAnimationView(context).apply {
                setAnimation("blue_loading_animation.json")
            }
            addView(progressBarView)
        }
        return progressBarView!!
    }

    var position: Int = 0

    fun configureItem(position: Int, item: RoomMembersItemInfo) {
        this.position = position
        // The listener is removed before isChecked is set, so binding a row does not trigger the
        // network check, the toast or onChanged; setSwitcherListener restores it at the end.
        switcher.setOnCheckedChangeListener(null)
        switcher.isEnabled = item.isEnabled
        switcher.isChecked = item.isChecked
        if (item.isLoading) {
            // getProgressBar returns the same view on each call and adds it as a child only the
            // first time.
            getProgressBar().hidden(false)
            getProgressBar().loop(true)
            getProgressBar().playAnimation()
        } else progressBarView?.apply {
            hidden(true)
            loop(false)
            cancelAnimation()
        }
        setSwitcherListener()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (isRtl) {
            // RTL mirrors the row: the loading bar and the switch start at x 0, and both texts are
            // aligned to the right edge.
            progressBarView?.layout(0,0, progressBarView?.measuredWidth!! + 0, progressBarView?.measuredHeight!! + 0)
            var left = measuredWidth - allMembersTextView.measuredWidth
            allMembersTextView.layout(left,0, left + allMembersTextView.measuredWidth, 0 + allMembersTextView.measuredHeight)
            // The second row starts 10dp under the title, while onMeasure adds 40dp to the text
            // heights; taking 1dp as 1px, a 40px title and a 30px description give a height of 110
            // with the description ending at 80.
            var top = allMembersTextView.measuredHeight + 10.getDp()
            left = measuredWidth - switcherTextView.measuredWidth
            switcherTextView.layout(left,top, left + switcherTextView.measuredWidth, top + switcherTextView.measuredHeight)
            left = 0
            switcher.layout(left,top, left + switcher.measuredWidth, top + switcher.measuredHeight)
        } else {
            allMembersTextView.layout(0,0, 0 + allMembersTextView.measuredWidth, 0 + allMembersTextView.measuredHeight)
            // The bar sits at the right edge less the margin: a width of 400, a bar of 30 and a
            // margin of 10 put it at 360 to 390.
            var left = measuredWidth - (progressBarView?.measuredWidth ?: 0) - progressBarLeftMargin
            progressBarView?.layout(left,0, left + progressBarView?.measuredWidth!!, 0 + progressBarView?.measuredHeight!!)
            val top = allMembersTextView.measuredHeight + 10.getDp()
            left = 0
            // The right edge of the description stops before the switch and the margin, so its
            // layout width can exceed its measured width.
            this.switcherTextView.layout(left,top, measuredWidth - switcher.measuredWidth - progressBarLeftMargin, top + switcherTextView.measuredHeight)
            left = measuredWidth - switcher.measuredWidth
            switcher.layout(left,top, left + switcher.measuredWidth,top + switcher.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The bar is measured as an exact square of progressBarWidth; the switch below is exactly
        // 50dp wide and at most 30dp tall.
        progressBarView?.measure(MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY))
        allMembersTextView.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50.getDp(), MeasureSpec.AT_MOST))
        switcher.measure(MeasureSpec.makeMeasureSpec(50.getDp(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30.getDp(), MeasureSpec.AT_MOST))
        // Uses the width from the current spec. In pixels, width 400, switch 50, margin 10 and 20
        // for the gap leave at most 320.
        switcherTextView.measure(MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(widthMeasureSpec) - switcher.measuredWidth - progressBarLeftMargin - 20.getDp()).coerceAtLeast(0), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(200.getDp(), MeasureSpec.AT_MOST))
        // Height is 20dp plus the title, 20dp more, and the description; the height of the switch
        // is not counted.
        setMeasuredDimension(widthMeasureSpec, 20.getDp() + allMembersTextView.measuredHeight + 20.getDp() + switcherTextView.measuredHeight)
    }

    // Reverts the switch and shows a toast when offline
    fun setSwitcherListener() {
        // Replaces any earlier listener; configureItem relies on this to reattach the listener
        // after binding.
        switcher.setOnCheckedChangeListener { _, isChecked ->
            Engine.getInstance().networkService.let {
                // Online state is read at the moment of the toggle, and only then does onChanged
                // reach the adapter.
                if (it.isOnline) onChanged(isChecked) else {
                    // Setting the opposite value puts the switch back where it was before the
                    // user's toggle.
                    switcher.isChecked = !isChecked
                    BaseScreen.showCustomToast(MainApplication.mainContext, R.string.not_connected)
                }
            }
        }
    }
}
