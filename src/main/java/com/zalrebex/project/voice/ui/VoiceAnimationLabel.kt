/*
 * Draws a cancel icon next to a text label and animates a moving transparency gradient across the
 * text's letters. Setting text derives length and alphaDiff, then rebuilds the colors list from
 * the red, green, blue and alpha captured by the textColor setter. play starts a repeating timer
 * whose ticks advance step and rerun addColorAttributesToText. That method gives each non-space
 * character the color at an offset from step. stop cancels the timer.
 * VoiceButtonOptions.isLeftHandOrArabic decides whether the icon sits left or right of the text,
 * both when the icon is chosen and on every draw.
 */
package com.zalrebex.project.voice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.zalrebex.project.R
import com.zalrebex.project.dp
import com.zalrebex.project.core.ZFramework.Font
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.UIManagerSW
import com.zalrebex.project.core.ZFramework.ZAttributedString
import com.zalrebex.project.core.ZFramework.ZAttributedStringKey
import com.zalrebex.project.core.ZFramework.ZRange
import com.zalrebex.project.core.ZFramework.ZTimer
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.utils.SizeTo
import com.zalrebex.project.voice.VoiceButtonOptions

class VoiceAnimationLabel : ZView {

    constructor(context: Context) : super(context) {
        // The mirrored icon is picked once, at construction; dispatchDraw checks the same flag
        // again for placement.
        image = if (VoiceButtonOptions.isLeftHandOrArabic()) {
            UIImage(R.drawable.ic_slide_to_cancel_icon_left)
        } else {
            UIImage(R.drawable.ic_slide_to_cancel_icon)
        }
    }

    constructor(frame: CGRect, context: Context) : super(frame, context) {
        image = if (VoiceButtonOptions.isLeftHandOrArabic()) {
            UIImage(R.drawable.ic_slide_to_cancel_icon_left)
        } else {
            UIImage(R.drawable.ic_slide_to_cancel_icon)
        }
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var alphaColor = 1.0f
    private var _textColor = UIManagerSW.slideLabelGradientFirst
    private var _step = 0
    private var _font: Font? = null

    var repeatCount: Float = -1f
    /**
     * Cycles from 0 through length. Any value above length wraps back to 0, so repeated increments
     * sweep the gradient again and again.
     */
    var step: Int
        get() = _step
        set(value) {
            if (value > length) {
                _step = 0
            } else {
                _step = value
            }
        }

    private var _attributedString = ZAttributedString()

    var font: Font?
        get() = _font
        set(value) {
            // Applied only to the current attributed string; assigning text afterwards builds a
            // new string without the font.
            _font = value
            setAttributedStringFont()
        }

    var text: String
        get() = _attributedString.string
        set(newValue) {
            // The new string carries only a black foreground color until play or
            // playWithoutAnimation recolors it.
            val params = HashMap<ZAttributedStringKey, Any>()
            params[ZAttributedStringKey.foregroundColor] = Color.BLACK
            _attributedString = ZAttributedString(newValue, params)
            // Each non-space character counts as velocityIndex positions. For "Slide to cancel"
            // (13 non-space letters), length = 26 and alphaDiff = 0.8 / 26 ≈ 0.031.
            length = text.replace(" ", "").length * velocityIndex
            alphaDiff = 0.8f / length
            setColors()
        }

    private var red = 0f
    private var green = 0f
    private var blue = 0f

    var textColor: UIColor
        get() = _textColor
        set(newValue) {
            // Only stores the components. colors is rebuilt when text is set, so textColor must be
            // assigned before text to take effect.
            _textColor = newValue
            red = newValue.red
            green = newValue.green
            blue = newValue.blue
            alphaColor = newValue.alpha
        }

    var duration = 2f

    private val colors = ArrayList<UIColor>()
    private var alphaDiff = 0.0f
    private var length = 0
    private var velocityIndex = 2
    private val IMAGE_MARGIN = 18.0f.dp

    /**
     * Wraps by subtracting colors.size once. step never exceeds length and index never exceeds the
     * non-space count, so one subtraction is enough: with length 26 and 27 colors, step 26 plus
     * index 13 gives 39, which maps to 12.
     */
    private fun getColorIndex(i: Int): Int {
        val colorStep = step + i
        if (colorStep >= colors.size) {
            return colorStep - colors.size
        }
        return colorStep
    }

    private fun getPositionForColor(index: Int): Int {
        val colorStep = step + index
        if (colorStep > length) {
            return colorStep - length
        }
        return colorStep
    }

    private var timer: ZTimer? = null

    private fun invalidateTimer() {
        timer?.invalidate()
        timer = null
    }

    private fun setAttributedStringFont() {
        val rang = ZRange(0, _attributedString.length)
        if (_font == null) {
            _attributedString.removeAttribute(ZAttributedStringKey.font, rang)
            return
        }
        val attr = HashMap<ZAttributedStringKey, Any>()
        attr[ZAttributedStringKey.font] = font ?: return
        _attributedString.addAttributes(attr, rang)
    }

    /**
     * Builds length + 1 colors, with alpha falling by alphaDiff per entry from alphaColor down to
     * alphaColor - 0.8. With alpha 1 and length 26, the last entry has alpha 0.2.
     */
    private fun setColors() {
        colors.clear()

        for (i in 0..length) {
            val alpha = alphaColor - i * alphaDiff
            val color = UIColor(red, green, blue, alpha)
            colors.add(color)
        }
    }

    private lateinit var image: UIImage

    private fun startTimer() {
        // Keeps a repeated play call from scheduling a second repeating timer.
        if (this.timer != null) {
            return
        }

        // Ticks every duration / length seconds, so step sweeps through length positions in about
        // duration seconds (2 / 26 ≈ 0.077 s per tick).
        timer = ZTimer.schedule(duration.toDouble() / length, true) {
            timerFired()
        }
    }

    fun addColorAttributesToText() {
        // This local shadows the length field; it is the character count + 1 so the loop visits
        // every character index.
        val length: Int = _attributedString.length + 1
        var index = 1
        for (i in 1 until length) {
            val range = ZRange((i - 1).toLong(), 1L)
            val char = _attributedString.attributedSubstring(range).string
            // Spaces get no color and use up no index, so the gradient stays continuous across
            // words.
            if (char == " ") {
                continue
            }
            val colorIndex = getColorIndex(index++)
            val params = hashMapOf<ZAttributedStringKey, Any>(
                ZAttributedStringKey.foregroundColor to colors[colorIndex].toInt()
            )
            // The previous color is removed first, so each tick replaces the attribute rather than
            // stacking it.
            _attributedString.removeAttribute(ZAttributedStringKey.foregroundColor, range)
            _attributedString.addAttributes(params, range)
        }
        setNeedsLayout()
        setNeedsDisplay()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)

        // The icon is centered vertically; the text is drawn at half the height plus half its
        // measured height.
        val y = measuredHeight / 2 - image.size.height / 2
        val point = CGPoint(0f, measuredHeight / 2f + _attributedString.rectSize.height() / 2f)
        // The left-hand or Arabic layout puts the text at x 0 with the icon after it; otherwise
        // the icon comes first. Both layouts leave half of IMAGE_MARGIN between icon and text.
        if (VoiceButtonOptions.isLeftHandOrArabic()) {
            _attributedString.draw(CGPoint(0f, point.y), canvas)
            image.setBounds(
                _attributedString.rectSize.width() + IMAGE_MARGIN / 2f,
                y.toFloat(),
                image.size.width,
                image.size.height
            )
            image.draw(canvas)
        } else {
            image.setBounds(0f, y.toFloat(), image.size.width, image.size.height)
            image.draw(canvas)
            val canvasPoint = CGPoint(image.size.width + IMAGE_MARGIN / 2f, point.y)
            _attributedString.draw(canvasPoint, canvas)
        }
    }

    fun play() {
        startTimer()
        addColorAttributesToText()
    }

    /**
     * Paints every character with colors[0], the first and highest-alpha color. It needs text to
     * have been set so that colors is not empty. It leaves any running timer in place, and that
     * timer's next tick recolors the text.
     */
    fun playWithoutAnimation() {
        val length = _attributedString.length + 1
        for (i in 1 until length) {
            val range = ZRange((i - 1).toLong(), 1L)
            _attributedString.removeAttribute(ZAttributedStringKey.foregroundColor, range)
        }
        val params = hashMapOf<ZAttributedStringKey, Any>(
            ZAttributedStringKey.foregroundColor to colors[0].toInt()
        )
        _attributedString.addAttributes(params, ZRange(0, _attributedString.length))
        setNeedsLayout()
        setNeedsDisplay()
    }

    override fun sizeToFit() {
        // Width is the text width plus the icon width plus the full IMAGE_MARGIN; height comes
        // from the text alone.
        val sizeTo = SizeTo(300f, text)
        font?.let {
            sizeTo.font = it
        }
        sizeTo.calculateSize()
        val frame = this.frame
        frame.size.width = sizeTo.size.width + image.size.width + IMAGE_MARGIN
        frame.size.height = sizeTo.size.height
        setFrame(frame)
    }

    fun stop() {
        invalidateTimer()
    }

    fun timerFired() {
        // The step setter wraps values past length back to 0, which restarts the sweep.
        step++
        addColorAttributesToText()
    }
}
