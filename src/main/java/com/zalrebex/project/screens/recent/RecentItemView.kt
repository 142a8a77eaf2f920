/*
 * Builds one row of a recents list entirely in code. An avatar sits at the start, and a vertical
 * column holds the display number above a line with the call count and date/time. At the end is a
 * horizontal group with a round call button and a "join" pill, and a thin divider runs along the
 * bottom. The init block calls the builders in a fixed order, and each builder adds its views into
 * a container that must already be assigned. The public lateinit fields expose the children so an
 * owner can fill in text and images after construction.
 */
package com.zalrebex.project.screens.recent

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.AvatarImageView

/**
 * Siblings are placed with RelativeLayout rules that refer to ids (avatar_image, recent_info,
 * recent_call_count), so each of those ids must stay set on its view for the rules to resolve.
 */
class RecentItemView(context: Context) : RelativeLayout(context) {
    lateinit var avatarImg: AvatarImageView
    lateinit var tvDisplayNumber: TextView
    lateinit var tvRecentCallCount: TextView
    lateinit var tvRecentDateAndTime: TextView
    lateinit var recentInfoLayout: LinearLayout
    private lateinit var displayNumberLayout: LinearLayout
    lateinit var joinLayout: FrameLayout
    lateinit var joinTxt: TextView
    lateinit var recentCallButton: ImageView
    private lateinit var tvRecnetCallCountAndDateLayout: RelativeLayout
    lateinit var divider: View


    /**
     * The display-number column is added before recentInfoLayout exists, yet it can still refer to
     * R.id.recent_info, because RelativeLayout resolves id rules when it measures its children,
     * not when they are added. The divider is added last, so it is drawn over the earlier
     * children.
     */
    init {
        // getDp converts to pixels, so the row is at least 75dp tall even when its content is
        // shorter.
        minimumHeight = getDp(75)
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        createAvatarImage()
        createDisplayNumberLayout()
        createRecentInfoLayout()
        createDivide()
    }

    /**
     * Gives the avatar a fixed square size, using one dimension for both width and height, and
     * centres it vertically. It must be built first in init because its id is the anchor for both
     * the column and the divider.
     */
    private fun createAvatarImage() {
        avatarImg = AvatarImageView(context)
        avatarImg.id = R.id.avatar_image
        avatarImg.setAvatarSizeType(AvatarSizeType.BIG)
        val width = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)
        val height = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)
        val params = RelativeLayout.LayoutParams(width, height)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)
        // The legacy left/right margins and the start/end margins are set to the same values, so
        // the spacing matches whichever pair the platform applies.
        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)
        params.marginEnd = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)
        params.marginStart = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)
        avatarImg.layoutParams = params
        addView(avatarImg)
    }

    /**
     * Must run only after displayNumberLayout has been assigned, since it adds the text view into
     * that layout. Otherwise the lateinit access throws. Single line with end ellipsis keeps long
     * numbers from pushing the row taller.
     */
    private fun createDisplayNumber() {
        tvDisplayNumber = TextView(context)
        tvDisplayNumber.id = R.id.recent_display_number
        tvDisplayNumber.ellipsize = TextUtils.TruncateAt.END
        tvDisplayNumber.setSingleLine(true)
        TextViewCompat.setTextAppearance(tvDisplayNumber, R.style.ContactNameSemiBold)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvDisplayNumber.layoutParams = params
        displayNumberLayout.addView(tvDisplayNumber)
    }

    /**
     * The column is constrained between the avatar's end and the info group's start, so its width
     * is whatever space remains. This is what makes the ellipsizing in its text views take effect.
     */
    private fun createDisplayNumberLayout() {
        displayNumberLayout = LinearLayout(context)
        displayNumberLayout.orientation = LinearLayout.VERTICAL
        displayNumberLayout.setGravity(Gravity.CENTER_VERTICAL)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // START_OF and END_OF are only available from API 17, so older devices fall back to the
        // fixed LEFT_OF and RIGHT_OF rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.START_OF, R.id.recent_info)
        } else {
            params.addRule(RelativeLayout.LEFT_OF, R.id.recent_info)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.avatar_image)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.avatar_image)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        displayNumberLayout.layoutParams = params
        // The number is added before the count/date line, so the vertical LinearLayout shows the
        // number on top.
        createDisplayNumber()
        createRecnetCallCountAndDateLayout()
        addView(displayNumberLayout)
    }

    /**
     * The height is a raw 1 pixel, not 1dp, so the line stays hairline-thin on every density. It
     * starts at the avatar's end, which leaves the avatar area without a line.
     */
    private fun createDivide() {
        divider = View(context)
        divider.setBackgroundResource(R.color.divider_color)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.avatar_image)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.avatar_image)
        }
        divider.layoutParams = params
        addView(divider)
    }

    /**
     * The pill has a fixed 28dp height and a width that wraps its text. It is added into
     * recentInfoLayout after the call button, so it sits after the button in that horizontal
     * group.
     */
    private fun createJoinLayout() {
        joinLayout = FrameLayout(context)

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDp(28))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.rightMargin = getDp(8)
        joinLayout.layoutParams = params
        joinLayout.setBackgroundResource(R.drawable.join_in_recent_background)
        createJoinTxt()
        recentInfoLayout.addView(joinLayout)
    }

    /**
     * The 16dp horizontal margins inside the FrameLayout set the pill's width: the text width plus
     * 32dp.
     */
    private fun createJoinTxt() {
        joinTxt = TextView(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = getDp(16)
        params.rightMargin = getDp(16)
        params.gravity = Gravity.CENTER
        joinTxt.layoutParams = params
        joinTxt.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        joinTxt.textSize = 13f
        joinTxt.gravity = Gravity.CENTER
        joinTxt.text = context.getString(R.string.join)
        joinLayout.addView(joinTxt)
    }

    /**
     * The id set here is the anchor that createRecentDateAndTime places its text after, so this
     * method must run before that one.
     */
    private fun createRecentCallCount() {
        tvRecentCallCount = TextView(context)
        tvRecentCallCount.id = R.id.recent_call_count
        // compoundDrawablePadding only has an effect if a caller attaches a compound drawable,
        // which this builder does not do.
        tvRecentCallCount.compoundDrawablePadding = getDp(2)
        tvRecentCallCount.setPadding(0, getDp(2), 0, 0)
        tvRecentCallCount.maxLines = 1
        tvRecentCallCount.textSize = 14f
        tvRecentCallCount.ellipsize = TextUtils.TruncateAt.END
        tvRecentCallCount.setTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        tvRecentCallCount.layoutParams = params
        tvRecnetCallCountAndDateLayout.addView(tvRecentCallCount)
    }

    /**
     * Sits immediately after the call count with a 5dp gap. The text views share the same top
     * padding, size and colour so that they line up as one line of text.
     */
    private fun createRecentDateAndTime() {
        tvRecentDateAndTime = TextView(context)
        tvRecentDateAndTime.id = R.id.recent_date_time
        tvRecentDateAndTime.maxLines = 1
        tvRecentDateAndTime.textSize = 14f
        tvRecentDateAndTime.ellipsize = TextUtils.TruncateAt.END
        tvRecentDateAndTime.setPadding(0, getDp(2), 0, 0)
        tvRecentDateAndTime.setTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.recent_call_count)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.recent_call_count)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = getDp(5)
        } else {
            params.leftMargin = getDp(5)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        tvRecentDateAndTime.layoutParams = params
        tvRecnetCallCountAndDateLayout.addView(tvRecentDateAndTime)
    }

    /**
     * The button is a 45dp square with 8dp padding on each side, which leaves 45 − 16 = 29dp for
     * the call icon inside the ripple circle.
     */
    private fun createRecentInfoImage() {
        recentCallButton = ImageView(context)
        recentCallButton.id = R.id.recent_call_button
        recentCallButton.setBackgroundResource(R.drawable.circle_backgrount_ripple)
        recentCallButton.setPadding(getDp(8), getDp(8), getDp(8), getDp(8))
        recentCallButton.setImageResource(R.drawable.ic_call_start)
        val params = LinearLayout.LayoutParams(getDp(45), getDp(45))
        recentCallButton.layoutParams = params
        recentInfoLayout.addView(recentCallButton)
    }

    /**
     * Creates the RelativeLayout container before filling it, because both child builders add into
     * it. The container is then appended beneath the display number.
     */
    private fun createRecnetCallCountAndDateLayout() {
        tvRecnetCallCountAndDateLayout = RelativeLayout(context)
        tvRecnetCallCountAndDateLayout.id = R.id.recent_count_date_layout
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvRecnetCallCountAndDateLayout.layoutParams = params
        createRecentCallCount()
        createRecentDateAndTime()
        displayNumberLayout.addView(tvRecnetCallCountAndDateLayout)
    }

    /**
     * recentInfoLayout is assigned before createRecentInfoImage and createJoinLayout run, because
     * both add into it. Calling this again replaces the field and adds a second group to the row.
     */
    fun createRecentInfoLayout() {
        recentInfoLayout = LinearLayout(context)
        recentInfoLayout.id = R.id.recent_info
        recentInfoLayout.gravity = Gravity.CENTER
        recentInfoLayout.minimumHeight = context.resources.getDimensionPixelOffset(R.dimen.padding)
        // Only end padding is set, so the group keeps 8dp from the row's right edge while its top
        // and bottom follow the centred content.
        recentInfoLayout.setPadding(0, 0, getDp(8), 0)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        recentInfoLayout.layoutParams = params
        createRecentInfoImage()
        createJoinLayout()
        addView(recentInfoLayout)
    }
}
