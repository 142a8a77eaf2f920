/*
 * Draws a conversation's chat background, scaled to cover the display size and centred.
 * setBitmapByConversation uses backgroundPath to choose the default, a plain-colour or a custom
 * background. A custom background is taken from ConversationManager's map or loaded asynchronously
 * through a callback. Assigning the bitmap property swaps null for the default background and
 * requests a redraw, while writing _bitmap directly changes the image without one. onDraw
 * recomputes the source and destination rectangles from the display size on every pass.
 */
package com.zalrebex.project.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.content.Context
import android.view.View

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.interfaces.BackgroundLoadCallBack
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen.BgType

class ConversationBackgroundImageView(context: Context) : View(context) {
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null
    private var _bitmap: Bitmap? = null

    private var bitmap: Bitmap?
        get() = _bitmap
        set(value) {
            // A null value loads and shows ConversationManager.defaultBackground, so a failed
            // custom load still leaves the default visible.
            if (value == null) {
                ConversationManager.loadDefaultBackground()
                this._bitmap = ConversationManager.defaultBackground
            } else {
                this._bitmap = value
            }
            // invalidate is wrapped in mainThread because this setter is also reached from the
            // load callbacks.
            mainThread {
                invalidate()
            }
        }

    /**
     * Scales by the larger ratio so the bitmap covers the area, then centres the overflow; e.g. a
     * 1000x500 bitmap in a 500x1000 area gives ratios 0.5 and 2, so scaledWidth is 2000, offsetX
     * is -750 and dstRect is (-750, 0, 1250, 1000).
     */
    private fun viewAndBitmapRelation(bitmap: Bitmap?, width: Int, height: Int) {
        if (bitmap == null) return

        val ratioByWidth: Double = width.toDouble() / bitmap.width.toDouble()
        val ratioByHeight: Double = height.toDouble() / bitmap.height.toDouble()

        srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        if (ratioByWidth > ratioByHeight) {
            val scaledHeight = (bitmap.height * ratioByWidth).toInt()

            var offsetY = 0
            var sizeY = height
            if (scaledHeight > height) {
                val overbitsCount = scaledHeight - height
                offsetY -= overbitsCount / 2
                // sizeY is the bottom edge, which keeps the cropped overflow equal above and
                // below.
                sizeY = scaledHeight + offsetY
            }
            dstRect = Rect(0, offsetY, (bitmap.width * ratioByWidth).toInt(), sizeY)
        } else {
            val scaledWidth = (bitmap.width * ratioByHeight).toInt()

            var offsetX = 0
            var sizeX = width
            if (scaledWidth > width) {
                val overbitsCount = scaledWidth - width
                offsetX -= overbitsCount / 2;
                sizeX = scaledWidth + offsetX
            }
            dstRect = Rect(offsetX, 0, sizeX, (bitmap.height * ratioByHeight).toInt())
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (bitmap != null) {
            canvas?.save()
            // Sizes come from the window's default display, with ProjectUtils.getDisplaySize as
            // the fallback, not from the view's own size.
            viewAndBitmapRelation(this.bitmap, ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.width ?: ProjectUtils.getDisplaySize().x,
                ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.height ?: ProjectUtils.getDisplaySize().y)
            this.bitmap?.let { dstRect?.let { it1 -> canvas?.drawBitmap(it, srcRect, it1, null) } }
            canvas?.restore()
        } else {
            super.onDraw(canvas)
        }
    }

    fun setBitmapByConversation(conversation: Conversation?, animate: Boolean) {
        if (conversation == null) {
            val defBackground = ConversationManager.defaultBackground
            if (animate) {
                bitmap = defBackground
            } else {
                // Skips both the default substitution and invalidate, so the image changes on the
                // next redraw.
                this._bitmap = defBackground
            }
            return
        }
        val path = conversation.backgroundPath
        var bg: Bitmap? = null

        var bgType: BgType = BgType.DEF_BG
        // A null or empty path, or one equal to defaultBackgroundPath, gives DEF_BG; any other
        // path starting with "def" gives NO_BG; everything else is CUSTOM_BG.
        if(path == null || path.isEmpty() == true || conversation.backgroundPath == ConversationManager.defaultBackgroundPath){
            bgType = BgType.DEF_BG
        } else if(path.startsWith("def")) {
            bgType = BgType.NO_BG
        }else{
            bgType = BgType.CUSTOM_BG
        }

        when (bgType) {
            BgType.CUSTOM_BG -> {
                val bgFromMap = ConversationManager.getChatBackgroundByBackgroundPath(conversation.backgroundPath ?: "")
                // On a map miss bg stays null, so the view shows the default (animate) or nothing
                // (no animate) until the callback sets the loaded bitmap.
                if (bgFromMap == null) {
                    ConversationManager.loadChatBackground(conversation, object : BackgroundLoadCallBack {
                        override fun onLoadComplite(bitmap: Bitmap?) {
                            this@ConversationBackgroundImageView.bitmap = bitmap
                        }

                        override fun onError() {
                            this@ConversationBackgroundImageView.bitmap = ConversationManager.defaultBackground
                        }

                    })
                } else {
                    bg = bgFromMap
                }
            }
            BgType.NO_BG -> {
                // Creates a new display-sized bitmap filled with extra_tab_bg_color on each call.
                val width = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.width!!
                val height = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.height!!
                val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                c.drawColor(ContextCompat.getColor(context, R.color.extra_tab_bg_color))
                bg = b
            }
            BgType.DEF_BG -> {
                // If the default background has not been loaded yet, bg stays null.
                if (ConversationManager.defaultBackground != null) {
                    bg = ConversationManager.defaultBackground
                }
            }
        }
        if (animate) {
            bitmap = bg
        } else {
            this._bitmap = bg
        }
    }
}
