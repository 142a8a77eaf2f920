/*
 * Draws a sign-in screen by hand on a FrameLayout: the title, a centred description, an email
 * button, a Google button and a bottom line of text are all painted onto the canvas, and only the
 * logo is a real child ImageView. The init block loads drawables, builds the paints and measures
 * each text's bounds once. onMeasure then builds the description layout, onLayout places the logo,
 * and dispatchDraw positions everything relative to the view's vertical centre. onTouchEvent
 * hit-tests a tap against the button bounds and the text position stored by the last draw, so taps
 * only register after at least one draw.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.utils.UIUtils

@SuppressLint("ViewConstructor")
class SignInScreenView(context: Context, val delegate: SignInScreenViewDelegate) :
    FrameLayout(context) {

    /**
     * Both buttons share this pixel width and height; the description is also wrapped to this
     * width minus 30dp.
     */
    private var buttonWith = getDp(296)
    private var buttonHeight = getDp(44)
    private val emailPaint = PaintManager.closePaintInCallErrorScreen
    private val previousInfoPaint = PaintManager.muteUnMutePaintInMemeberItem
    private var isPreviousInfoTextSingleLine = true
    private var titleText = MainApplication.getMainContext().getString(R.string.signi_in_page_title)
    private var previousInfoText = MainApplication.getMainContext().getString(R.string.previous_info_from_login)
    private var emailButtonText = MainApplication.getMainContext().getString(R.string.email)
    private var googleButtonText = MainApplication.getMainContext().getString(R.string.sign_in_with_google)

    private lateinit var descriptionPaint: TextPaint
    private lateinit var googleTextPaint: TextPaint
    private lateinit var titlePaint: TextPaint

    /**
     * Rebuilt on every onMeasure; it stays null until the first measure, and dispatchDraw skips
     * the description while it is null.
     */
    private var staticLayout: StaticLayout? = null

    private var tvSignInRect = Rect()
    private var tvPreviousInfoRect = Rect()
    /**
     * Used only to lift the bottom text off the view's bottom edge by half this height.
     */
    private var toolBarHeight: Int
    private var emailRect = Rect()
    private var googleButtonRect = Rect()

    private var emailDrawable: Drawable?
    private var googleButtonDrawable: Drawable?
    private var googleDrawable: Drawable?

    private var iconImageView: ImageView? = null

    /**
     * Written in dispatchDraw and read by onTouchEvent; both are 0 before the first draw, and
     * previousInfoTop holds the text baseline, not its top.
     */
    private var previousInfoTop = 0
    private var previousInfoLeft = 0

    init {
        val tb = UIUtils.getToolbarHeight(context)
        // Falls back to 56dp when UIUtils reports a height of 0.
        toolBarHeight = if (tb == 0) {
            getDp(56)
        } else {
            tb
        }
        emailDrawable = ContextCompat.getDrawable(context, R.drawable.button_shape_in_sign_in)
        googleButtonDrawable = ContextCompat.getDrawable(context, R.drawable.email_btn_shape)
        googleDrawable = ContextCompat.getDrawable(context, R.drawable.ic_google_btn)
        // Must run before the getTextBounds calls below, because titlePaint and googleTextPaint
        // are lateinit and reading them earlier throws UninitializedPropertyAccessException.
        createPaints()
        // Bounds are measured once here, so the centring in dispatchDraw relies on these texts
        // never changing.
        titlePaint.getTextBounds(titleText, 0, titleText.length, tvSignInRect)
        emailPaint.getTextBounds(emailButtonText, 0, emailButtonText.length, emailRect)
        googleTextPaint.getTextBounds(googleButtonText, 0, googleButtonText.length, googleButtonRect)
        previousInfoPaint.getTextBounds(
            previousInfoText,
            0,
            previousInfoText.length,
            tvPreviousInfoRect
        )
        createIconImageView()
    }

    private fun createIconImageView() {
        iconImageView = ImageView(context)
        val logoDrawable: Drawable? =
            ContextCompat.getDrawable(context ?: MainApplication.getMainContext(), R.drawable.main_logo)
        if (logoDrawable != null) {
            // The tint is applied through the compat wrapper, using the app's main blue colour.
            val wrappedDrawable = DrawableCompat.wrap(logoDrawable)
            DrawableCompat.setTint(
                wrappedDrawable,
                ContextCompat.getColor(
                    context ?: MainApplication.getMainContext(),
                    R.color.app_main_blue_color
                )
            )
            iconImageView?.setImageDrawable(logoDrawable)
        }
        // The child is added even when the logo drawable could not be loaded.
        addView(iconImageView)
    }

    private fun createPaints() {
        descriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        descriptionPaint.textSize = getDp(14F).toFloat()
        descriptionPaint.color = ContextCompat.getColor(
            context ?: MainApplication.getMainContext(),
            R.color.conversation_messages_text_color
        )
        googleTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        googleTextPaint.color =
            ContextCompat.getColor(
                context ?: MainApplication.getMainContext(),
                R.color.tab_icon_active_color
            )
        googleTextPaint.textSize = getDp(14F).toFloat()
        titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint.textSize = getDp(28F).toFloat()
        titlePaint.color = ContextCompat.getColor(
            context ?: MainApplication.getMainContext(),
            R.color.conversation_messages_text_color
        )
    }

    /**
     * Wraps the text to the given width and centres each line, with no extra spacing and
     * includePad set to false.
     */
    private fun createStaticLayout(text: String, width: Int) {
        staticLayout = StaticLayout(
            text, 0, text.length, descriptionPaint, width,
            Layout.Alignment.ALIGN_CENTER, 1f, 0.0f, false
        )
    }

    private fun drawDescription(c: Canvas, titleY: Float) {
        // Top of the description is height/2 − 16dp − 2·buttonHeight; at density 1 with height 800
        // this gives 400 − 16 − 88 = 296.
        val y = height / 2f - getDp(16) - buttonHeight * 2
        // Centres the layout horizontally; its width is the wrap width passed in onMeasure.
        val x = (width - staticLayout!!.width) / 2
        c.save()
        c.translate(x.toFloat(), y)
        staticLayout?.draw(c)
        c.restore()
    }

    private fun drawEmailButton(c: Canvas) {
        emailDrawable?.let { drawable ->
            val y = height / 2 + getDp(32) - buttonHeight
            val left = (width - buttonWith) / 2
            drawable.setBounds(
                left,
                y,
                buttonWith + left,
                buttonHeight + y
            )
            drawable.draw(c)
            // Places the baseline so that the text's bounds box sits vertically centred in the
            // button; for example, a text 10 high gives 388 + 17 + 10 = 415.
            val realY = y + (buttonHeight - emailRect.height()) / 2 + emailRect.height()
            val realX = (width - emailRect.width()) / 2
            c.drawText(
                emailButtonText,
                realX.toFloat(),
                realY.toFloat(),
                emailPaint
            )
        }
    }

    private fun drawGoogleButton(c: Canvas) {
        googleButtonDrawable?.let { drawable ->
            val y = height / 2 + getDp(32) + getDp(16)
            val left = (width - buttonWith) / 2
            drawable.setBounds(
                left,
                y,
                buttonWith + left,
                buttonHeight + y
            )
            drawable.draw(c)
            // Uses the same centring as the email label but is nudged up by 2dp.
            val realY = y + buttonHeight / 2 + googleButtonRect.height() / 2 - getDp(2)
            val realX = (width - googleButtonRect.width()) / 2
            c.drawText(
                googleButtonText,
                realX.toFloat(),
                realY.toFloat(),
                googleTextPaint
            )
            // A 24dp icon sits 12dp to the left of the label and is centred vertically in the
            // button.
            val googleX = realX - getDp(12) - getDp(24)
            val googleY = y + (buttonHeight - getDp(24)) / 2
            googleDrawable?.setBounds(googleX, googleY, googleX + getDp(24), googleY + getDp(24))
            googleDrawable?.draw(c)
        }
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas?.let {
            // The title baseline sits 16dp above the top of the description.
            val titleY = height / 2f - getDp(16) - buttonHeight * 2 - getDp(16)
            val titleX = (width - tvSignInRect.width()) / 2
            canvas.drawText(titleText, titleX.toFloat(), titleY, titlePaint)
            if (staticLayout != null) {
                drawDescription(it, titleY)
            }
            drawEmailButton(canvas)
            drawGoogleButton(canvas)
            // This value is passed to drawText as the baseline; at density 1 with height 800, text
            // height 14 and toolbar height 56 it gives 800 − 14 − 28 = 758.
            previousInfoTop = height - tvPreviousInfoRect.height() - toolBarHeight / 2
            previousInfoLeft = (width - tvPreviousInfoRect.width()) / 2
            canvas.drawText(
                previousInfoText,
                (previousInfoLeft.toFloat()),
                (previousInfoTop.toFloat()),
                previousInfoPaint
            )
        }
        // Calling super after the custom painting draws the logo child on top of it.
        super.dispatchDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Overrides the default placement of the logo with a centred 164×92dp box whose bottom
        // sits 42dp above the view's bottom.
        val rect = getIconImageRect()
        iconImageView?.layout(
            rect.left, rect.top, rect.right, rect.bottom
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are used as-is whatever the measure mode, so the view always takes the
        // full size offered.
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val text = MainApplication.getMainContext().getString(R.string.sign_in_page_description)
        createStaticLayout(text, buttonWith - getDp(30))
        iconImageView?.measure(getDp(164), getDp(92))
        setMeasuredDimension(width, height)
    }

    private fun getIconImageRect(): Rect {
        val rect = Rect()
        rect.left = (width - getDp(164)) / 2
        rect.right = rect.left + getDp(164)
        rect.bottom = height - getDp(42)
        rect.top = rect.bottom - getDp(92)
        return rect
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)

        if (event.action == MotionEvent.ACTION_DOWN) {
            // The Google button is checked before the email button, and the bounds come from the
            // last draw; before any draw, the bounds are empty and never match.
            if (googleButtonDrawable?.bounds?.contains(event.x.toInt(), event.y.toInt()) == true) {
                delegate.googleButtonClick()
                return true
            }

            if (emailDrawable?.bounds?.contains(event.x.toInt(), event.y.toInt()) == true) {
                delegate.emailButtonClick()
                return true
            }

            // Widens the tap area by 20dp on the left, right and top and by 10dp at the bottom;
            // because previousInfoTop is the baseline, the area runs from 20dp above the baseline
            // to text height plus 10dp below it.
            val pad = getDp(10)
            val previousInfoRect = Rect(
                previousInfoLeft - pad * 2,
                previousInfoTop - pad * 2,
                previousInfoLeft + tvPreviousInfoRect.width() + pad * 2,
                previousInfoTop + tvPreviousInfoRect.height() + pad * 1
            )
            if (previousInfoRect.contains(event.x.toInt(), event.y.toInt())) {
                delegate.previousInfoTextClick()
                return true
            }
        }
        // Any event other than ACTION_DOWN, and any DOWN that misses all three targets, goes to
        // the default View handling.
        return super.onTouchEvent(event)
    }
}
