/*
 * Draws one row of details about a recent call straight onto the canvas, in four equal columns:
 * time, status, traffic and duration. configure stores the recent, sets the shared paint color and
 * fills the four strings. dispatchDraw then paints those strings at positions taken from the frame
 * getters, which work from the measured size. For an outgoing call on the current virtual network,
 * an observer updates the status text and redraws the row whenever that network's call name
 * changes.
 */
package com.zalrebex.project.items

import android.content.Context
import android.graphics.Canvas
import android.text.TextUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.dp
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.utils.ProjectUtils

class RecentInfoItem : FrameLayout {

    /**
     * All four strings start empty, so drawing before configure shows no text.
     */
    private var time: String = ""
    private lateinit var recent: ZangiRecent
    private var duration = ""
    private var status = ""
    private var traffic = ""
    private var networkCallNameObserver: Observer<String>? = null

    constructor(context: Context) : super(context)

    private fun configureDuration() {
        // A zero endTime marks a call with no recorded end, and missed group calls show no
        // duration either; for start 1000 and end 61000 the difference 60000 is what gets
        // formatted.
        if (recent.endTime != 0L && recent.status != RecentStatus.MISSED_GROUP_CALL) {
            val duration = recent.endTime - recent.startTime
            this.duration = DateTimeUtils.getCallDuration(duration)
        } else {
            duration = ""
        }
    }

    private fun configureStatus() {
        val status = recent.status
        // Drops the observer left by any earlier configure first, so a reused row does not keep
        // reacting to the name of the previous call.
        networkCallNameObserver?.let { VirtualNetworkManager.networkCallName.removeObserver(it) }
        // Only outgoing calls use a network name: first the live name when the call's network is
        // the current one, then the name saved on the recent, then the translated status.
        if (RecentStatus.CALL_OUT == status) {
            val network = VirtualNetworkManager.getVirtualNetworkData().value
            if (network != null && network.networkId != null && network.networkId == recent.networkId) {
                this.status = network.callName ?: ""
                registerVirtualNetworkChange()
            } else if (recent.networkId > 0L && !TextUtils.isEmpty(recent.networkCallName)) {
                this.status = recent.networkCallName
            } else {
                this.status = ProjectUtils.translateCallStatus(status, context)
            }
        } else {
            this.status = ProjectUtils.translateCallStatus(status, context)
        }
    }

    private fun configureTime() {
        time = DateTimeUtils.getTimeForRecentInfo(recent.startTime, context)
    }

    private fun configureTraffic() {
        // Traffic shows only for calls that have ended and have a byte count that is not negative.
        traffic = if (recent.endTime != 0L && recent.callTrafficBytes >= 0L) {
            ZangiFileUtils.humanReadableByteCount(recent.callTrafficBytes, false)
        } else {
            ""
        }
    }

    /**
     * Each frame is a quarter of the width: with measuredWidth 400 the columns start at 0, 100,
     * 200 and 300 for time, status, traffic and duration. The y is half the leftover height plus
     * 5dp, so for height 44 it is 11 plus 5dp.
     */
    private val durationFrame: CGRect
        get() {
            val width = measuredWidth / 4
            val height = measuredHeight / 2f
            return CGRect(3 * width.toFloat(), (measuredHeight - height) / 2f + 5.dp, width.toFloat(), height)
        }

    private val statusFrame: CGRect
        get() {
            val width = measuredWidth / 4
            val height = measuredHeight / 2f
            return CGRect(width.toFloat(), (measuredHeight - height) / 2f + 5.dp, width.toFloat(), height)
        }

    private val timeFrame: CGRect
        get() {
            val width = measuredWidth / 4
            val height = measuredHeight / 2f
            return CGRect(0f, (measuredHeight - height) / 2f + 5.dp, width.toFloat(), height)
        }

    private val traficFrame: CGRect
        get() {
            val width = measuredWidth / 4
            val height = measuredHeight / 2f
            return CGRect(2 * width.toFloat(), (measuredHeight - height) / 2f + 5.dp, width.toFloat(), height)
        }

    private fun registerVirtualNetworkChange() {
        // The view's context must be an AppCompatActivity or this cast throws. The observer
        // follows that activity's lifecycle, and configureStatus removes it when the row is
        // configured again.
        networkCallNameObserver = Observer { callName ->
            if (!TextUtils.isEmpty(callName)) {
                this.status = callName ?: ""
            } else if (recent.networkId > 0L && !TextUtils.isEmpty(recent.networkCallName)) {
                this.status = recent.networkCallName
            } else {
                this.status = ProjectUtils.translateCallStatus(recent.status, context)
            }
            invalidate()
        }
        VirtualNetworkManager.networkCallName.observe(context as AppCompatActivity, networkCallNameObserver!!)
    }

    /**
     * Every measure mode returns the size part of the spec unchanged.
     */
    private fun resolveDefaultSize(measureSpec: Int): Int {
        return when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.AT_MOST, MeasureSpec.UNSPECIFIED, MeasureSpec.EXACTLY -> MeasureSpec.getSize(measureSpec)
            else -> MeasureSpec.getSize(measureSpec)
        }
    }

    fun configure(recent: ZangiRecent) {
        // recent is lateinit, so it must be set before the configure helpers read it.
        this.recent = recent
        // The paint comes from PaintManager, so this color change also reaches everything else
        // that draws with that same paint.
        PaintManager.recentInfoItemPaint.color = ContextCompat.getColor(context, R.color.conversation_messages_text_color)
        configureTime()
        configureStatus()
        configureTraffic()
        configureDuration()
    }

    /**
     * Children draw first and the four texts go on top; drawText takes the y as the text baseline.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        canvas?.drawText(time, timeFrame.minX, timeFrame.minY, PaintManager.recentInfoItemPaint)
        canvas?.drawText(status, statusFrame.minX, statusFrame.minY, PaintManager.recentInfoItemPaint)
        canvas?.drawText(traffic, traficFrame.minX, traficFrame.minY, PaintManager.recentInfoItemPaint)
        canvas?.drawText(duration, durationFrame.minX, durationFrame.minY, PaintManager.recentInfoItemPaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's specs: the width is the configured screen width and the height is
        // 22dp.
        setMeasuredDimension(resolveDefaultSize(BaseScreen.getConfigurationService().screenWidth), resolveDefaultSize(22.dp))
    }
}
