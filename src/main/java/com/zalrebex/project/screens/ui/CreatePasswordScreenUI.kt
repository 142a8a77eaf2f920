/*
 * Lays out a centred, fixed-width password-creation form by hand: a title, a password field, a
 * confirm field, a hidden error message and a disabled continue button, stacked from the top. init
 * builds the children once, and their nullable fields are set from then on. onMeasure gives each
 * child a size that matches the slot onLayout places it in, so the two methods must change
 * together. After each layout pass, heightView holds a share of the height left unused below the
 * form.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.project.R
import com.zalrebex.project.getDp

class CreatePasswordScreenUI(context: Context) : FrameLayout(context) {
    var titleText: TextView? = null
    var passwordEditText: EditText? = null
    /**
     * Space above the title. Every vertical offset in onLayout starts from this value.
     */
    val PARENT_TOP_MARGIN = getDp(0)
    /**
     * Width shared by all children. onLayout centres a column of this width.
     */
    val VIEW_WIDTH = getDp(296)
    /**
     * Height of the title and of both fields. The error text and the button use their own heights,
     * getDp(50) and getDp(44).
     */
    val VIEW_HEIGHT = getDp(50)
    /**
     * Gap added before the password field and again before the continue button.
     */
    val TOP_MARGIN = getDp(15)
    var confirmPassword: EditText? = null
    var passwordNotCorrect: TextView? = null
    var continueBtn: TextView? = null
    /**
     * Recomputed on every onLayout call and stays 0 until the first layout pass.
     */
    var heightView = 0


    init {
        createTitle()
        createPasswordEditText()
        createConfirmPasswordEditText()
        createForgotPassword()
        createContinueBtn()
    }

    fun createConfirmPasswordEditText() {
        confirmPassword = EditText(context)
        confirmPassword?.id = R.id.password_confirm_edit_text
        confirmPassword?.hint = context.resources.getString(R.string.confirm_password_text_fild)
        // The web-password input type masks the entry. This field ends the form with the IME Done
        // action, while the first field uses Next to move on.
        confirmPassword?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        confirmPassword?.imeOptions = EditorInfo.IME_ACTION_DONE
        confirmPassword?.maxLines = 1
        confirmPassword?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        confirmPassword?.ellipsize = TextUtils.TruncateAt.END
        confirmPassword?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        confirmPassword?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        confirmPassword?.gravity = Gravity.CENTER
        addView(confirmPassword)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.continue_txt)
        continueBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        continueBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        // The button starts disabled, and nothing in this class enables it.
        continueBtn?.isEnabled = false
        addView(continueBtn)
    }

    fun createForgotPassword() {
        passwordNotCorrect = TextView(context)
        passwordNotCorrect?.gravity = Gravity.CENTER
        passwordNotCorrect?.text = context.resources.getString(R.string.password_not_correct)
        passwordNotCorrect?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // GONE only hides the text. onLayout still reserves its 50 slot, so the continue button
        // does not move when the message is shown.
        passwordNotCorrect?.visibility = View.GONE
        addView(passwordNotCorrect)
    }

    fun createPasswordEditText() {
        passwordEditText = EditText(context)
        passwordEditText?.id = R.id.password_edit_text
        passwordEditText?.hint = context.resources.getString(R.string.enter_your_password)
        passwordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        passwordEditText?.imeOptions = EditorInfo.IME_ACTION_NEXT
        passwordEditText?.maxLines = 1
        passwordEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        passwordEditText?.ellipsize = TextUtils.TruncateAt.END
        passwordEditText?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        passwordEditText?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        passwordEditText?.gravity = Gravity.CENTER
        addView(passwordEditText)
    }

    fun createTitle() {
        titleText = TextView(context)
        titleText?.text = context.resources.getString(R.string.set_password)
        titleText?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        titleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        titleText?.gravity = Gravity.CENTER
        // The style is applied last, so any text size or colour it defines replaces the values set
        // above.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        addView(titleText)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        heightView = 0
        val height = bottom - top
        val width = right - left
        val nextLyoutMargin = getDp(5)
        // Centres the column horizontally. For example, a width of 400 with VIEW_WIDTH at 296
        // gives 52. When the view is narrower than VIEW_WIDTH this goes negative, and the children
        // spill past both edges equally.
        val centerLeft = (width - VIEW_WIDTH) / 2
        titleText?.layout(
            centerLeft,
            PARENT_TOP_MARGIN,
            centerLeft + VIEW_WIDTH,
            PARENT_TOP_MARGIN + VIEW_HEIGHT
        )
        // Counting in the values passed to getDp, the slots are: title 0–50; password 70–120,
        // after the 5 + 15 gap; confirm 120–170, with no gap; message 170–220; button 235–279,
        // after a further 15.
        passwordEditText?.layout(
            centerLeft,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + nextLyoutMargin + TOP_MARGIN,
            centerLeft + VIEW_WIDTH,
            PARENT_TOP_MARGIN + nextLyoutMargin + TOP_MARGIN + 2 * VIEW_HEIGHT
        )
        confirmPassword?.layout(
            centerLeft,
            PARENT_TOP_MARGIN + nextLyoutMargin + TOP_MARGIN + 2 * VIEW_HEIGHT,
            centerLeft + VIEW_WIDTH,
            PARENT_TOP_MARGIN + nextLyoutMargin + TOP_MARGIN + 3 * VIEW_HEIGHT
        )
        passwordNotCorrect?.layout(
            centerLeft,
            PARENT_TOP_MARGIN + nextLyoutMargin + TOP_MARGIN + 3 * VIEW_HEIGHT,
            centerLeft + VIEW_WIDTH,
            PARENT_TOP_MARGIN + nextLyoutMargin + TOP_MARGIN + 3 * VIEW_HEIGHT + getDp(50)
        )
        continueBtn?.layout(
            centerLeft,
            PARENT_TOP_MARGIN + nextLyoutMargin + 2 * TOP_MARGIN + 3 * VIEW_HEIGHT + getDp(50),
            centerLeft + VIEW_WIDTH,
            PARENT_TOP_MARGIN + nextLyoutMargin + 2 * TOP_MARGIN + 3 * VIEW_HEIGHT + getDp(50) + getDp(
                44
            )
        )
        // This is the continue button's bottom edge, which is the total height of the form (279 in
        // getDp values).
        heightView =
            PARENT_TOP_MARGIN + nextLyoutMargin + 2 * TOP_MARGIN + 3 * VIEW_HEIGHT + getDp(50) + getDp(
                44
            )
        val config = context.resources.configuration
        // The free height below the form is divided by 10 in landscape or by 7 in portrait, with
        // integer truncation. For example, a height of 1000 and a form of 279 give 721 / 7 = 103
        // in portrait and 72 in landscape. The result is negative when the view is shorter than
        // the form.
        heightView = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (height - heightView) / 10
        } else {
            (height - heightView) / 7
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        View.MeasureSpec.getSize(widthMeasureSpec)
        View.MeasureSpec.getSize(heightMeasureSpec)
        // Each child is measured to the same width and height as its slot in onLayout, so a size
        // changed here must be matched there.
        titleText?.measure(
            MeasureSpec.makeMeasureSpec(
                VIEW_WIDTH,
                MeasureSpec.EXACTLY
            ), MeasureSpec.makeMeasureSpec(
                VIEW_HEIGHT,
                MeasureSpec.EXACTLY
            )
        )
        passwordEditText?.measure(
            MeasureSpec.makeMeasureSpec(
                VIEW_WIDTH,
                MeasureSpec.EXACTLY
            ), MeasureSpec.makeMeasureSpec(
                VIEW_HEIGHT,
                MeasureSpec.EXACTLY
            )
        )
        // The width is AT_MOST rather than EXACTLY here, but onLayout still places this field in
        // the full VIEW_WIDTH slot.
        confirmPassword?.measure(
            MeasureSpec.makeMeasureSpec(
                VIEW_WIDTH,
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec(
                VIEW_HEIGHT,
                MeasureSpec.EXACTLY
            )
        )
        passwordNotCorrect?.measure(
            MeasureSpec.makeMeasureSpec(
                VIEW_WIDTH,
                MeasureSpec.EXACTLY
            ), MeasureSpec.makeMeasureSpec(
                getDp(50),
                MeasureSpec.EXACTLY
            )
        )
        continueBtn?.measure(
            MeasureSpec.makeMeasureSpec(
                VIEW_WIDTH,
                MeasureSpec.EXACTLY
            ), MeasureSpec.makeMeasureSpec(
                getDp(44),
                MeasureSpec.EXACTLY
            )
        )
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
