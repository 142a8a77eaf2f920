/*
 * Builds, entirely in code, a bar with three parts. An icon sits at the start, a container in the
 * middle holds a bold title above a one-line message preview, and a cancel image sits at the end.
 * Setting editText renders emoji into the preview. It then switches the bar's layout height
 * between two dimensions, depending on whether any emoji were found.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.safeMarginEnd
import com.zalrebex.project.utils.ProjectUtils

class EditView(context: Context) : RelativeLayout(context) {
    private var editTitle: TextView? = null
    private var editMessage: TextView? = null
    private var editIcon: ImageView? = null
    private var titleAndMessageContainer: RelativeLayout? = null
    var editCancel: ImageView? = null

    /**
     * This is the reply_view_height pixel offset, used only for the initial layout params; the
     * editText setter later replaces the height.
     */
    private val thisMinHeight: Int

    /**
     * True when SmileGetterItem.parseEmojisResult reported emoji in the last non-null editText.
     */
    var isEmojy = false

    var editText: String? = null
        set(value) {
            field = value

            value?.let {
                // A one-element out parameter that Emoji.replaceEmoji fills; a value above 0 at
                // index 0 counts as emoji found.
                val emojiSpan = IntArray(1)

                editMessage?.let {
                    val fontMetricsInt = it.paint?.fontMetricsInt
                    // Uses the preview's own font metrics and a 20dp emoji size so that replaced
                    // emoji fit its text line.
                    val emojiText = Emoji.replaceEmoji(value, fontMetricsInt, false, ProjectUtils.dpToPx(20), emojiSpan)
                    it.text = emojiText
                }


                // Reads the field that was just assigned, so it checks the same string that the
                // preview shows.
                isEmojy = SmileGetterItem.parseEmojisResult(editText, StringBuilder())
                // If either check finds emoji, the taller smile height is used; otherwise the
                // normal reply height applies. If resources is null, the height becomes 0.
                if (isEmojy || emojiSpan[0] > 0) {
                    layoutParams?.height = MainApplication.mainContext.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
                } else {
                    layoutParams?.height = MainApplication.mainContext.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
                }
            } ?: run {
                // A null value clears the preview but leaves the height as it was last set.
                editMessage?.setText("")
            }
        }

    init {
        id = R.id.edit_message_container
        thisMinHeight = context.resources.getDimensionPixelOffset(R.dimen.reply_view_height)
        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, thisMinHeight)
        createEditIcon()
        createTitleAndMessageContainer()
        createEditCancel()
    }

    private fun createEditCancel() {
        editCancel = ImageView(context)
        val editCancelParam = RelativeLayout.LayoutParams(36.getDp(), 36.getDp())
        // Start and end rules exist from JELLY_BEAN_MR1 (API 17); older versions fall back to
        // right and left, which do not mirror in right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            editCancelParam.addRule(ALIGN_PARENT_END)
        } else {
            editCancelParam.addRule(ALIGN_PARENT_RIGHT)
        }
        editCancelParam.addRule(CENTER_VERTICAL)
        editCancelParam.safeMarginEnd = 11.getDp()
        editCancel?.layoutParams = editCancelParam
        editCancel?.setImageResource(R.drawable.ic_close_action)
        editCancel?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        addView(editCancel)
    }

    private fun createEditIcon() {
        editIcon = ImageView(context)
        val editIconParams = RelativeLayout.LayoutParams(24.getDp(), 24.getDp())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            editIconParams.addRule(ALIGN_PARENT_START)
        } else {
            editIconParams.addRule(ALIGN_PARENT_LEFT)
        }
        editIconParams.addRule(CENTER_VERTICAL)
        val leftMargin = 13.getDp()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            editIconParams.setMarginStart(leftMargin)
        } else {
            editIconParams.leftMargin = leftMargin
        }
        editIconParams.bottomMargin = 10.getDp()
        editIcon?.layoutParams = editIconParams
        editIcon?.setImageResource(R.drawable.ic_action_edit)
        addView(editIcon)
    }

    private fun createEditMessage() {
        editMessage = TextView(context)
        val editMessageParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        editMessageParams.addRule(CENTER_VERTICAL)
        // Places the preview below the view with id edit_message_text, which createEditTitle
        // assigns to the title.
        editMessageParams.addRule(BELOW, R.id.edit_message_text)
        editMessage?.layoutParams = editMessageParams
        // Gravity follows OrientationManager.isRtl() rather than the view's layout direction.
        editMessage?.gravity = if (OrientationManager.isRtl()) Gravity.BOTTOM or Gravity.END else Gravity.BOTTOM or Gravity.START
        // Uses the same size dimension as the title, so the two lines match in size.
        editMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        editMessage?.ellipsize = TextUtils.TruncateAt.END
        editMessage?.setMaxLines(1)
        editMessage?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        titleAndMessageContainer?.addView(editMessage)
    }

    private fun createEditTitle() {
        editTitle = TextView(context)
        editTitle?.id = R.id.edit_message_text
        val editTitleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        editTitleParams.addRule(ALIGN_PARENT_TOP)
        editTitleParams.addRule(CENTER_VERTICAL)
        editTitle?.layoutParams = editTitleParams
        editTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        editTitle?.setMaxLines(1)

        editTitle?.typeface = Typeface.SANS_SERIF
        // The second assignment replaces the first, so the title ends up in the default bold face.
        editTitle?.typeface = Typeface.DEFAULT_BOLD
        editTitle?.ellipsize = TextUtils.TruncateAt.END
        editTitle?.text = context.resources.getString(R.string.edit)
        editTitle?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        titleAndMessageContainer?.addView(editTitle)
    }

    private fun createTitleAndMessageContainer() {
        titleAndMessageContainer = RelativeLayout(context)
        val titleAndMessageContainerParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        // The 61dp left margin clears the icon, which ends 37dp from the left edge (a 13dp margin
        // plus 24dp width) in a left-to-right layout. It is set as a left margin, not a start
        // margin.
        titleAndMessageContainerParams.setMargins(
                61.getDp(),
                4.getDp(),
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin),
                0
        )
        titleAndMessageContainerParams.addRule(CENTER_VERTICAL)
        titleAndMessageContainer?.layoutParams = titleAndMessageContainerParams
        // The container must exist before these calls, because the title and message are added
        // through a null-safe call that would otherwise add nothing.
        createEditTitle()
        createEditMessage()
        addView(titleAndMessageContainer)
    }
}
