/*
 * Draws a scrolling bar meter of the latest level as vertical lines centred on the view, and hosts
 * a child AudioWaveView that receives raw amplitudes and progress. update() stores a level and
 * invalidates. Each oDraw(canvas) call appends one bar from that level and redraws them all. Bar x
 * positions fill the width once, then stay fixed while the oldest height is dropped, so bars shift
 * left. recreate() clears the bars and restores the default sizes.
 */
package com.zalrebex.project.screens.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIManagerSW
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference

class VisualizerView : ZView {
    val TAG: String = VisualizerView::class.java.canonicalName
    var delegate: WeakReference<VisualizerViewDelegate>? = null
    private val chunkPaint = Paint()
    /**
     * Running x of the newest bar position, advanced by chunkWidth + chunkSpacing each time a
     * position is added.
     */
    private var usagedWidth: Double = 0.toDouble()
    /**
     * Bar heights in px, oldest first; index i is drawn at chunkWidths[i].
     */
    private var chunkHeights = ArrayList<Float>()
    private var chunkWidths = ArrayList<Double>()
    var currentTime: Long = 0
    var voiceNoPlayColor: UIColor
    var voicePlayColor: UIColor
    var url: String? = null
    var fileDuration: Long = 0
    lateinit var audioWaveView: AudioWaveView
    var percent: Int = 0

    /**
     * Sizes are converted from dp to px before the child is added to this view.
     */
    private fun createAudioWaveView() {
        audioWaveView = AudioWaveView(context)
        audioWaveView?.chunkHeight = ProjectUtils.dpToPx(20)
        audioWaveView?.chunkWidth = ProjectUtils.dpToPx(2)
        audioWaveView?.minWaveheight = getDp(2f)
        audioWaveView?.chunkSpacing = ProjectUtils.dpToPx(1)
        addView(audioWaveView)
    }
    private var chunkWidth = DEFOULT_CHUNK_WIDTH
    private var chunkSpacing = DEFOULT_CHUNK_SPACING

    private var maxChunkHeight = DEFOULT_MAX_CHUNK_HEIGHT
    private var minChunkHeight = DEFOULT_MIN_CHUNK_HEIGHT
    private var topBottomPadding = DEFOULT_TOP_BOTTOM_PADDING
    private var lastFFT: Float = 0.toFloat()

    constructor(context: Context) : super(context) {
        voiceNoPlayColor = UIManagerSW.voiceNoPlayColor
        voicePlayColor = UIManagerSW.voicePlayColor
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context) {
        voiceNoPlayColor = UIManagerSW.voiceNoPlayColor
        voicePlayColor = UIManagerSW.voicePlayColor
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context) {
        voiceNoPlayColor = UIManagerSW.voiceNoPlayColor
        voicePlayColor = UIManagerSW.voicePlayColor
        init()
    }

    constructor(frame: CGRect, url: String, context: Context) : super(frame, context) {
        voiceNoPlayColor = UIManagerSW.voiceNoPlayColor
        voicePlayColor = UIManagerSW.voicePlayColor
        init()
    }


    /**
     * setWillNotDraw(false) clears the flag that lets the framework skip drawing this view.
     */
    private fun init() {
        Log.w(TAG, "init")
        lastFFT = 0f
        chunkPaint.strokeWidth = chunkWidth
        chunkPaint.color = resources.getColor(R.color.app_main_color)
        chunkPaint.isAntiAlias = true
        createAudioWaveView()
        setWillNotDraw(false)
    }

    /**
     * Resets maxChunkHeight to UNINITIALIZED so the next oDraw works it out again from the current
     * height; the child wave view is left unchanged.
     */
    fun recreate() {
        Log.w(TAG, "recreate")
        lastFFT = 0f
        usagedWidth = 0.0
        chunkWidths = ArrayList()
        chunkHeights = ArrayList()
        chunkWidth = DEFOULT_CHUNK_WIDTH
        chunkSpacing = DEFOULT_CHUNK_SPACING
        maxChunkHeight = DEFOULT_MAX_CHUNK_HEIGHT
        minChunkHeight = DEFOULT_MIN_CHUNK_HEIGHT
        topBottomPadding = DEFOULT_TOP_BOTTOM_PADDING
        invalidate()
    }

    fun setProgress(p: Int) {
        audioWaveView.waveColor = ContextCompat.getColor(context, R.color.color_white)
        audioWaveView.progress = p.toFloat()
    }

    fun update(ffts: Int) {
        lastFFT = ffts.toFloat()
        invalidate()
    }

    /**
     * A null array is ignored and leaves the child as it was.
     */
    fun drawAmplitude(amps: FloatArray?) {
        if (amps != null) {
            audioWaveView.setRawData(amps)
            audioWaveView.waveFisrtColor = ContextCompat.getColor(context, R.color.color_white)
        }
    }

    fun oDraw(canvas: Canvas) {

        val halfHeight = (height / 2).toFloat()
        var full = (chunkWidth + chunkSpacing).toDouble()
        val total = width.toDouble()
        // Once the view width is filled, drop the oldest height so the bars scroll
        if (chunkWidths.size >= total / full) {
            chunkHeights.removeAt(0)
        } else {
            usagedWidth = full + usagedWidth;
            chunkWidths.add(chunkWidths.size, usagedWidth)

        }


        // A value of 0 means unset, so it is taken from the height minus both paddings; it is also
        // lowered if the view gets shorter, but never raised.
        if (maxChunkHeight == UNINITIALIZED)
            maxChunkHeight = height - topBottomPadding * 2
        else if (maxChunkHeight > height - topBottomPadding * 2)
            maxChunkHeight = height - topBottomPadding * 2

        val diff = maxChunkHeight - minChunkHeight

        if (diff == 0f) {
            return
        }


        // Amplitude units per pixel of height. For example, max 80 and min 3 give diff 77 and
        // parts ≈ 425.5, so lastFFT 16380 adds ≈ 38.5 px, giving a bar of ≈ 41.5 px.
        val parts = MAX_REPORTABLE_AMP / diff

        if (parts == 0f) {
            return
        }



        val raisePerUnit = lastFFT / parts
        var chunkHeight = minChunkHeight + raisePerUnit
        // Clamping keeps levels above MAX_REPORTABLE_AMP at full height, and keeps negative levels
        // at the minimum.
        if (chunkHeight > maxChunkHeight)
            chunkHeight = maxChunkHeight
        else if (chunkHeight < minChunkHeight)
            chunkHeight = minChunkHeight


        chunkHeights.add(chunkHeights.size, chunkHeight)

        // This relies on there being no more heights than positions, which the drop-oldest step at
        // the top keeps true.
        for (i in 0 until chunkHeights.size) {
            full = chunkWidths[i]
            canvas.drawLine(
                full.toFloat(),
                halfHeight - chunkHeights[i] / 2,
                full.toFloat(),
                halfHeight + chunkHeights[i] / 2,
                chunkPaint
            )
        }

    }

    companion object {

        /**
         * Publicly readable but only set here. A level equal to this value yields exactly
         * maxChunkHeight.
         */
        var MAX_REPORTABLE_AMP = 32760f
            private set

        private val UNINITIALIZED = 0f
        /**
         * Defaults are in px, from the system display density, and are computed once when the
         * class loads.
         */
        private val DEFOULT_CHUNK_WIDTH = 2 * Resources.getSystem().displayMetrics.density
        private val DEFOULT_CHUNK_SPACING = 1 * Resources.getSystem().displayMetrics.density
        private val DEFOULT_MAX_CHUNK_HEIGHT = UNINITIALIZED
        private val DEFOULT_MIN_CHUNK_HEIGHT = 3 * Resources.getSystem().displayMetrics.density
        private val DEFOULT_TOP_BOTTOM_PADDING = 10 * Resources.getSystem().displayMetrics.density
    }

}
