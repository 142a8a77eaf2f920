/*
 * A fixed 52 dp row showing an avatar, a single-line name and a checkbox, with children placed by
 * hand and mirrored for right-to-left layouts. configureItem fills the row from a ChatMember and
 * remembers its position. Both the row click and the checkbox click report that position to the
 * delegate. onMeasure must run before onLayout, because it measures every child and builds the
 * StaticLayout whose height caps the name view.
 */
package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.widget.CustomCheckBox

class GroupMemberItemView(mContext: Context): FrameLayout(mContext) {
    /**
     * Pixel size for SMALL avatars, used when measuring and for the left-to-right placement.
     */
    private var avatarSize: Int
    private val itemHeight: Int
    private val leftRightMargin: Int

    private val avatarImageView = AvatarImageView(context)
    private val nameTextView = TextView(context)
    /**
     * Read once at construction, so a direction change afterwards does not affect this row.
     */
    private var isRtl = OrientationManager.isRtl()
    /**
     * Set by configureItem and reported by both click listeners; it stays 0 until the row is first
     * configured.
     */
    private var position = 0
        set(value) {
            field = value
        }

    /**
     * Built in onMeasure before its height is read; only that height is used.
     */
    private lateinit var staticLayout: StaticLayout

    val checkBox = CustomCheckBox(mContext)

    var delegate: GroupMamberItemViewDelegate? = null
        set(value) {
            field = value
        }

    init {
        val sizeType = AvatarSizeType.SMALL
        avatarSize = AvatarManager.getAvatarSize(sizeType)
        itemHeight = getDp(52)
        leftRightMargin = getDp(18)
        avatarImageView.setAvatarSizeType(sizeType)
        avatarImageView.setDefaultImageResId(R.drawable.chat_default_avatar)
        addView(avatarImageView)

        // The name is limited to one line and ellipsized at the end within the width given in
        // onMeasure.
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))

        checkBox.hasBackGround = false
        checkBox.isCheked = false
        // The listener only forwards the position; the checked state shown comes from
        // configureItem.
        checkBox.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                delegate?.onItemClick(position, this@GroupMemberItemView)
            }
        })

        // Children are added in this order: avatar, checkbox, name.
        addView(checkBox)
        addView(nameTextView)

        setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                delegate?.onItemClick(position, this@GroupMemberItemView)
            }
        })
    }

    /**
     * Lays out the current text at the full given width with the view's paint. API 23 and above
     * use the Builder, older versions use the constructor with normal alignment. It always returns
     * true.
     */
    private fun createLayout(width: Int, view: TextView): Boolean {
        staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(view.text, 0, view.text.length, view.paint, width).build()
        } else {
            StaticLayout(view.text, 0, view.text.length, view.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }

        return true
    }

    /**
     * Runs on every bind and sets the avatar by number, the name and the checkbox state from the
     * model.
     */
    fun configureItem(position: Int, item: ChatMember) {
        this.position = position
        avatarImageView.loadAvatar(item.number, false)
        nameTextView.text = item.displayName
        checkBox.isCheked = item.isChecked
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            // Right-to-left layout: the checkbox sits flush left and is centred vertically, and
            // the avatar sits flush right with 1 dp extra above and below. The name's right edge
            // is 2 dp short of the avatar's left edge minus the margin.
            val checkBoxTop = (measuredHeight - checkBox.measuredHeight) / 2
            checkBox.layout(0, checkBoxTop, checkBox.measuredWidth + 0,  checkBoxTop + checkBox.measuredHeight)

            var y = (measuredHeight - avatarImageView.measuredHeight) / 2
            var x = measuredWidth - avatarImageView.measuredWidth
            avatarImageView.layout(x, y - getDp(1), x + avatarImageView.measuredWidth, y + avatarImageView.measuredHeight + getDp(1))
            x = measuredWidth - avatarImageView.measuredWidth - leftRightMargin
            y = (measuredHeight - nameTextView.measuredHeight) / 2
            nameTextView.layout(measuredWidth - (avatarImageView.measuredWidth + leftRightMargin + nameTextView.measuredWidth), y, x - getDp(2), y + nameTextView.measuredHeight + getDp(2))
        } else {
            // Left-to-right layout: the avatar starts at the margin, 2 dp from the top. The 30 dp
            // checkbox spans 11 to 41 dp, which centres it in the 52 dp row. The name is centred
            // on the avatar and ends 30 dp plus two margins from the right.
            avatarImageView.layout(leftRightMargin, getDp(2), leftRightMargin + avatarSize, avatarSize + getDp(2))
            checkBox.layout(measuredWidth - getDp(30) - leftRightMargin, getDp(11), measuredWidth - leftRightMargin, getDp(41))
            nameTextView.layout(leftRightMargin * 2 + avatarSize, getDp(2) + (avatarSize - nameTextView.measuredHeight) / 2, measuredWidth - getDp(30) - leftRightMargin * 2, getDp(2) + (avatarSize - nameTextView.measuredHeight) / 2 + nameTextView.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The row always takes the full given width and a fixed height, whatever the spec mode.
        val screenWidth = MeasureSpec.getSize(widthMeasureSpec)
        avatarImageView.measure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.AT_MOST))
        checkBox.measure(MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.AT_MOST))
        createLayout(screenWidth, nameTextView)
        // The name gets the width minus four margins, the avatar and 30 dp. For example, if
        // getDp(18) returns 54 and getDp(30) returns 90, a 1080 px row with a 120 px avatar leaves
        // 1080 - 216 - 120 - 90 = 654.
        nameTextView.measure(MeasureSpec.makeMeasureSpec(screenWidth - leftRightMargin * 4 - avatarSize - getDp(30), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))
        setMeasuredDimension(screenWidth, itemHeight)
    }

    interface GroupMamberItemViewDelegate {
        fun onItemClick(position: Int, view: GroupMemberItemView)
    }
}
