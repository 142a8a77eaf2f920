/*
 * Draws an audio waveform as a row of rounded vertical bars, one shape sublayer per amplitude.
 * Bars up to the playback position get the play colour and later bars get the no-play colour.
 * Setting currentTime or percent converts one into the other through fileDuration and then
 * redraws. A tap sets percent from the touch position and notifies the weakly held delegate.
 * drawAmplitude fits the amplitude count to the frame width, then drawWave clears old bars, finds
 * the min and max amplitudes, and maps each amplitude to a bar height.
 */
package com.zalrebex.project.screens.widget.AudioWaveView

import android.content.Context
import com.zalrebex.project.core.ZFramework.UIBezierPath
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.ZGestureRecognizer
import com.zalrebex.project.core.ZFramework.ZShapeLayer
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.color.managers.Color
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.getDp
import com.zalrebex.project.voice.VisualizerHelper
import java.lang.ref.WeakReference

class AmplitudeView : ZView {

    var delegate: WeakReference<AmplitudeViewDelegate>? = null
    var maxStep: Float = 0f
    /**
     * Both time and percent conversions use this value, so set it before currentTime or percent;
     * while it is zero, setting currentTime leaves percent unchanged.
     */
    var fileDuration: Long = 0
    var spaceBetweenLines: Float = getDp(1.0f)
    var maxWaveHeight: Float = getDp(20.0f)
    var maxWaveWidth: Float = getDp(2.0f)
    var minWaveheight: Float = getDp(3.0f)
    var style: AmplitudeViewStyle = AmplitudeViewStyle.long
    var voiceNoPlayColor: UIColor
    var voicePlayColor: UIColor
    var voiceAmplitudes: FloatArray
    private var _currentTime: Long = 0
    private var _percent: Int = 0
    /**
     * When true, a non-empty amplitude array keeps its own length instead of being resampled to
     * fit the width.
     */
    var lockAmplitudesCount: Boolean = false
    var heightArray: ArrayList<Float>
    var sendingheightsArray: ArrayList<Float>
    var currentTime: Long
        get() = _currentTime
        set(value) {
            _currentTime = value
            this.calculatePercent()
            // No redraw happens at zero or at fileDuration, which matches percent 0 and 100.
            if (_currentTime != 0L && _currentTime != fileDuration) {
                this.drawAmplitude()
            }
        }

    var percent: Int
        get() = _percent
        set(value) {
            _percent = value
            this.calculateCurrentTime()
            if (_percent != 0 && _percent != 100) {
                this.drawAmplitude()
            }
        }

    override var frame: CGRect
        get() = super.frame
        set(value) {
            // Redraw only when the width changes while attached to a superview
            val widthChanged = super.frame.width != value.width && this.superview != null
            super.frame = value
            if (widthChanged) {
                this.drawAmplitude()
            }
        }

    private var maximumValue: Float = 0f
    private var minimumValue: Float = 0f
    private var waveLayer: ZShapeLayer? = null

    constructor(frame: CGRect, context: Context) : super(frame, context) {
        voiceNoPlayColor = Color.instance.getRecivedVoiceNoPlayColor(this.getContext())
        voicePlayColor = Color.instance.getRecivedVoicePlayColor(this.getContext())
        voiceAmplitudes = FloatArray(0)
        addSliderGesture()
        heightArray = arrayListOf()
        sendingheightsArray = arrayListOf()
    }

    constructor(frame: CGRect, waveArray: FloatArray, context: Context) : this(frame, context) {
        voiceAmplitudes = waveArray
    }

    private fun addSliderGesture() {
        this.addGestureRecognizer(ZGestureRecognizer { sliderTapped(it) })
    }

    private fun calculateCurrentTime() {
        // Multiplying before the integer division keeps precision: fileDuration 1050 at 50 percent
        // gives 52500 / 100 = 525.
        this._currentTime = (this.fileDuration * this._percent) / 100
    }

    private fun calculateMinAndMaxValue() {
        // The value -1 marks both bounds as unset, so the first amplitude seeds them; with an
        // empty array both stay -1.
        maximumValue = -1f
        minimumValue = -1f
        voiceAmplitudes.forEach {
            if (maximumValue == -1f) {
                maximumValue = it
            }
            if (minimumValue == -1f) {
                minimumValue = it
            }
            if (it > maximumValue) {
                maximumValue = it
            }
            if (it < minimumValue) {
                minimumValue = it
            }
        }
        // Zero bounds are nudged upward, so all-zero input gives min 0.01 and max 0.02 and the
        // later division by max minus min is not by zero.
        if (minimumValue == 0f) {
            minimumValue = 0.01f
        }
        if (maximumValue == 0f) {
            maximumValue = 0.02f
        }
    }

    private fun calculatePercent() {
        if (fileDuration == 0L) {
            return
        }
        // Example: currentTime 525 with fileDuration 1050 gives 52500 / 1050 = 50.
        this._percent = ((100 * _currentTime) / fileDuration).toInt()
    }

    private fun createline(lineWidth: Float, color: UIColor, lineHeight: Float, point: CGPoint) {
        val rect = CGRect(point.x, point.y, lineWidth, lineHeight)
        // A corner radius of half the width gives each bar fully rounded ends.
        val bezierPath = UIBezierPath(rect, lineWidth / 2)
        waveLayer = ZShapeLayer().apply {
            path = bezierPath.cgPath
            fillColor = color
        }
        // waveLayer ends up holding only the bar added last.
        this.layer.addSublayer(waveLayer!!)
    }

    private fun drawWave() {
        // Old bars are cleared first so that repeated draws do not stack layers.
        layer.sublayers?.clear()
        this.calculateMinAndMaxValue()
        for (index in 0 until this.voiceAmplitudes.size) {
            var height = this.getHeightOfOneLine(voiceAmplitudes[index])
            var p = CGPoint()
            if (this.style == AmplitudeViewStyle.short) {
                // Short style halves the height, which was already scaled by 1.5, and sits the bar
                // 10 above the bottom; long style centres the bar vertically.
                height /= 2
                p = CGPoint(
                    index * (this.maxWaveWidth + spaceBetweenLines),
                    this.bounds.height - height - 10.0f
                )
            } else {
                p = CGPoint(
                    index * (this.maxWaveWidth + spaceBetweenLines),
                    (this.bounds.height - height) / 2
                )
            }
            var color = this.voicePlayColor
            // Example: with 80 amplitudes at 25 percent, the played index is 20, so bars 0 to 20
            // use the play colour and the rest use the no-play colour; at percent 0 every bar uses
            // the play colour.
            if (this._percent != 0 && getPlayedIndex() < index) {
                color = this.voiceNoPlayColor
            }
            createline(this.maxWaveWidth, color, height, p)
        }

    }

    // Maps an amplitude linearly between minWaveheight and maxWaveHeight
    private fun getHeightOfOneLine(value: Float): Float {
        var height: Float
        val max = maximumValue
        val min = minimumValue
        val maxMinDiff = (maximumValue - minimumValue)
        if (value <= min) {
            height = this.minWaveheight
        } else if (value >= max) {
            height = this.maxWaveHeight
        } else {
            // Example: with min 2, max 10 and value 6 the value sits at 50 percent of the range,
            // so with heights 3 to 20 the bar is 17 / 100 * 50 + 3 = 11.5.
            height =
                ((((this.maxWaveHeight - this.minWaveheight)) / 100) * (((100 * (value - min)) / maxMinDiff)) + minWaveheight)
        }
        if (this.style == AmplitudeViewStyle.short) {
            height *= 1.5f
        }
        return height

    }

    private fun getMaxWaveCount(): Int {
        // Example: width 300 with bar width 2 and spacing 1 gives 100 slots, minus one, so 99
        // bars.
        return (this.frame.size.width / (this.maxWaveWidth + this.spaceBetweenLines)).toInt() - 1
    }

    private fun getPlayedIndex(): Int {
        return (((this.voiceAmplitudes.size) / 100.0f) * this._percent).toInt()
    }

    private fun makeEmptyAmplitudes() {
        // Every placeholder equals the minimum, so the view shows a flat row of minimum-height
        // bars.
        this.voiceAmplitudes = FloatArray(this.getMaxWaveCount())
        for (index in 0 until this.getMaxWaveCount()) {
            this.voiceAmplitudes[index] = 0.01f
        }
    }

    private fun reDraw() {
        drawWave()
    }

    fun drawAmplitude() {
        // Nothing is drawn until the view has a non-zero size.
        if (this.frame.width == 0.0f || this.frame.height == 0.0f) {
            return
        }
        if (this.voiceAmplitudes.size == 0) {
            this.makeEmptyAmplitudes()
        } else if (this.voiceAmplitudes.size != this.getMaxWaveCount() && !lockAmplitudesCount) {
            // The amplitudes are resampled to one per bar slot whenever the count differs from the
            // width-based count.
            this.voiceAmplitudes =
                VisualizerHelper.getVoiceAmplituded(this.voiceAmplitudes, this.getMaxWaveCount())
        }
        this.drawWave()

        setNeedsDisplay()
        setNeedsLayout()
    }

    override fun onAppAppearanceModeChange() {
        reDraw()
    }

    fun sliderTapped(gesture: ZGestureRecognizer) {
        // The touch x position as a fraction of the width, times 100, is clamped to 0 to 100;
        // assigning percent then recomputes currentTime and redraws before the delegate is told.
        val percent = (gesture.location(this).x / this.bounds.size.width).toFloat() * 100
        this.percent = if (percent < 0) 0 else if (percent > 100) 100 else percent.toInt()
        // The delegate is weakly held, so once it is released no notification is sent.
        delegate?.get()?.sliderTapped()
    }

    fun voiceWaveArray(): FloatArray {
        // This returns the live array, which drawAmplitude may have replaced with resampled or
        // placeholder values.
        return this.voiceAmplitudes
    }

}
