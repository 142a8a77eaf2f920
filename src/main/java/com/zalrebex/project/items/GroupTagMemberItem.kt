/*
 * Shows a group member's avatar and name, sizing and placing both children by hand instead of
 * using FrameLayout gravity. The avatar is a fixed square 16dp from the left and vertically
 * centred, and the name sits 16dp to its right, also centred. onDraw adds a hairline divider from
 * the name's left edge to the right edge unless the row is marked last. configure sets the text,
 * colour, avatar key and isLast flag.
 */
package com.zalrebex.project.items

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.AvatarImageView

class GroupTagMemberItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    var isLast = false
    var position = 0

    var nameTextView: TextView? = null

    private val AVATAR_SIZE = 42.getDp()
    var avatarImageView: AvatarImageView? = null

    var linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val LINE_WIDTH = 0.02f.getDp()

    init {
        setBackgroundResource(R.drawable.group_tag_item_background_dr)
        linePaint.strokeWidth = LINE_WIDTH
        linePaint.color = ContextCompat.getColor(context, R.color.group_tag_item_divider_color)
        createAvatarImageView()
        createNameTextView()
    }

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context).apply {
            setDefaultImageResId(R.drawable.ic_default_contact_avatar)
        }
        addView(avatarImageView)
    }

    private fun createNameTextView() {
        nameTextView = TextView(context)
        addView(nameTextView)
    }

    private fun getAvatarImageViewRect(): Rect {
        return Rect().apply {
            left = 16.getDp()
            // Centres on the view's current height, so the result depends on the size from the
            // last layout pass.
            top = (height - AVATAR_SIZE) / 2
            right = left + AVATAR_SIZE
            bottom = top + AVATAR_SIZE
        }
    }

    private fun getNameTextViewRect(): Rect {
        return Rect().apply {
            // Reads the avatar's current right edge, which is why onLayout places the avatar
            // before computing this rect.
            left = (avatarImageView?.right ?: 0) + 16.getDp()
            // Uses the name view's own measured size, centred vertically in the row.
            top = (height - (nameTextView?.height ?: 0)) / 2
            right = left + (nameTextView?.width ?: 0)
            bottom = top + (nameTextView?.height ?: 0)
        }
    }

    fun configure(member: ChatMember, position: Int, textColor: Int, isLast: Boolean = false) {
        this.position = position
        this.isLast = isLast
        nameTextView?.apply {
            setTextColor(textColor)
            text = member.displayName.toString()
        }
        // The member's full number is preferred; otherwise the member jid is the avatar key.
        if (member.contactNumber?.fullNumber != null) {
            avatarImageView?.loadAvatar(member.contactNumber?.fullNumber, false)
        } else {
            avatarImageView?.loadAvatar(member.memberJid, false)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The last row in a list draws no divider.
        if (isLast) return
        val x0 = (nameTextView?.left ?: 0).toFloat()
        // The line sits LINE_WIDTH above the bottom edge so the stroke stays inside the view.
        val y0 = (height - LINE_WIDTH).toFloat()
        val x1 = width.toFloat()
        val y1 = (height - LINE_WIDTH).toFloat()
        canvas?.apply {
            save()
            drawLine(x0, y0, x1, y1, linePaint)
            restore()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // FrameLayout's placement is done first and then overridden by the explicit layout calls
        // below.
        super.onLayout(changed, l, t, r, b)
        getAvatarImageViewRect().apply {
            avatarImageView?.layout(left, top, right, bottom)
        }
        getNameTextViewRect().apply {
            nameTextView?.layout(left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The children are measured by FrameLayout first and then measured again to the computed
        // rect sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        getAvatarImageViewRect().apply {
            avatarImageView?.measure(width(), height())
        }
        getNameTextViewRect().apply {
            nameTextView?.measure(width(), height())
        }
    }
}
