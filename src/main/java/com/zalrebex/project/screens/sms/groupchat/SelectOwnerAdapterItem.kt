/*
 * Draws one selectable member row in a ViewGroup that places its own children: an avatar, the
 * member's name or number, a role label, and a looping loading animation shown only while the item
 * is loading. configureItem copies a SelectOwnerInfoItem into the child views and records the
 * row's position. onMeasure then sizes each child and fixes the row height, and onLayout places
 * the children in mirrored order depending on the right-to-left flag. The loading view is not
 * created until the first loading item, and once it exists it always reserves space beside the
 * role label. Clicks are passed out through the delegate with the recorded position.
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
import com.zalrebex.project.getDp
import com.zalrebex.project.hidden
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.utils.ChatUtils

/**
 * The row implements the same delegate interface it is given, so its own click listener calls
 * onItemClicked, which hands the call straight to that delegate.
 */
class SelectOwnerAdapterItem(context: Context, private val delegate: SelectOwnerAdapterItemDelegate) : ViewGroup(context), SelectOwnerAdapterItemDelegate {

    /**
     * Read once at construction, so a row keeps the direction it was created with.
     */
    private val isRtl = OrientationManager.isRtl()
    private val numberTextView = TextView(context)
    private val roleTextView = TextView(context)
    private val avatarImageView = AvatarImageView(context)
    /**
     * Stays null until an item is configured with isLoading. Measure, layout and the non-loading
     * branch test this field instead of the getter, because reading the getter would create the
     * animation view.
     */
    private var _progressBar: LottieAnimationView? = null
    private val itemHeight: Int = 52.getDp()
    private val numberTextViewLeftMargin: Int = 18.getDp()
    private val progressBarWidth = 30.getDp()
    private val progressBarLeftMargin = 10.getDp()

    /**
     * Both source and position are set only by configureItem. The click handler reports position.
     */
    public var source: SelectOwnerInfoItem? = null
    var position: Int = 0

    // Created lazily the first time an item shows its loading state
    private val progressBar: LottieAnimationView
        get() {
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context).also { progressBar ->
                    progressBar.setAnimation("blue_loading_animation.json")
                    addView(progressBar)
                }
            }

            // The assertion holds because the branch above assigns the field whenever it is null.
            return _progressBar!!
        }

    init {
        numberTextView.textSize = 16f
        numberTextView.setTextColor(ContextCompat.getColor(context,R.color.primary_text_color_in_settings_page))
        numberTextView.maxLines = 1
        numberTextView.ellipsize = TextUtils.TruncateAt.END

        addView(numberTextView)

        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView)

        roleTextView.textSize = 14f
        roleTextView.setTextColor(ContextCompat.getColor(context,R.color.additional_text_color_in_settings_page))
        roleTextView.maxLines = 1

        addView(roleTextView)

        setOnClickListener {
            // Reports the position from the latest configureItem call, so a recycled row reports
            // the item it currently shows.
            onItemClicked(position, this)
        }

        val outValue = TypedValue()
        // With resolveRefs true, outValue.resourceId is the theme's selectable-background
        // drawable, which gives the row its pressed-state feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
    ) {
        // In right-to-left layout, the role label sits at the left edge with the loading bar just
        // right of it. The avatar sits flush right, and the name fills the space between them.
        if (isRtl) {
            var roleTextViewTop = (measuredHeight - roleTextView.measuredHeight) / 2
            // The label's box starts 2dp above its centred top and ends 3dp below its measured
            // bottom.
            roleTextView.layout(0,
                roleTextViewTop - 2.getDp(),
                roleTextView.measuredWidth,
                roleTextViewTop + roleTextView.measuredHeight + 3.getDp())

            if (_progressBar != null) {
                val progressBarTop = (measuredHeight - progressBar.measuredHeight) / 2
                // The bar begins progressBarLeftMargin (10dp) past the role label.
                val progressBarLeft = roleTextView.measuredWidth + progressBarLeftMargin

                progressBar.layout(progressBarLeft, progressBarTop, progressBarLeft + progressBar.measuredWidth, progressBarTop + progressBar.measuredHeight)
            }

            val avatarViewTop = (measuredHeight - avatarImageView.measuredHeight) / 2
            val avatarViewLeft = measuredWidth - avatarImageView.measuredWidth

            avatarImageView.layout(avatarViewLeft,
                avatarViewTop,
                avatarViewLeft + avatarImageView.measuredWidth,
                avatarViewTop + avatarImageView.measuredHeight)

            val numberTextViewTop = (measuredHeight - numberTextView.measuredHeight) / 2
            // This is the leftmost start for the name. With a 40dp role label it is 40 + 10 =
            // 50dp, and once the bar exists it grows by 30 + 2×10 to 100dp.
            var numberTextViewMinLeft = roleTextView.measuredWidth + progressBarLeftMargin

            if (_progressBar != null) {
                numberTextViewMinLeft += progressBar.measuredWidth + progressBarLeftMargin * 2
            }

            // The name is pushed against the avatar side unless that would cross the minimum. For
            // example, with width 360, avatar 40 and name 200: 360 − (40 + 18 + 200) = 102, which
            // is greater than 50, so the name starts at 102. A 300-wide name gives 2, so the name
            // starts at 50 instead.
            val numberTextViewLeft = maxOf(numberTextViewMinLeft, measuredWidth - (avatarImageView.measuredWidth + numberTextViewLeftMargin + numberTextView.measuredWidth))
            // The name stops progressBarLeftMargin short of the avatar. Its left edge comes from
            // its measured width plus the 18dp margin, but never reaches the role label or bar.
            val numberTextViewRight = measuredWidth - avatarImageView.measuredWidth - progressBarLeftMargin

            numberTextView.layout(numberTextViewLeft,
                numberTextViewTop - 1.getDp(),
                numberTextViewRight,
                numberTextViewTop + numberTextView.measuredHeight + 2.getDp())
        } else {
            // In left-to-right layout, the avatar sits at the left edge and the role label sits
            // flush right. The bar goes left of the label, and the name fills the space between.
            val avatarViewTop = (measuredHeight - avatarImageView.measuredHeight) / 2

            avatarImageView.layout(0, avatarViewTop, avatarImageView.measuredWidth, avatarViewTop + avatarImageView.measuredHeight)

            var roleTextViewTop = (measuredHeight - roleTextView.measuredHeight) / 2
            var roleTextViewLeft = measuredWidth - roleTextView.measuredWidth
            roleTextView.layout(roleTextViewLeft,
                roleTextViewTop - 2.getDp(),
                roleTextViewLeft + roleTextView.measuredWidth,
                roleTextViewTop + roleTextView.measuredHeight + 3.getDp())

            if (_progressBar != null) {
                val progressBarTop = (measuredHeight - progressBar.measuredHeight) / 2
                // The bar's right edge ends up 2 × progressBarLeftMargin (20dp) before the role
                // label's left edge.
                val progressBarLeft = measuredWidth - roleTextView.measuredWidth - progressBar.measuredWidth - progressBarLeftMargin * 2

                progressBar.layout(progressBarLeft, progressBarTop, progressBarLeft + progressBar.measuredWidth, progressBarTop + progressBar.measuredHeight)
            }

            val numberTextViewTop = (measuredHeight - numberTextView.measuredHeight) / 2
            // The name starts 18dp after the avatar.
            val numberTextViewLeft = avatarImageView.measuredWidth + numberTextViewLeftMargin
            // The name ends 10dp before the role label. With the bar present it ends a further 30
            // + 20 = 50dp earlier, that is at width − role − 60dp, which is 10dp before the bar's
            // left edge at width − role − 50dp.
            var numberTextViewRight = measuredWidth - roleTextView.measuredWidth - progressBarLeftMargin

            if (_progressBar != null) {
                numberTextViewRight -= progressBar.measuredWidth + progressBarLeftMargin * 2
            }

            numberTextView.layout(numberTextViewLeft,
                numberTextViewTop - 1.getDp(),
                numberTextViewRight,
                numberTextViewTop + numberTextView.measuredHeight + 2.getDp())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The name's height is exact: its text height plus 5dp. Layout then widens this box by 1dp
        // above and 2dp below.
        numberTextView.measure(
            MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(ChatUtils.getTextHeight(numberTextView.text.toString(), numberTextView.paint)  + 5.getDp(), MeasureSpec.EXACTLY),
        )

        // The avatar is a square of the SMALL size, which matches the avatarSizeType set in init.
        val avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)

        avatarImageView.measure(
            MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY),
        )

        // The role label is measured exactly to its text plus 2dp wide and 4dp tall. Both layout
        // branches use this width to position the name and the bar.
        roleTextView.measure(
            MeasureSpec.makeMeasureSpec(ChatUtils.getTextWidth(roleTextView.text.toString(), roleTextView.paint)  + 2.getDp(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(ChatUtils.getTextHeight(roleTextView.text.toString(), roleTextView.paint)  + 4.getDp(), MeasureSpec.EXACTLY),
        )

        // The bar is measured only once it exists, as a 30dp square.
        if (_progressBar != null) {
            progressBar.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
            )
        }

        // Every row is 52dp tall whatever its content.
        setMeasuredDimension(widthMeasureSpec, itemHeight)
    }

    /**
     * This is called on every bind, so it must reset each view, including hiding a bar left over
     * from an earlier loading item.
     */
    fun configureItem(position : Int, item: SelectOwnerInfoItem) {
        this.position = position
        source = item

        // An empty name falls back to the phone number.
        if (!TextUtils.isEmpty(item.name)) {
            numberTextView.text = item.name
        } else {
            numberTextView.text = item.number
        }

        // extId takes priority for the avatar. Without it the avatar is loaded from the number.
        if (item.extId != null) {
            avatarImageView.loadAvatar(item.extId!!)
        } else {
            avatarImageView.loadAvatar(item.number, false)
        }

        // MEMBER rows get an empty label. Every other role shows the admin status string.
        roleTextView.text = if (item.role == MemberRole.MEMBER) "" else context?.getString(R.string.member_status_admin)

        // The first loading item creates the bar through the getter, which also adds it as a
        // child. A row that has never loaded skips the else-branch, so it never creates the bar.
        if (item.isLoading) {
            progressBar.hidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else if (_progressBar != null) {
            progressBar.hidden(true)
            progressBar.loop(false)
            progressBar.cancelAnimation()
        }
    }

    override fun onItemClicked(position : Int, item: SelectOwnerAdapterItem) {
        delegate.onItemClicked(position, item)
    }


}
