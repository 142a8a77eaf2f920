/*
 * A hand-laid-out list row for one room member, showing an avatar, a one-line name, an optional
 * type label, an optional looping loading animation and a checkbox, mirrored when the layout is
 * right-to-left. configureItem copies a RoomMembersItemInfo into the child views and stores the
 * row position. onMeasure gives each child a fixed or text-derived size, and onLayout then places
 * the children by hand. A tap on the row or on the checkbox calls onItemClicked, which passes the
 * stored position to the delegate. The label and animation views are created only when an item
 * first needs them and are kept afterwards, so measure and layout size and place them only once
 * they exist.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.hidden
import com.zalrebex.project.hide
import com.zalrebex.project.show
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.widget.CustomCheckBox
import com.zalrebex.project.utils.ChatUtils

class RoomMembersAdapterItem(context: Context, private val delegate: RoomMembersAdapterItemDelegate) : ViewGroup(context), RoomMembersAdapterItemDelegate {
    /**
     * Set by configureItem; reading it before the first configureItem call throws, because it is
     * lateinit.
     */
    lateinit var source: RoomMembersItemInfo
    private val avatarImageView = AvatarImageView(context)
    private val nameTextView = TextView(context)
    /**
     * Kept so that both click listeners report the position from the most recent configureItem
     * call.
     */
    private var position: Int = 0
    /**
     * Read once at construction; every later onLayout uses this value.
     */
    private var isRtl = OrientationManager.isRtl()

    val checkBox = CustomCheckBox(context)
    /**
     * Used as both width and height in onMeasure, so the animation is a square.
     */
    private val progressBarWidth = getDp(30)
    /**
     * The one gap used between checkbox, label, animation and name on both layout sides; the
     * animation takes it twice.
     */
    private val progressBarLeftMargin = getDp(10)
    private var typeTextView: TextView? = null
    private var progressBarView: LottieAnimationView? = null

    private val itemHeight = getDp(52)

    /**
     * Creates the animation on the first call, loads its asset and adds it as a child; later calls
     * return that instance, so callers that must not create it test progressBarView first.
     */
    private fun getProgressBar(): LottieAnimationView {
        if (progressBarView == null) {
            progressBarView = LottieAnimationView(context)
            progressBarView?.setAnimation("blue_loading_animation.json")
            progressBarView?.let {
                addView(it)
            }
        }

        return progressBarView!!
    }

    /**
     * Same lazy pattern as getProgressBar; color and pixel text size come from resources when the
     * view is first built.
     */
    private fun getTypeTextView(): TextView {
        if (typeTextView == null) {
            typeTextView = TextView(context)
            typeTextView?.let {
                it.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.about_zangi_row_end_margin))
                addView(it)
            }
        }
        return typeTextView!!
    }

    private val leftRightMargin = getDp(18)

    /**
     * Children are added in the order avatar, name, checkbox; the label and animation are appended
     * later, when first used.
     */
    init {
        avatarImageView.setAvatarSizeType(AvatarSizeType.SMALL)
        avatarImageView.setDefaultImageResId(R.drawable.chat_default_avatar)
        avatarImageView.let {
            addView(it)
        }

        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        nameTextView.let {
            addView(it)
        }

        this.checkBox.let {
            it.isClickable = true
            it.isFocusable = false
            it.isFocusableInTouchMode = false
            // The checkbox and the row run the same callback, so a tap on either reports the same
            // position.
            it.setOnClickListener {
                this.onItemClicked(this.position, this)
            }
            addView(it)
        }

        setOnClickListener {
            onItemClicked(position, this)
        }

        // add ripple effect:
        val outValue = TypedValue()
        // With resolveRefs true, resourceId holds the theme's drawable for this attribute, which
        // is then set as the row background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    /**
     * Rows are rebound to other items, so every branch resets what a previous item may have set:
     * the label is cleared, enabled state restored and the animation stopped.
     */
    fun configureItem(position: Int, item: RoomMembersItemInfo) {
        this.position = position
        this.source = item
        this.avatarImageView.loadAvatar(item.number, false)
        this.nameTextView.text = item.name

        // An empty type means no label; the label view is built only when some item has a
        // non-empty type.
        if (item.type != "") {
            getTypeTextView().text = item.type
            getTypeTextView().show()
        } else {
            typeTextView?.let {
                it.text = ""
                it.hide()
            }
        }

        // A disabled View does not perform clicks, so a disabled item turns off both the row's and
        // the checkbox's click listeners.
        if (!item.isEnabled) {
            this.checkBox.isEnabled = false
            this.isEnabled = false
            this.checkBox.hasBackGround = true
        } else {
            this.checkBox.hasBackGround = false
            this.checkBox.isEnabled = true
            this.isEnabled = true
        }
        this.checkBox.isCheked = item.isChecked

        // Loading loops the animation; when not loading, only an existing view is stopped, so no
        // animation view is created.
        if (item.isLoading) {
            getProgressBar().hidden(false)
            getProgressBar().loop(true)
            getProgressBar().playAnimation()
        } else {
            progressBarView?.let {
                it.hidden(true)
                it.loop(false)
                it.cancelAnimation()
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // In RTL the checkbox sits at the left edge, and the label and animation both start one
        // margin to its right, at the same left.
        if (isRtl) {
            var checkLeft = 0
            var checkTop = (measuredHeight - checkBox.measuredHeight) / 2
            checkBox.layout(checkLeft, checkTop, checkLeft + checkBox.measuredWidth, checkTop + checkBox.measuredHeight)

            var progressBarLeft = checkBox.measuredWidth + progressBarLeftMargin

            typeTextView?.let {
                var typeTextViewTop = (measuredHeight - getTypeTextView().measuredHeight) / 2
                getTypeTextView().layout(progressBarLeft, typeTextViewTop - getDp(3), progressBarLeft + getTypeTextView().measuredWidth, typeTextViewTop + getTypeTextView().measuredHeight + getDp(3))
            }

            progressBarView?.let {
                var progressBarTop = (measuredHeight - getProgressBar().measuredHeight) / 2
                getProgressBar().layout(progressBarLeft, progressBarTop, progressBarLeft + getProgressBar().measuredWidth, progressBarTop + getProgressBar().measuredHeight)
            }

            var avatarLeft = measuredWidth - avatarImageView.measuredWidth
            var avatarTop = (measuredHeight - avatarImageView.measuredHeight) / 2
            // The avatar's frame is 1dp taller than its measured size on both top and bottom.
            avatarImageView.layout(avatarLeft, avatarTop - getDp(1), avatarLeft + avatarImageView.measuredWidth, avatarTop + avatarImageView.measuredHeight + getDp(1))

            var nameTextViewRight = measuredWidth - avatarImageView.measuredWidth - leftRightMargin
            var nameTextViewTop = (measuredHeight - nameTextView.measuredHeight) / 2
            // It never reaches the checkbox, label or bar, which mirrors the LTR right bound.
            var nameTextViewMinLeft = checkBox.measuredWidth + progressBarLeftMargin
            typeTextView?.let { nameTextViewMinLeft += getTypeTextView().measuredWidth + progressBarLeftMargin }
            progressBarView?.let { nameTextViewMinLeft += getProgressBar().measuredWidth + progressBarLeftMargin * 2 }
            // Example with density 1: width 400, avatar 40, name 200, checkbox 30, label 50 gives
            // a natural left of 400-(40+18+200)=142 and a floor of 30+10+50+10=100, so the left is
            // 142 and the right is 400-40-18-2=340.
            var nameTextViewLeft = maxOf(nameTextViewMinLeft, measuredWidth - (avatarImageView.measuredWidth + leftRightMargin + nameTextView.measuredWidth))
            nameTextView.layout(nameTextViewLeft, nameTextViewTop, nameTextViewRight - getDp(2), nameTextViewTop + nameTextView.measuredHeight + getDp(2))
        } else {
            // In LTR the avatar is at the left edge, the checkbox at the right edge, and the label
            // and animation sit just left of the checkbox.
            var avatarTop = (measuredHeight - avatarImageView.measuredHeight) / 2
            avatarImageView.layout(0, avatarTop - getDp(1), avatarImageView.measuredWidth, avatarTop + avatarImageView.measuredHeight + getDp(1))

            var checkBoxLeft = measuredWidth - checkBox.measuredWidth
            var checkBoxTop = (measuredHeight - checkBox.measuredHeight) / 2
            checkBox.layout(checkBoxLeft, checkBoxTop, checkBoxLeft + checkBox.measuredWidth, checkBoxTop + checkBox.measuredHeight)

            typeTextView?.let {
                var typeTextViewTop = (measuredHeight - getTypeTextView().measuredHeight) / 2
                var typeTextViewLeft = checkBoxLeft - getTypeTextView().measuredWidth - progressBarLeftMargin
                getTypeTextView().layout(typeTextViewLeft, typeTextViewTop - getDp(3), typeTextViewLeft + getTypeTextView().measuredWidth, typeTextViewTop + getTypeTextView().measuredHeight + getDp(3))
            }

            progressBarView?.let {
                var progressBarTop = (measuredHeight - getProgressBar().measuredHeight) / 2
                // The animation is placed two margins and its own width left of the checkbox, e.g.
                // 400-30-30-20=320.
                var progressBarLeft = measuredWidth - checkBox.measuredWidth - getProgressBar().measuredWidth - progressBarLeftMargin * 2
                getProgressBar().layout(progressBarLeft, progressBarTop, progressBarLeft + getProgressBar().measuredWidth, progressBarTop + getProgressBar().measuredHeight)
            }

            // The name's right bound is reduced by each optional view that exists, e.g. width 400,
            // checkbox 30, label 50, animation 30: 360, then 300, then 250.
            var checkRight = measuredWidth - checkBox.measuredWidth - progressBarLeftMargin
            var typetextMaxRight = typeTextView?.let {
                checkRight.let { checkRight - getTypeTextView()!!.measuredWidth - progressBarLeftMargin }
            } ?: checkRight
            var progressBarMaxRight = progressBarView?.let {
                typetextMaxRight.let { typetextMaxRight - getProgressBar()!!.measuredWidth - progressBarLeftMargin * 2 }
            } ?: typetextMaxRight

            var nameTextViewTop = (measuredHeight - nameTextView.measuredHeight) / 2
            var nameTextViewLeft = avatarImageView.measuredWidth + leftRightMargin
            // The name gets the whole span from avatar plus margin to that bound, whatever its
            // measured width, so single-line ellipsizing cuts long names.
            nameTextView.layout(nameTextViewLeft, nameTextViewTop - getDp(2), progressBarMaxRight, nameTextViewTop + nameTextView.measuredHeight + getDp(2))
        }
    }

    /**
     * Optional children are measured only if they already exist; the row height is always
     * itemHeight, whatever heightMeasureSpec asks.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        avatarImageView.measure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY))
        progressBarView?.let {
            getProgressBar().measure(MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY))
        }
        nameTextView.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(ChatUtils.getTextHeight(nameTextView.text.toString(), nameTextView.paint) + getDp(5), MeasureSpec.EXACTLY))

        typeTextView?.let {
            // The label gets an exact width of its text width plus 2dp and a height of its text
            // height plus 5dp, so it never wraps.
            getTypeTextView().measure(MeasureSpec.makeMeasureSpec(ChatUtils.getTextWidth(getTypeTextView().text.toString(), getTypeTextView().paint) + getDp(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ChatUtils.getTextHeight(getTypeTextView().text.toString(), getTypeTextView().paint) + getDp(5), MeasureSpec.EXACTLY))
        }

        checkBox.measure(MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY))
        setMeasuredDimension(widthMeasureSpec, itemHeight)
    }

    /**
     * The row is its own delegate, so the listeners set in init can call this method, which passes
     * the call on to the outer delegate.
     */
    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        delegate.onItemClicked(position, item)
    }
}
