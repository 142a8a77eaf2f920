/*
 * Builds a fixed profile-entry screen in code. This FrameLayout creates its child views once in
 * init, then sizes and places each one by hand from dp constants instead of layout params. The
 * order of calls in init sets the child order, which is also the drawing order. onMeasure gives
 * each child a size from the constants. onLayout stacks the children top-down in a centred 296dp
 * column, reusing the same constants. onLayout also stores the vertical space left under the
 * content, divided by 5 or 10, in heightView.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.project.R
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.getDp

class AddProfileUi(context: Context) : FrameLayout(context) {
    /**
     * Both onMeasure and onLayout read these per-instance sizes. Changing one value therefore
     * resizes and moves the matching child together.
     */
    val PROGRESS_WIDTH_HEIGHT: Int = getDp(50)
    val PARENT_TOP_MARGIN: Int = getDp(0)
    val TOP_MARGIN: Int = getDp(10)
    val EDIT_TEXT_CONTENER_HEIGHT: Int = getDp(80)
    val IMAGE_HEIGHT: Int = getDp(64)
    val EDIT_TEXT_WIDTH: Int = getDp(218)
    val VIEW_WIDTH: Int = getDp(296)
    val DESC_HEIGHT: Int = getDp(50)
    /**
     * Written only at the end of onLayout, so it stays 0 until the first layout pass. After that
     * it holds a share of the space left under the content, not the content height itself.
     */
    var heightView: Int = 0

    /**
     * Each view is nullable, but init assigns every one before the first measure. The ?. calls in
     * onMeasure and onLayout therefore find a view.
     */
    var progress: ProgressBar? =null
    var iconImage : ImageView? = null
    var editPhoto : TextView? = null
    var editFirstName: EditText? =null
    var editLastName : EditText? = null
    var continueBtn : TextView? = null
    var titleText : TextView? = null
    var infoText : TextView? = null
    var profileDescText : TextView? = null


    /**
     * Creation order becomes child index order. The progress bar is child 0 and draws beneath the
     * rest. editPhoto is added after iconImage, so it covers the avatar.
     */
    init {
        createProgressBar()
        createTitleText()
        createInfoText()
        createIconImage()
        createEditPhoto()
        createEditFirstName()
        createEditLastName()
        crretaeProfileDescText()
        createContinueBtn()
    }

    /**
     * A styled TextView used as the button, labelled with R.string.skip. Owning code reaches it
     * through this field or R.id.continue_btn.
     */
    private fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.skip)
        continueBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        continueBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        addView(continueBtn)
    }

    /**
     * A single-line name input that capitalises each word. The IME Next action moves focus onward
     * instead of submitting.
     */
    private fun createEditFirstName() {
        editFirstName = EditText(context)
        editFirstName?.id = R.id.edit_first_name
        editFirstName?.hint = context.resources.getString(R.string.first_name)
        editFirstName?.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        editFirstName?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        editFirstName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        editFirstName?.maxLines = 1
        editFirstName?.imeOptions = EditorInfo.IME_ACTION_NEXT
        editFirstName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // Assigning filters replaces the whole filter list, so LengthFilter(30) is the only filter
        // left. Typing stops at 30 characters, and longer pasted text is cut to 30.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(30)
        editFirstName?.filters = filterArray
        addView(editFirstName)
    }

    /**
     * Same setup as the first-name field, with its own id and hint. Keep the two in step when
     * changing either one.
     */
    private fun createEditLastName() {
        editLastName = EditText(context)
        editLastName?.id = R.id.edit_last_name
        editLastName?.hint = context.resources.getString(R.string.last_name)
        editLastName?.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        editLastName?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        editLastName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        editLastName?.maxLines = 1
        editLastName?.imeOptions = EditorInfo.IME_ACTION_NEXT
        editLastName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(30)
        editLastName?.filters = filterArray
        addView(editLastName)
    }

    /**
     * The round add-photo label has no position logic of its own. onLayout gives it exactly the
     * avatar's 64dp box.
     */
    private fun createEditPhoto() {
        editPhoto = TextView(context)
        editPhoto?.id = R.id.edit_photo
        editPhoto?.text = context.resources.getText(R.string.add_button)
        editPhoto?.background = ContextCompat.getDrawable(context, R.drawable.circle_colored_bg)
        editPhoto?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        editPhoto?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        editPhoto?.setTypeface(Typeface.DEFAULT_BOLD)
        editPhoto?.gravity = Gravity.CENTER
        addView(editPhoto)
    }

    /**
     * CENTER_CROP fills the 64dp square and crops a non-square image rather than letterboxing it.
     */
    private fun createIconImage() {
        iconImage = ImageView(context)
        iconImage?.id = R.id.account_icon_id
        iconImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        iconImage?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_contact_avatar_big))
        addView(iconImage)
    }

    private fun createInfoText() {
        infoText = TextView(context)
        infoText?.text = context.resources.getString(R.string.this_inform_optional)
        infoText?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // The style is applied after setTextColor, so a text colour in registrationTitleStyle
        // would replace the black set above. setTextSize runs afterwards, so 16dp wins over any
        // size in the style.
        TextViewCompat.setTextAppearance(infoText!!, R.style.registrationTitleStyle)
        infoText?.gravity = Gravity.CENTER
        infoText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        addView(infoText)
    }

    /**
     * Starts hidden. Once shown, it sits in a 50dp square centred in the whole view. As child 0,
     * it is drawn under the other children.
     */
    private fun createProgressBar() {
        progress = ProgressBar(context)
        progress?.id = R.id.add_profile_progress_bar_rel
        progress?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        progress?.visibility = View.GONE
        addView(progress)
    }

    private fun createTitleText() {
        titleText = TextView(context)
        titleText?.text = context.resources.getString(R.string.your_profile)
        titleText?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // Same order as the info text: the style is applied first, then the 28dp size overrides
        // any size in it.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        titleText?.gravity = Gravity.CENTER
        titleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f)
        addView(titleText)
    }

    /**
     * A centred 14dp description under the name row. onMeasure and onLayout both give it 84dp of
     * height (50dp + 34dp).
     */
    private fun crretaeProfileDescText() {
        profileDescText = TextView(context)
        profileDescText?.id = R.id.profile_desc_text
        profileDescText?.text = context.resources.getString(R.string.edit_profile)
        if (AppUserManager.isHaveEmail){
            profileDescText?.text = context.resources.getString(R.string.edit_profile)
        }
        profileDescText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        profileDescText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        profileDescText?.gravity = Gravity.CENTER
        addView(profileDescText)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Every child is sized from constants, and the incoming specs are not used for children.
        // Only the avatar width uses AT_MOST, which caps it at 64dp; onLayout then places it 64dp
        // wide.
        progress?.measure(
            MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, MeasureSpec.EXACTLY)
        )
        titleText?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(DESC_HEIGHT, MeasureSpec.EXACTLY)
        )

        // DESC_HEIGHT / 3 is integer division on pixels. For example, 150 / 3 = 50, and 151 / 3
        // also gives 50.
        infoText?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(DESC_HEIGHT / 3, MeasureSpec.EXACTLY)
        )

        iconImage?.measure(
            MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY)
        )

        editPhoto?.measure(
            MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY)
        )

        // Each name field takes half of the 80dp row, 40dp, so the pair fills the row beside the
        // avatar.
        editFirstName?.measure(
            MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT / 2, MeasureSpec.EXACTLY)
        )

        editLastName?.measure(
            MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT / 2, MeasureSpec.EXACTLY)
        )

        profileDescText?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                (DESC_HEIGHT + getDp(34)), MeasureSpec.EXACTLY
            )
        )

        continueBtn?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getDp(44), MeasureSpec.EXACTLY)
        )

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * super.onLayout first places the children with FrameLayout's defaults. Every child is laid
     * out again below, so those default positions are replaced.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val parentHeight = bottom - top
        val parentWidth = right - left

        val topMargin: Int = getDp(25)

        // Centres the spinner on both axes. In a 400dp tall view its top is (400 - 50) / 2 =
        // 175dp.
        val progressLeft = (parentWidth - PROGRESS_WIDTH_HEIGHT) / 2
        val progressTop = (parentHeight - PROGRESS_WIDTH_HEIGHT) / 2
        progress?.layout(progressLeft, progressTop, progressLeft + PROGRESS_WIDTH_HEIGHT, progressTop + PROGRESS_WIDTH_HEIGHT)

        // Column items share the left edge (parentWidth - 296dp) / 2; a 360dp wide view gives
        // 32dp. The title spans 0 to 75dp (50dp + 25dp), taller than its measured 50dp.
        val titleTextLeft = (parentWidth - VIEW_WIDTH) / 2
        titleText?.layout(titleTextLeft, PARENT_TOP_MARGIN, titleTextLeft + VIEW_WIDTH, PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin)

        val infoTextLeft = (parentWidth - VIEW_WIDTH) / 2
        val infoMargin = getDp(52)
        // The info line spans 52dp to about 93dp (52 + 25 + 16, the 16 coming from 50 / 3). It
        // therefore starts inside the title's 75dp band.
        infoText?.layout(infoTextLeft, PARENT_TOP_MARGIN + infoMargin, infoTextLeft + VIEW_WIDTH, PARENT_TOP_MARGIN + (DESC_HEIGHT / 3) + topMargin + infoMargin)

        val imageLayoutLeft = (parentWidth - VIEW_WIDTH) / 2
        // (80 - 64) / 2 = 8dp centres the 64dp avatar in the 80dp row. The row starts at 50 + 25 +
        // 10 = 85dp, so the avatar spans 93dp to 157dp.
        val imageMarginHeight = (EDIT_TEXT_CONTENER_HEIGHT - IMAGE_HEIGHT) / 2
        iconImage?.layout(imageLayoutLeft, PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + imageMarginHeight, imageLayoutLeft + IMAGE_HEIGHT,
            PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + imageMarginHeight + IMAGE_HEIGHT)

        val editPhotoLeft = (parentWidth - VIEW_WIDTH) / 2
        // The left edge comes from imageLayoutLeft and the right edge from editPhotoLeft. Both
        // hold the same value, so the label lands exactly on the avatar's box.
        editPhoto?.layout(imageLayoutLeft, PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + imageMarginHeight, editPhotoLeft + IMAGE_HEIGHT,
            PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + imageMarginHeight + IMAGE_HEIGHT)

        // The name fields start 80dp + 2dp = 82dp right of the column edge, clear of the 64dp
        // image, and share the image's 80dp row, 40dp each.
        val editFirstNameLeft = (imageLayoutLeft + EDIT_TEXT_CONTENER_HEIGHT + getDp(2))
        editFirstName?.layout(editFirstNameLeft, PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN,
            editFirstNameLeft + EDIT_TEXT_WIDTH, PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + (EDIT_TEXT_CONTENER_HEIGHT / 2))

        val editLastNameLeft = (imageLayoutLeft + EDIT_TEXT_CONTENER_HEIGHT + getDp(2))
        // The first name spans 85 to 125dp and the last name 125 to 165dp, which is the bottom of
        // the row.
        editLastName?.layout(editLastNameLeft, PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + (EDIT_TEXT_CONTENER_HEIGHT / 2),
            editLastNameLeft + EDIT_TEXT_WIDTH, PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT)

        val profileDescTextLeft = (parentWidth - VIEW_WIDTH) / 2
        // Starts 10dp below the 165dp row, at 175dp, and ends at 259dp (85 + 80 + 50 + 10 + 34).
        // That matches the measured 84dp height.
        profileDescText?.layout(profileDescTextLeft, PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN, profileDescTextLeft + VIEW_WIDTH,
            PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + getDp(10) + getDp(34))

        val continueBtnLeft = (parentWidth - VIEW_WIDTH) / 2

        // Sits 10dp under the description, from 269dp to 313dp, the 44dp height it was measured
        // to.
        continueBtn?.layout(
            continueBtnLeft,
            PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + getDp(10) + TOP_MARGIN + getDp(34),
            continueBtnLeft + VIEW_WIDTH,
            PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + getDp(34) + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + getDp(10) + TOP_MARGIN + getDp(44)
        )

        // Sums to 50 + 25 + 10 + 80 + 50 + 10 + 10 + 44 + 34 = 313dp, the button's bottom edge and
        // so the full content height.
        heightView = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + getDp(10) + TOP_MARGIN + getDp(44) + getDp(34)
        // Replaced by the space left under the content, divided by 10 in landscape and by 5 in
        // portrait. A 600dp tall portrait view gives (600 - 313) / 5, about 57dp after integer
        // division. A view shorter than 313dp gives a negative value.
        heightView = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (parentHeight - heightView) / 10
        } else {
            (parentHeight - heightView) / 5
        }
    }
}
