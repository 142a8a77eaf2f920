/*
 * Holds the layout sizes and delivery status used to draw a message's status area.
 * changeMessageStatus only moves the status forward, comparing MessageStatus.value. It then asks
 * the weakly held MessageStatusModel to refresh on the main thread. The companion shares the time
 * formatters, an italic typeface and a font-scaled text size.
 */
package com.zalrebex.project.core.model

import android.graphics.Typeface

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.utils.mainThread

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

class MessageCalculationStatus {
    var isPersonal = false
    var isIncoming = false
    var messageStatus: MessageStatus = MessageStatus.pending
    var textWidth: Float = 0.0f
    var textHeight: Float = 0.0f
    var height: Float = 0.0f
    var width: Float = 0.0f

    private var _time: Long? = null
    var time: Long = 0

    val imageWidth = 18.5f
    val imageLeftMargin = 5.0f
    val editImageWith = 11.0f
    val editImageRightMargin = 7.0f

    var leftMargin = 7.0f
    var isEdited = false
    /**
     * Held weakly so this status does not keep the model alive; once the model is collected,
     * updates are silently skipped.
     */
    var model: WeakReference<MessageStatusModel>? = null

    companion object {
        private val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("HH")
        private val aDataFormatter: SimpleDateFormat =  SimpleDateFormat("hh:mm a", Locale.getDefault())
        private val normalDataFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())

        val typeface: Typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        /**
         * Recomputed on each read as 11 times the FONT_SCALE_SIZE setting, which defaults to 1.0,
         * then truncated; a scale of 1.3 gives 14.3, so 14.
         */
        val textSize: Int get() {
            val eng = ZangiEngine.getInstance()
            var textSize = 11 * eng.configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)
            return textSize.toInt()
        }
    }

    fun changeMessageStatus(status: MessageStatus) {
        // An equal or lower value is ignored, so a status arriving late can never move the message
        // backward.
        if (status.value > this.messageStatus.value) {
            this.messageStatus = status
            if (model != null) {
                mainThread {
                    model?.get()?.updateStatus()
                }
            }
        }
    }
}
