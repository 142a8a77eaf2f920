/*
 * Builds the password-entry screen in code as a FrameLayout that places its children by hand
 * rather than through layout params. The constructor creates an optional toolbar, then the title,
 * password field, show-password check box, forgot-password link, continue button and change-number
 * link. Each is exposed as a public nullable field for the owning screen to wire up. onMeasure
 * gives every child an exact size, and onLayout stacks them in one centred column VIEW_WIDTH wide,
 * with rows VIEW_HEIGHT tall.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.register.LoginActivity
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.R

/**
 * se is only checked for null: any value adds the toolbar and pushes every row below the title
 * down by its height. A null isRTL is treated like false by onLayout.
 */
class EnterPasswordScreenUI(context: Context, isRTL: Boolean?, se: LoginActivity.ScreenEnum? = null) : FrameLayout(context) {

    var passwordEditText: EditText? = null
    var showPasswordCheckBox: CheckBox? = null
    var forgotPassword: TextView? = null
    var continueBtn: TextView? = null
    var changeNumber: TextView? = null

    var toolBar: Toolbar? = null
    var titleText: TextView? = null

    /**
     * Uses the height UIUtils.getToolbarHeight reports, or getDp(56) when it reports 0; the same
     * value sizes the toolbar in onMeasure and onLayout and is added to TOP_MARGIN when the
     * toolbar exists.
     */
    private var toolBarHeight: Int = if (UIUtils.getToolbarHeight(context) != 0) UIUtils.getToolbarHeight(context) else getDp(56)

    /**
     * Recomputed on every onLayout pass from the content height and this view's height, so reads
     * before the first layout see 0.
     */
    var heightView = 0

    val PARENT_TOP_MARGIN = getDp(0)

    val VIEW_WIDTH = getDp(296)
    val VIEW_HEIGHT = getDp(50)

    /**
     * Gap between the title and the password row; it is a var because init adds the toolbar height
     * to it, which moves every row below the title by the same offset.
     */
    var TOP_MARGIN = getDp(15)

    /**
     * Assigned at the end of init, after the children exist; only onLayout reads it.
     */
    var isRTL: Boolean? = false

    init {
        // Creating the toolbar first makes it the first child, and the enlarged TOP_MARGIN is what
        // onLayout later uses to push the rows below it.
        if (se != null){ createToolBar(); TOP_MARGIN += toolBarHeight }
        createTitle()

        createPasswordEditText()
        createShowCheckBox()
        createForgotPassword()
        createContinueBtn()
        createChakNum()
        this.isRTL = isRTL
    }

    private fun createToolBar(){
        toolBar = Toolbar(context)

        toolBar?.id = R.id.toolbar
        toolBar?.popupTheme = com.zalrebex.project.R.style.AppTheme_PopupOverlay
        toolBar?.setBackgroundColor(ContextCompat.getColor(context ?: MainApplication.mainContext, com.zalrebex.project.R.color.app_tool_bar_main_color))

        toolBar?.setSubtitleTextAppearance(context, com.zalrebex.project.R.style.ToolbarSubtitleAppearance)
        toolBar?.setTitleTextAppearance(context, com.zalrebex.project.R.style.ToolbarTitleAppearance)

        addView(toolBar)
    }

    fun createTitle() {
        titleText = TextView(context)
        titleText?.text = context.resources.getString(com.zalrebex.project.R.string.title_enter_password)

        // The non-null assertion holds because titleText was assigned just above; the colour and
        // 24 size set after the style replace what the style gives for those attributes.
        TextViewCompat.setTextAppearance(titleText!!, com.zalrebex.project.R.style.registrationTitleStyle)
        titleText?.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.color_black_text_color))
        titleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        titleText?.gravity = Gravity.CENTER

        addView(titleText)
    }

    fun createPasswordEditText(){
        passwordEditText = EditText(context)
        passwordEditText?.id = com.zalrebex.project.R.id.password_edit_text
        passwordEditText?.hint = context.resources.getString(com.zalrebex.project.R.string.enter_your_password)
        // The web-password variation masks typed characters. This class never changes inputType
        // and sets no listener on showPasswordCheckBox, so unmasking depends on outside code.
        passwordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        passwordEditText?.maxLines = 1
        passwordEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        passwordEditText?.gravity = Gravity.CENTER
        passwordEditText?.ellipsize = TextUtils.TruncateAt.END
        passwordEditText?.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.color_black_text_color))
        passwordEditText?.setHintTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.reg_edit_text_hint_color))

        addView(passwordEditText)
    }

    fun createShowCheckBox(){
        showPasswordCheckBox = CheckBox(context)
        showPasswordCheckBox?.id = com.zalrebex.project.R.id.show_password_checkbox
        showPasswordCheckBox?.buttonDrawable = ContextCompat.getDrawable(context, com.zalrebex.project.R.drawable.show_password_checkbox)
        showPasswordCheckBox?.isChecked = false
        showPasswordCheckBox?.setTextAppearance(context, com.zalrebex.project.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox)
        addView(showPasswordCheckBox)
    }

    fun createForgotPassword(){
        forgotPassword = TextView(context)
        forgotPassword?.id = com.zalrebex.project.R.id.forgot_password_btn
        forgotPassword?.gravity = Gravity.CENTER
        forgotPassword?.text = context.resources.getString(com.zalrebex.project.R.string.forgot_pass)
        forgotPassword?.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.app_main_blue_color))

        addView(forgotPassword)
    }

    fun createContinueBtn(){
        continueBtn = TextView(context)
        continueBtn?.id = com.zalrebex.project.R.id.continue_btn
        continueBtn?.text = context.resources.getString(com.zalrebex.project.R.string.continue_txt)
        continueBtn?.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.color_white))
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        continueBtn?.background = ContextCompat.getDrawable(context, com.zalrebex.project.R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        // The continue button starts disabled, and nothing in this class enables it.
        continueBtn?.isEnabled = false

        addView(continueBtn)
    }

    fun createChakNum(){
        changeNumber = TextView(context)
        changeNumber?.id = com.zalrebex.project.R.id.change_number_textview
        changeNumber?.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.app_main_blue_color))
        changeNumber?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        changeNumber?.text = context.resources.getString(com.zalrebex.project.R.string.change_number)
        changeNumber?.gravity = Gravity.CENTER

        addView(changeNumber)
    }

    /**
     * Lays children out at absolute offsets from this view's top, each row's left being (width −
     * VIEW_WIDTH) / 2; with width 1000 and VIEW_WIDTH 800 the column spans 100 to 900. Counting in
     * getDp arguments with no toolbar (TOP_MARGIN 15): title 0–55, password 70–120,
     * forgot-password 120–170, continue 170–214, change-number 229–279.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        val spaceTitleAnd5 = getDp(5)

        // Skipped when there is no toolbar; it is pinned at 0,0 regardless of PARENT_TOP_MARGIN.
        toolBar?.layout(0, 0, width, toolBarHeight)

        heightView = 0

        val titleLeft = (width - VIEW_WIDTH) / 2
        val titleTop = PARENT_TOP_MARGIN
        val titleRight = (width - VIEW_WIDTH) / 2 + VIEW_WIDTH
        val titleBottom = PARENT_TOP_MARGIN + VIEW_HEIGHT + spaceTitleAnd5

        titleText?.layout(titleLeft, titleTop, titleRight, titleBottom)

        val passwordEditLeft = (width - VIEW_WIDTH) / 2
        val passwordEditTop = PARENT_TOP_MARGIN + VIEW_HEIGHT + spaceTitleAnd5 + TOP_MARGIN
        val passwordEditRight = (width - VIEW_WIDTH) / 2 + VIEW_WIDTH
        // Works out to the top plus VIEW_HEIGHT, since the top already adds one VIEW_HEIGHT for
        // the title row.
        val passwordEditBottom = PARENT_TOP_MARGIN + spaceTitleAnd5 + TOP_MARGIN + (2 * VIEW_HEIGHT)

        passwordEditText?.layout(passwordEditLeft, passwordEditTop, passwordEditRight, passwordEditBottom)

        // Both branches give the check box the password row's vertical span and a width of
        // getDp(30). RTL puts it at the column's left edge; otherwise it sits at the right edge,
        // over the end of the password field.
        if (isRTL == true) {
            val showPasswordCheckLeft = (width - VIEW_WIDTH) / 2
            val showPasswordCheckTop = PARENT_TOP_MARGIN + VIEW_HEIGHT + spaceTitleAnd5 + TOP_MARGIN
            val showPasswordCheckRight = (width - VIEW_WIDTH) / 2 + (getDp(30))
            val showPasswordCheckBottom = PARENT_TOP_MARGIN + spaceTitleAnd5 + TOP_MARGIN + (2 * VIEW_HEIGHT)

            showPasswordCheckBox?.layout(showPasswordCheckLeft, showPasswordCheckTop, showPasswordCheckRight, showPasswordCheckBottom)
        }else{
            val showPasswordCheckLeft = ((width - VIEW_WIDTH) / 2) + VIEW_WIDTH - (getDp(30))
            val showPasswordCheckTop = PARENT_TOP_MARGIN + VIEW_HEIGHT + spaceTitleAnd5 + TOP_MARGIN
            val showPasswordCheckRight = ((width - VIEW_WIDTH) / 2) + VIEW_WIDTH
            val showPasswordCheckBottom = PARENT_TOP_MARGIN + spaceTitleAnd5 + TOP_MARGIN + (2 * VIEW_HEIGHT)

            showPasswordCheckBox?.layout(showPasswordCheckLeft, showPasswordCheckTop, showPasswordCheckRight, showPasswordCheckBottom)
        }

        val forgotPasswordLeft = (width - VIEW_WIDTH) / 2
        val forgotPasswordTop = PARENT_TOP_MARGIN + spaceTitleAnd5 + TOP_MARGIN + (2 * VIEW_HEIGHT)
        val forgotPasswordRight = (width - VIEW_WIDTH) / 2 + VIEW_WIDTH
        val forgotPasswordBottom = PARENT_TOP_MARGIN + spaceTitleAnd5 + TOP_MARGIN + (3 * VIEW_HEIGHT)

        forgotPassword?.layout(forgotPasswordLeft, forgotPasswordTop, forgotPasswordRight, forgotPasswordBottom)

        val continueBtnLeft = (width - VIEW_WIDTH) / 2
        val continueBtnTop = PARENT_TOP_MARGIN + spaceTitleAnd5 + TOP_MARGIN + (3 * VIEW_HEIGHT)
        val continueBtnRight = (width - VIEW_WIDTH) / 2 + VIEW_WIDTH
        // The continue button is getDp(44) tall, matching its measure spec, instead of
        // VIEW_HEIGHT.
        val continueBtnBottom = PARENT_TOP_MARGIN + spaceTitleAnd5 + TOP_MARGIN + (3 * VIEW_HEIGHT) + getDp(44)

        continueBtn?.layout(continueBtnLeft, continueBtnTop, continueBtnRight, continueBtnBottom)

        val changeNumLeft = (width - VIEW_WIDTH) / 2
        // TOP_MARGIN is counted twice here, less the toolbar height, which leaves one extra gap
        // between the continue button and the change-number row.
        val changeNumTop = PARENT_TOP_MARGIN + spaceTitleAnd5 + (TOP_MARGIN * 2) - (toolBar?.let { toolBarHeight } ?: 0) + (3 * VIEW_HEIGHT) + getDp(44)
        val changeNumRight = (width - VIEW_WIDTH) / 2 + VIEW_WIDTH
        val changeNumBottom = PARENT_TOP_MARGIN + spaceTitleAnd5 + (TOP_MARGIN * 2) - (toolBar?.let { toolBarHeight } ?: 0) + (4 * VIEW_HEIGHT) + getDp(44)

        changeNumber?.layout(changeNumLeft, changeNumTop, changeNumRight, changeNumBottom)

        // First takes the content height with both TOP_MARGIN terms, then becomes a fifth
        // (portrait) or tenth (landscape) of the space left. With height 2000 and content 600 that
        // is 280 in portrait and 140 in landscape; content taller than the view gives a negative
        // value.
        heightView = PARENT_TOP_MARGIN + spaceTitleAnd5 + (TOP_MARGIN * 2) + (4 * VIEW_HEIGHT) + getDp(44)
        if(context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightView = (height - heightView) / 10
        }else{
            heightView = (height - heightView) / 5
        }

    }

    /**
     * Takes the sizes from the specs whatever their mode, so this view fills what the parent
     * offers. Every child gets an EXACTLY spec: full width for the toolbar, 44 tall for the
     * continue button, 30 by 30 for the check box, and VIEW_WIDTH by VIEW_HEIGHT for the rest.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = MeasureSpec.getSize(heightMeasureSpec)

        toolBar?.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(toolBarHeight, MeasureSpec.EXACTLY))
        titleText?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))
        passwordEditText?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))
        showPasswordCheckBox?.measure(MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY))
        forgotPassword?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))
        continueBtn?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDp(44), MeasureSpec.EXACTLY))
        changeNumber?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))

        setMeasuredDimension(measuredWidth, measuredHeight)
    }
}
