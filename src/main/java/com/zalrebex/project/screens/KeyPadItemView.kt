/*
 * Renders one row of a keypad search list as a custom FrameLayout: a contact avatar or a default
 * add-contact icon, a one-line name, an optional number with the search match highlighted, and a
 * divider. The init block builds and adds every child view once, and configItem fills them from a
 * KeyPadContactModel on each bind. onMeasure sizes the children and fixes the row height to
 * PARENT_VIEW_HEIGHT. onLayout then places them from those measured sizes, choosing a mirrored
 * arrangement by isRtl.
 */
package com.zalrebex.project.screens

import android.annotation.SuppressLint
import android.content.Context
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.TextView.BufferType

import androidx.core.content.ContextCompat

import com.zalrebex.project.getDp
import com.zalrebex.project.getPx
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.screens.utils.KeyPadContactModel
import com.zalrebex.project.utils.ProjectUtils

import java.util.Locale

@SuppressLint("ViewConstructor")
class KeyPadItemView(context: Context, isRtl: Boolean) : FrameLayout(context) {
    /**
     * Read on every onLayout, so a change takes effect on the next layout pass.
     */
    var isRtl = isRtl
    val IMAGE_SIZE = getDp(40)
    /**
     * Fixed row height: onMeasure reports it as the view height, and both layout methods center
     * children against it.
     */
    var PARENT_VIEW_HEIGHT = getDp(48)
    val LINE_HEIGHT = getPx(1)
    lateinit var avatarImageView: AvatarImageView
    lateinit var name: TextView
    lateinit var number: TextView
     var position: Int? = null
    lateinit var divider: View
    /**
     * Scratch layout rebuilt by createLayout during onMeasure. Its height caps the name and number
     * heights, and its width sets the number width.
     */
    private lateinit var descriptionLayout: StaticLayout
    lateinit var defaultImage: ImageView

    /**
     * Children are added in this order, which is also their drawing order. Every lateinit view
     * exists before the first measure.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createAvatarImageView()
        createdefaultImage()
        createNameText()
        createNumber()
        createDivider()
    }

    /**
     * The layout wraps the whole text at width with no extra line spacing, so its height is the
     * height of the wrapped text. Always returns true.
     */
    private fun createLayout(width: Int, textView: TextView): Boolean {
        descriptionLayout = StaticLayout(
            textView.text, 0, textView.text.length, textView.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        )
        return true
    }

    /**
     * Sets content on textView and spans the first case-insensitive occurrence of key with
     * spankeyPad. For null content it returns false without touching the view. When there is no
     * match it sets the plain text and returns true only if key is empty.
     */
    private fun highlightText(
        textView: TextView,
        content: CharSequence?,
        key: String,
        spankeyPad: Any,
        bufferType: BufferType
    ): Boolean {
        if (content == null) {
            return false
        }

        // Example: content "Anna" with key "nn" gives [1, 2], so the span covers indices 1 up to
        // 3.
        var matches = indexOfSearchQuery(content.toString(), key)

        if (matches[0] == -1) {
            textView.setText(content, bufferType)
            return TextUtils.isEmpty(key)
        } else {
            val spannableString: Spannable = SpannableString(content)
            spannableString.setSpan(spankeyPad, matches[0], matches[0] + matches[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.setText(spannableString, bufferType)
            return true
        }
    }

    // Returns [start index of the key in name (or -1), key length], case-insensitive
    private fun indexOfSearchQuery(name: String, key: String): IntArray {
        // Both slots start at 0, and an empty key only sets the start to -1, leaving the length at
        // 0.
        val result = IntArray(2)
        if (!TextUtils.isEmpty(key)) {
            val lowerCaseName = name.lowercase(Locale.getDefault())
            val lowerKey = key.lowercase(Locale.getDefault())
            // indexOf yields -1 when the key is absent, which passes straight through as no match.
            if (lowerCaseName.startsWith(lowerKey)) {
                result[0] = 0
            } else
                result[0] = lowerCaseName.indexOf(lowerKey)

            result[1] = lowerKey.length
        } else
            result[0] = -1


        return result
    }

    /**
     * Binds one row. With a contact present, the avatar is shown and keyed by the first contact
     * number's email, falling back to its full number and then to an empty string.
     * firstContactNumber must be non-null, or the !! throws. Without a contact, the default icon
     * and item.description are shown and the number is hidden.
     */
    fun configItem(item: KeyPadContactModel, position: Int, searchKey: String) {
        item.zangiContact?.let { item.zangiContact }?.apply {
            val firstContactNumber = this.firstContactNumber!!
            var value = firstContactNumber.email

            if (value == null || value.length <= 0) {
                value = firstContactNumber.fullNumber
                if (value == null) {
                    value = ""
                }
            }
            defaultImage.setVisibility(View.GONE)
            avatarImageView.setVisibility(View.VISIBLE)
            avatarImageView
                .loadAvatar(value!!, false)
            this@KeyPadItemView.name.text = this.displayNameWithoutNumber
            this@KeyPadItemView.number.setVisibility(View.VISIBLE)
            // The key is rewritten by one of two ContactsManager helpers, depending on whether the
            // value starts with "10". A null rewrite becomes an empty key, which leaves the number
            // unhighlighted. If the value's rewrite is null, highlightText leaves the previous
            // number text in place.
            if(searchKey.isNotEmpty()) {
                val changedFilterKey = if (ContactsManager.isNumberStartWithGivenKey(value,"10")) {
                    ContactsManager.getAndChangeNumberIfNeeded(searchKey) ?: ""
                } else
                    ContactsManager.getAndReChangeNumberIfNeeded(searchKey) ?: ""
                highlightText(
                    number,
                    ContactsManager.getAndChangeNumberIfNeeded(value),
                    changedFilterKey,
                    ProjectUtils.highlightTextSpankeyPad,
                    BufferType.SPANNABLE
                )
            }else{
                number.text = value
            }
        } ?: run {
            defaultImage.setVisibility(View.VISIBLE)
            avatarImageView.setVisibility(View.GONE)
            name.text = item.description
            number.setVisibility(View.GONE)
        }
    }

    fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        addView(avatarImageView)
    }

    fun createDivider() {
        divider = View(context)
        divider.setBackgroundResource(R.color.divider_color)
        addView(divider)
    }

    fun createNameText() {
        name = TextView(context)
        name.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        // The size is taken in pixels straight from the dimension resource, so it is not scaled
        // again.
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.register_text_size))
        name.setIncludeFontPadding(false)
        name.setGravity(Gravity.TOP)
        name.setEllipsize(TextUtils.TruncateAt.END)
        name.setMaxLines(1)
        addView(name)
    }

    fun createNumber() {
        number = TextView(context)
        // Plain assignment is in scaled sp units, unlike the name's pixel size.
        number.textSize = 13f
        number.setEllipsize(TextUtils.TruncateAt.END)
        number.setMaxLines(1)
        number.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        addView(number)
    }

    fun createdefaultImage() {
        defaultImage = ImageView(context)
        defaultImage.setImageResource(R.drawable.ic_action_create_new_contact)
        addView(defaultImage)
    }

    // Layout with the avatar on the right side (RTL)
    fun isLeft(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        // Mirrored placement used when isRtl is true. The avatar's right edge sits 18dp in from
        // the right and the default icon's 26dp in. Name and number end 36dp plus IMAGE_SIZE from
        // the right, each spanning only its measured width.
        val parentWidth = r - l
        var offsetTop = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatarImageView.layout(
            parentWidth - getDp(18) - IMAGE_SIZE,
            offsetTop,
            parentWidth - getDp(18),
            IMAGE_SIZE + offsetTop
        )
        position = position
        defaultImage.layout(
            parentWidth - getDp(26) - IMAGE_SIZE,
            (PARENT_VIEW_HEIGHT - getDp(24)) / 2,
            parentWidth - getDp(26),
            (PARENT_VIEW_HEIGHT - getDp(24)) / 2 + getDp(24)
        )
        // By default the name sits just above the vertical midline, and the number starts just
        // below the name.
        var nameTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight
        var nameBottom = PARENT_VIEW_HEIGHT / 2

        // Without a number, the name is re-centered with its bottom pulled up 2dp. Example with a
        // row height of 48 and a name height of 20: the offset is 14, so top is 14 and bottom is
        // 34 − 2 = 32.
        if (number.visibility == View.GONE) {
            offsetTop = (PARENT_VIEW_HEIGHT - name.measuredWidth) / 2
            val nameOffsetTop = (PARENT_VIEW_HEIGHT - name.measuredHeight) / 2
            nameTop = PARENT_VIEW_HEIGHT - nameOffsetTop - name.measuredHeight
            nameBottom = PARENT_VIEW_HEIGHT - nameOffsetTop
            nameBottom -= getDp(2)
        }

        name.layout(
            parentWidth - getDp(36) - IMAGE_SIZE - name.measuredWidth,
            nameTop,
            parentWidth - getDp(36) - IMAGE_SIZE,
            nameBottom
        )

        number.setGravity(Gravity.END)
        number.setGravity(Gravity.RIGHT)
        number.layout(
            parentWidth - getDp(36) - IMAGE_SIZE - number.measuredWidth,
            offsetTop + name.measuredHeight + getDp(2),
            parentWidth - getDp(36) - IMAGE_SIZE,
            PARENT_VIEW_HEIGHT
        )
        // The divider sits at the row bottom, running from the left edge to 72dp short of the
        // right edge.
        divider.layout(0, PARENT_VIEW_HEIGHT - getPx(2), parentWidth - getDp(72), PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    // Layout with the avatar on the left side (LTR)
    fun isRight(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Default placement: the avatar is 18dp from the left and vertically centered, which with
        // the 48dp row and 40dp image is about 4dp from the top.
        val parentWidth = r - l
        val offsetTop = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatarImageView.layout(
            getDp(18),
            offsetTop,
            getDp(18) + IMAGE_SIZE,
            IMAGE_SIZE + offsetTop
        )
        defaultImage.layout(
            getDp(16),
            (PARENT_VIEW_HEIGHT - getDp(24)) / 2,
            getDp(18) + IMAGE_SIZE,
            (PARENT_VIEW_HEIGHT - getDp(24)) / 2 + getDp(24)
        )
        var nameTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight
        var nameBottom = PARENT_VIEW_HEIGHT / 2

        // Without a number, the name is centered on the midline with 2dp of extra room below.
        if (number.visibility == View.GONE) {
            val nameOffsetTop = (PARENT_VIEW_HEIGHT - name.measuredHeight) / 2
            nameTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight / 2
            nameBottom = PARENT_VIEW_HEIGHT / 2 + name.measuredHeight / 2 + getDp(2)
        }

        // Name and number share a left edge of IMAGE_SIZE plus 36dp and a right inset of 18dp.
        name.layout(
            IMAGE_SIZE + getDp(18) * 2,
            nameTop,
            parentWidth - getDp(18),
            nameBottom
        )

        // The number starts at the midline, directly under the default name position.
        number.layout(
            IMAGE_SIZE + getDp(18) * 2,
            PARENT_VIEW_HEIGHT / 2,
            parentWidth - getDp(18),
            PARENT_VIEW_HEIGHT + number.measuredHeight - getDp(1)
        )

        divider.layout(
            IMAGE_SIZE + getDp(18) * 2,
            PARENT_VIEW_HEIGHT - getPx(2),
            IMAGE_SIZE + getDp(18) * 2 + parentWidth,
            PARENT_VIEW_HEIGHT + LINE_HEIGHT
        )

    }

    /**
     * Both branches ignore t and b, positioning against PARENT_VIEW_HEIGHT and the sizes set in
     * onMeasure.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        if (isRtl) {
            isLeft(changed, l, t, r, b)
        } else {
            isRight(changed, l, t, r, b)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width spec's size is used, because the row always reports PARENT_VIEW_HEIGHT as
        // its height.
        val widthLayout = MeasureSpec.getSize(widthMeasureSpec)
        avatarImageView.measure(
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
        )
        defaultImage.measure(
            MeasureSpec.makeMeasureSpec(getDp(24), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getDp(24), MeasureSpec.EXACTLY)
        )
        // createLayout must run before each child's measure so that descriptionLayout matches that
        // child's text. The name gets at most the width minus IMAGE_SIZE and three 18dp gaps. For
        // example, with a width of 1080, IMAGE_SIZE of 120 and 18dp of 54, that is 1080 − 120 −
        // 162 = 798.
        createLayout(widthLayout, name)
        name.measure(
            MeasureSpec.makeMeasureSpec(widthLayout - IMAGE_SIZE - getDp(18) * 3, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.AT_MOST)
        )
        createLayout(widthLayout, number)
        // descriptionLayout.width equals widthLayout, so the number measures exactly the row width
        // minus 18dp.
        number.measure(
            MeasureSpec.makeMeasureSpec(descriptionLayout.width - getDp(18), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.AT_MOST)
        )

        divider.measure(
            MeasureSpec.makeMeasureSpec(widthLayout, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(widthLayout, PARENT_VIEW_HEIGHT)
    }
}
