/*
 * A full-screen, canvas-drawn error view for a group call. It shows the group name at the top, a
 * wrapped info message in the centre and a close button near the bottom, all over an optional
 * avatar background. Construction loads the close drawable and queues an avatar worker task. That
 * task's callback either clears the background or copies the bitmap, blurs it and posts the result
 * back to the main thread. A new infoMessage takes effect only after a measure pass, because
 * onMeasure rebuilds the StaticLayout that onDraw uses. The close drawable's bounds, set while
 * drawing, also serve as the tap area that finishes the calling activity.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.CallingFragmentActivity

import java.lang.ref.WeakReference

/**
 * The only constructor takes sizes, a name and an avatar id, so the view is built in code rather
 * than inflated, and the lint check for the standard constructors is silenced.
 */
@SuppressLint("ViewConstructor")
class ErrorScreenInCall(
    context: Context,
    private val screenWith: Int,
    private val screenHeight: Int,
    private val groupName: String?,
    avatarId: String?
) : View(context) {
    /**
     * Background drawn behind the content; while it is null, no avatar and no dimming layer are
     * drawn.
     */
    private var backgroundBitmap: Bitmap? = null
    /**
     * Both rectangles are recomputed on every onDraw from the current bitmap and view size.
     */
    private var dstRect: Rect? = null
    private var srcRect: Rect? = null

    /**
     * Loaded once in init; the bounds given to it in drawCloseButton are also the hit area in
     * onTouchEvent, so taps before the first draw do not match.
     */
    private val closeDrawable: Drawable?

    private var task: AvatarImageView.Companion.AwatarWorkerTask? = null

    /**
     * The three paints come from PaintManager rather than being created per view.
     */
    private val topTextPaint = PaintManager.topPaintInCallErrorScreen
    private val centerTextPaint = PaintManager.centerPaintInCallErrorScreen
    private val closeTextPaint = PaintManager.closePaintInCallErrorScreen

    /**
     * Only a non-null value requests layout; assigning null stores it without remeasuring, so the
     * old StaticLayout stays on screen until another measure happens.
     */
    var infoMessage: String? = null
        set(value) {
            field = value
            if (value != null) {
                requestLayout()
            }
        }

    private var staticLayout: StaticLayout? = null

    init {
        closeDrawable =  ContextCompat.getDrawable(context, R.drawable.end_btn)
        loadBackground(avatarId, true)
    }

    /**
     * A null text gives a zero-length range; the text is centred with normal line spacing and no
     * extra padding.
     */
    private fun createStaticLayout(paint: TextPaint, text: String?, width: Int) {
        staticLayout = StaticLayout(text, 0, text?.length ?: 0, paint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
    }

    private fun drawCenterText(canvas: Canvas) {
        // Centres the wrapped message; for example, a 1080×1920 area with a 1000×300 layout gives
        // a translation of (40, 810).
        val xPos = (getDp(screenWith) - (staticLayout?.width ?: 0)) / 2
        val yPos = (getDp(screenHeight) - (staticLayout?.height ?: 0)) / 2

        // save and restore keep the translation from shifting the close button drawn next.
        canvas.save()
        canvas.translate(xPos.toFloat(), yPos.toFloat())
        staticLayout?.draw(canvas)
        canvas.restore()
    }

    private fun drawCloseButton(canvas: Canvas) {
        val name = context.getString(R.string.close)

        val textBound = Rect()
        closeTextPaint.getTextBounds(name, 0, name.length, textBound)
        val startX = (getDp(screenWith) - textBound.width()) / 2
        // The label baseline sits 16 dp above the bottom edge and is centred horizontally using
        // its measured bounds.
        val startY = getDp(screenHeight) - getDp(16)

        canvas.drawText(name, startX.toFloat(), startY.toFloat(), closeTextPaint)

        val xPos = (getDp(screenWith) - getDp(57)) / 2
        // The 57 dp square button is centred, and its bottom edge sits 13 dp plus the label height
        // above the label baseline.
        val yPos = startY - getDp(57) - textBound.height() - getDp(13)

        closeDrawable?.setBounds(
            xPos,
            yPos,
            xPos + getDp(57),
            yPos + getDp(57)
        )

        closeDrawable?.draw(canvas)
    }

    private fun drawTopText(canvas: Canvas) {
        // A single space replaces a null name, so getTextBounds and drawText always receive a
        // string.
        var name = groupName ?: " "

        val rect = Rect()
        topTextPaint.getTextBounds(name, 0, name.length, rect)
        var x = 0F
        val y = getDp(72).toFloat()

        // Names wider than the screen minus 40 dp are ellipsized to that width and start 20 dp in,
        // leaving 20 dp on each side; shorter names are centred on their measured width.
        if (rect.width() > (getDp(screenWith) - getDp(40))) {
            name = TextUtils.ellipsize(name, topTextPaint, (getDp(screenWith) - getDp(40)).toFloat(), TextUtils.TruncateAt.END).toString()
            x = getDp(20).toFloat()
        } else {
            x = ((getDp(screenWith) - rect.width()) / 2).toFloat()
        }

        canvas.drawText(name, x, y, topTextPaint)
    }

    /**
     * Does nothing for a null id; otherwise it cancels any earlier task first. The context is held
     * weakly, so a queued task does not keep this view's context alive.
     */
    private fun loadBackground(avatarId: String?, isGroup: Boolean = false) {
        avatarId?.let {
            task?.cancel()
            val awatarWorkerTaskItem = AvatarImageView.Companion.AwatarWorkerTaskItem()
            awatarWorkerTaskItem.avatarId = it
            awatarWorkerTaskItem.group = isGroup
            awatarWorkerTaskItem.context = WeakReference(context)
            awatarWorkerTaskItem.sizeType = AvatarSizeType.BIG
            awatarWorkerTaskItem.cache = false
            awatarWorkerTaskItem.crop = false
            awatarWorkerTaskItem.callBackInCall = object : AvatarAndNameImage.AvatarListenerInCall {
                override fun updateAvatar(bitmap: Bitmap, isGroup: Boolean) {
                    setBitmapToView(bitmap, isGroup)
                }
            }
            task = AvatarImageView.Companion.AwatarWorkerTask(awatarWorkerTaskItem)
            AvatarImageView.getQueue().postRunnable(task!!)
        }

    }

    /**
     * Invalidates only when the hash codes differ, so passing the current bitmap again, or null
     * twice, skips the redraw.
     */
    internal fun setBackgroundBitmap(backgroundBitmap: Bitmap?) {
        if (this.backgroundBitmap?.hashCode() != backgroundBitmap?.hashCode()) {
            this.backgroundBitmap = backgroundBitmap
            invalidate()
        }
    }

    /**
     * A null bitmap or isGroup true clears the background. Otherwise a mutable copy is made on a
     * new thread, and the blur with radius 15 runs inside the block posted to the main handler.
     */
    private fun setBitmapToView(bm: Bitmap?, isGroup: Boolean) {
        bm?.let {
            if (isGroup) {
                setBackgroundBitmap(null)
            } else {
                Thread(Runnable {
                    val copyBitmap = it.copy(it.config, true)
                    MainApplication.getMainHandler().post {
                        setBackgroundBitmap(ZangiEngine.getInstance().messagingService.blureImage(copyBitmap, 15))
                    }
                }).start()
            }
        } ?: setBackgroundBitmap(null)
    }

    // Scales the bitmap to cover the view, centering the overflow.
    private fun viewAndBitmapRelation(bitmap: Bitmap?, w: Int, h: Int) {
        // Example: a 1080×1920 view with a 500×500 bitmap gives a widthRatio of 2.16 and a
        // heightRatio of 3.84. The else branch then computes newWidth 1920 and offset 420, so dst
        // becomes (-420, 0, 1500, 1920).
        bitmap?.let {
            val widthRatio = w / it.width.toDouble()
            val heightRatio = h / it.height.toDouble()
            srcRect = Rect(0, 0, it.width, it.height)
            dstRect = if (widthRatio > heightRatio) {
                var startY = 0
                var endY = h
                val newheight = (it.height * widthRatio).toInt()
                // Because widthRatio is the larger ratio here, the scaled height reaches h apart
                // from truncation, so this branch trims the top and bottom equally.
                if (newheight > h) {
                    val offset = (newheight - h) / 2
                    startY = 0 - offset
                    endY = newheight - offset
                }
                Rect(0, startY, (it.width * widthRatio).toInt(), endY)
            } else {
                var startX = 0
                var endX = w
                val newWidth = (it.width * heightRatio).toInt()
                if (newWidth > w) {
                    val offset = (newWidth - w) / 2
                    startX = 0 - offset
                    endX = newWidth - offset
                }
                Rect(startX, 0, endX, (it.height * heightRatio).toInt())
            }
        }
    }

    /**
     * The avatar is drawn first, then the layer colour over the whole canvas, and then the texts
     * and button on top, in that order.
     */
    override fun onDraw(canvas: Canvas?) {
        canvas?.let { c ->
            backgroundBitmap?.let { bitmap ->
                viewAndBitmapRelation(bitmap, width, height)
                val src = srcRect
                val dst = dstRect
                dst?.let {
                    c.drawBitmap(bitmap, src, dst, null)
                    c.drawColor(ContextCompat.getColor(context, R.color.calling_bg_layer_color))
                }
            }

            drawTopText(c)
            drawCenterText(c)
            drawCloseButton(c)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The message wraps at the screen width minus 40 dp. The measured size itself comes from
        // super and does not depend on the text.
        createStaticLayout(centerTextPaint, infoMessage, getDp(screenWith) - getDp(40))

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let { e ->
            closeDrawable?.let {
                // Only an ACTION_DOWN inside the drawable bounds finishes CallingFragmentActivity
                // and consumes the event; any other action or position falls through to the
                // default View handling.
                if (it.bounds.contains(e.x.toInt(), e.y.toInt())) {
                    if (e.action == MotionEvent.ACTION_DOWN) {
                        if (CallingFragmentActivity.getInstance() != null) {
                            CallingFragmentActivity.getInstance().finish()
                        }
                        return true
                    }
                }
            }
            return super.onTouchEvent(event)

        }

        return super.onTouchEvent(event)
    }
}
