/*
 * Draws one participant tile for a group call: a cover-scaled background bitmap or a solid colour,
 * a dark layer, a circular avatar with a voice ring, the ellipsized name, and optionally a status
 * line with a cancel button. loadAvatar queues an avatar worker task, and its callback reaches
 * setBitmapToView, which sets the round avatar and the blurred background; each of those setters
 * invalidates the view. onDraw then lays out every element from the current size and flags.
 * startVoiceAnimation runs one grow-then-shrink pulse of the ring, and onTouchEvent uses the
 * bounds set at the last draw to report cancel presses.
 */
package com.zalrebex.project.screens.groupcall

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.screens.AvatarImageView

import java.lang.ref.WeakReference

/**
 * Takes its size from itemWith and iteHeight rather than from layout specs, and places every
 * element relative to the vertical centre and the avatar square of side imageSize.
 */
@SuppressLint("ViewConstructor")
class AvatarAndNameImage(context: Context): View(context) {

    private val imageSize = getDp(70)
    private val topBottomMargin = getDp(12)
    /**
     * Last key passed to loadAvatar; it is set to null as well when loadAvatar gets null.
     */
    private var key: String? = null
    /**
     * Worker task currently loading the avatar; loadAvatar cancels it before queueing a new one.
     */
    private var task: AvatarImageView.Companion.AwatarWorkerTask? = null
    var canvas: Canvas? = null
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null
    /**
     * Height of the first non-zero name measurement; it is never reset, so later rows are spaced
     * by the first name's glyph bounds.
     */
    private var txtHeight = 0
    private  var growAnimator: ValueAnimator? = null
    internal var shrinkAnimator: ValueAnimator? = null
    /**
     * Set by growAnimator's start and cleared by shrinkAnimator's end, so one pulse spans about
     * 800 ms.
     */
    internal var isPulseRunning = false
    var iteHeight: Int = 0
    var itemWith:  Int = 0
    var itemIsBottom = false
    var isPersonal: Boolean = false
    private var cancelText = ""
    var callingText = ""
        set(value) {
            field = value
            // Recreates the drawable that drawItem drops whenever callingText is empty, so cancel
            // drawing and touches come back with the text.
            if (value.isNotEmpty() && cancelDrawable == null) cancelDrawable = ContextCompat.getDrawable(context, R.drawable.call_cancel_btn_beckground)
            invalidate()
        }
    var name = ""
    var avatarBitmap: Bitmap? = null
        set(value){
            // Compares hash codes rather than references, so a null-to-null assignment, or a
            // bitmap with the same hash code, neither stores the value nor redraws.
            if (field?.hashCode() != value?.hashCode()) {
                field = value
                invalidate()
            }
        }
    internal var backgroundBitmap: Bitmap? = null
        set(value){
            if (field?.hashCode() != value?.hashCode()) {
                field = value
                invalidate()
            }
        }
    var position: Int? = null
    /**
     * Ring diameter in pixels; drawItem draws the animated ring only while this exceeds getDp(76),
     * so the resting value hides it.
     */
    private var animatedValue = getDp(76)
        set(value) {
            field = value
            invalidate()
        }

    private val paintVoice: Paint = PaintManager.painInInCallItemVoice
    private val paintAnimateVoice: Paint = PaintManager.painInInCallItemVoiceAnimate
    private val paintUserName: TextPaint = PaintManager.paintInAvatarAndNameUserName
    private val paintCallingAndCancel: Paint = PaintManager.paintInAvatarAndNameCallingCancel
    private var cancelDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.call_cancel_btn_beckground)
    /**
     * Colour resource filled behind everything when backgroundBitmap is null.
     */
    var colorResourceId = 0

    interface AvatarAndNameImageDelegate{
        fun cancelButtonClick()
    }

    /**
     * Notified on a press of the cancel area, only while position is non-null.
     */
    var delegate: AvatarAndNameImageDelegate? = null

    init {
        cancelText = context.getString(R.string.cancel)
        // The grow range is fixed here from the resting getDp(76); the shrink range is rebuilt
        // after each grow.
        createGrowAnimator()
        createShrinkAnimator()
    }

    private fun createGrowAnimator(){
        // If getDp(76) is 152 and getDp(3) is 6, the value runs 153 to 158, so the ring radius
        // grows from 76.5 to 79 around the base circle of radius getDp(38), here 76.
        growAnimator = ValueAnimator.ofInt(animatedValue + 1, animatedValue + getDp(3)).apply {
            duration = 400
            addUpdateListener { animation ->
                this@AvatarAndNameImage.animatedValue = animation.animatedValue as Int
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    // Marks a pulse cycle as running. It is cleared only when shrinkAnimator ends, and
                    // startVoiceAnimation ignores calls until then.
                    isPulseRunning = true
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Rebuilt here so shrinkAnimator shrinks from the value growAnimator reached. With
                    // dp(76)+dp(3) down by dp(3), the value returns to dp(76) and the ring
                    // disappears.
                    Handler().postDelayed({
                        // Posting defers the shrink to a later message loop pass instead of
                        // starting it from inside growAnimator's own end callback.
                        createShrinkAnimator()
                        shrinkAnimator?.start()
                    }, 0)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }
                override fun onAnimationRepeat(animation: Animator?) {
                }

            })
        }
    }
    internal fun createShrinkAnimator(){
        // Starts from whatever animatedValue holds when called, so calling it before grow ends
        // would shrink from a midway value.
        shrinkAnimator = ValueAnimator.ofInt(animatedValue, animatedValue - getDp(3)).apply {
            duration = 400
            addUpdateListener { animation ->
                this@AvatarAndNameImage.animatedValue = animation.animatedValue as Int
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    isPulseRunning = false
                }

                override fun onAnimationCancel(animation: Animator?) {
                }
                override fun onAnimationRepeat(animation: Animator?) {
                }

            })
        }
    }
    /**
     * Bottom layout: the status baseline sits above the avatar. For the call initiator it moves up
     * a further getDp(27) + getDp(5), which clears the cancel button drawn below it.
     */
    private fun drawCallStatusTextINBottom(canvas: Canvas, text: String) {
        val rect = Rect()
        paintCallingAndCancel.getTextBounds(text, 0, text.length, rect)
        val textStartX: Float
        val width = width
        val height = height
        // Centred when the text fits; otherwise it starts at the left edge and is clipped, since
        // this text is not ellipsized.
        textStartX = if (rect.width() < width) {
            ((width - rect.width())/2).toFloat()
        } else {
            0f
        }
        val it: Float = if (ConferenceManager.isInitiateByMy){
            ((height - imageSize)/2 - getDp(16) - getDp(27) - topBottomMargin - getDp(5)).toFloat()
        } else {
            ((height - imageSize)/2 - getDp(16) - topBottomMargin).toFloat()
        }
        canvas.drawText(text, textStartX, it, paintCallingAndCancel)
    }

    /**
     * Top layout: the baseline is one txtHeight plus getDp(12) below the name baseline, so
     * txtHeight must already be measured by drawTextName.
     */
    private fun drawCallStatusTextINTop(canvas: Canvas, text: String) {
        val rect = Rect()
        paintCallingAndCancel.getTextBounds(text, 0, text.length, rect)
        val textStartX: Float
        val width = width
        val height = height
        textStartX = if (rect.width() < width) {
            ((width - rect.width())/2).toFloat()
        } else {
            0f
        }
        val it: Float = ((height - imageSize)/2 + imageSize + txtHeight*2 + getDp(12)*2).toFloat()
        canvas.drawText(text, textStartX, it, paintCallingAndCancel)
    }

    /**
     * Draws a getDp(27)-high pill padded getDp(12) on each side of the label, with the label
     * vertically centred in it; these bounds are also the touch area.
     */
    private fun drawCancelTextInBottom(canvas: Canvas){
        val text = cancelText
        val rect = Rect()
        paintCallingAndCancel.getTextBounds(text, 0, text.length, rect)
        val textStartX: Float
        val width = width
        // Top of the pill, getDp(48) above the avatar top, which puts it topBottomMargin below the
        // initiator's status baseline.
        val x = ((height - imageSize)/2 - getDp(16) - getDp(27) - getDp(5)).toFloat()
        textStartX = if (rect.width() < width) {
            ((width - rect.width())/2).toFloat()
        } else {
          0f
        }
        cancelDrawable?.setBounds((textStartX - getDp(12)).toInt(), x.toInt(), (textStartX + rect.width() + getDp(12)).toInt(), (x + getDp(27)).toInt())
        cancelDrawable?.draw(canvas)
        canvas.drawText(text, textStartX,
            (x.toInt() + (getDp(27) - rect.height())/2 + rect.height()).toFloat(), paintCallingAndCancel)
    }

    private fun drawCancelTextInTop(canvas: Canvas){
        val text = cancelText
        val rect = Rect()
        paintCallingAndCancel.getTextBounds(text, 0, text.length, rect)
        val textStartX: Float
        val width = width
        val height = height
        // Top of the pill, topBottomMargin below the status baseline from drawCallStatusTextINTop.
        val x: Float = ((height - imageSize)/2 + imageSize + txtHeight*2 + getDp(12)*2 + topBottomMargin).toFloat()
        textStartX = if (rect.width() < width) {
            ((width - rect.width())/2).toFloat()
        } else {
            0f
        }
        cancelDrawable?.setBounds((textStartX - getDp(12)).toInt(), x.toInt(), (textStartX + rect.width() + getDp(12)).toInt(), (x + getDp(27)).toInt())
        cancelDrawable?.draw(canvas)
        canvas.drawText(text, textStartX,
            (x.toInt() + (getDp(27) - rect.height())/2 + rect.height()).toFloat(), paintCallingAndCancel)
    }

    /**
     * Paints bottom to top: background, dark layer, avatar and ring, name, then status and cancel.
     * With no avatar bitmap, call_screen_color covers the background and no ring is drawn.
     */
    private fun drawItem(canvas: Canvas) {
        this.canvas = canvas
        val bitmap = backgroundBitmap
        if (bitmap != null) {
            // Recomputes srcRect and dstRect on every draw, so a new background or a new view size
            // is picked up without extra state.
            viewAndBitmapRelation(backgroundBitmap, width, height)
            canvas.drawBitmap(bitmap, srcRect, dstRect!!, null)
        } else {
            canvas.drawColor(ContextCompat.getColor(context, colorResourceId))
        }
        canvas.drawColor(ContextCompat.getColor(context, R.color.calling_bg_layer_color))

        val bit = avatarBitmap
        if (bit != null) {
            var y = ((height - imageSize)/2).toFloat()
            // The bottom layout lifts the avatar, ring centre and name by getDp(5).
            if (itemIsBottom) {
                y -= getDp(5).toFloat()
            }
            canvas.drawBitmap(bit, ((width - imageSize)/2).toFloat(), y, null)
            // Personal tiles get no voice ring, and in the top layout no status or cancel either.
            if (isPersonal.not()){
                val pointX = (width/2).toFloat()
                val pointY = if (itemIsBottom) {
                    (height/2) - getDp(5)
                } else {
                    (height/2)
                }.toFloat()
                canvas.drawCircle(pointX, pointY, getDp(38).toFloat(), paintVoice)
                if (animatedValue > getDp(76)) {
                    canvas.drawCircle(pointX, pointY, (animatedValue.toFloat()/2), paintAnimateVoice)
                }
            }
        } else {
            canvas.drawColor(ContextCompat.getColor(context, R.color.call_screen_color))
        }
        // Must run before the top status and cancel drawing, since both read the txtHeight this
        // call sets on the first draw.
        drawTextName(canvas, name)
        if (itemIsBottom){
            if (callingText.isEmpty()){
                // While cleared, cancel drawing and cancel touches are skipped. The callingText
                // setter recreates the drawable when non-empty text is set again.
                cancelDrawable = null
            } else {
                // The cancel pill is drawn only for the call initiator, though a non-null drawable
                // still answers touches at its last bounds.
                if (ConferenceManager.isInitiateByMy){
                    drawCancelTextInBottom(canvas)
                }
                drawCallStatusTextINBottom(canvas, callingText)
            }
        } else {
            if (isPersonal.not()){
                if (callingText.isEmpty()){
                    cancelDrawable = null
                } else {
                  drawCallStatusTextINTop(canvas, callingText)
                  if (ConferenceManager.isInitiateByMy){
                    drawCancelTextInTop(canvas)
                  }
                }
            }
        }
    }

    private fun drawTextName(canvas: Canvas, text: String) {
        var rect: Rect = Rect()
        // Ellipsizes to the width minus getDp(80), which leaves getDp(40) on each side.
        val ellipsizedText = TextUtils.ellipsize(text, paintUserName, (width - getDp(80)).toFloat(), TextUtils.TruncateAt.END).toString()
        paintUserName.getTextBounds(ellipsizedText, 0, ellipsizedText.length, rect)
        val textStartX: Float
        val width = width
        val height = height

        if (txtHeight == 0) {
            txtHeight = rect.height()
        }

        textStartX = if (rect.width() < width) {
            ((width - rect.width())/2).toFloat()
        }  else {
            // Reached only when the measured text is at least as wide as the view.
            getDp(40).toFloat()
        }
        // Baseline sits txtHeight plus getDp(12) below the avatar bottom.
        val startTextY:  Float = ((height - imageSize)/2 + imageSize + txtHeight + getDp(12)).toFloat()

        canvas.drawText(ellipsizedText, textStartX, if (itemIsBottom) startTextY - getDp(5) else startTextY, paintUserName)
    }

    // Scales the bitmap so it covers the view, centring the overflowing side.
    private fun viewAndBitmapRelation(bitmap: Bitmap?, viewWidth: Int, viewHeight: Int) {
        var viewWidth = viewWidth
        var viewHeight = viewHeight
        if (bitmap != null) {
            // Example: a 300x400 view and a 100x100 bitmap give dw 3 and dh 4; dh wins, srcWidth
            // is 400, diff is 50, and dstRect becomes (-50, 0, 350, 400), so the bitmap spills
            // equally off both sides.
            val dw: Double = viewWidth / bitmap.width.toDouble()
            val dh: Double = viewHeight / bitmap.height.toDouble()
            srcRect = Rect(0, 0, bitmap.width, bitmap.height)
            dstRect = if (dw > dh) {
                val srcHeight = (bitmap.height * dw).toInt()
                var diff = 0
                if (srcHeight > viewHeight) {
                    diff = ((srcHeight - viewHeight) / 2)
                    viewHeight = srcHeight - diff
                    diff = 0 - diff
                }
                Rect(0, diff, (bitmap.width * dw).toInt(), viewHeight)
            } else {
                val srcWidth = (bitmap.width * dh).toInt()
                var diff = 0
                if (srcWidth > viewWidth) {
                    diff = ((srcWidth - viewWidth) / 2)
                    viewWidth = srcWidth - diff
                    diff = 0 - diff
                }
                Rect(diff, 0, viewWidth, (bitmap.height * dh).toInt())
            }
        }
    }

    /**
     * Returns a new bitmap with the same size; the circle's radius is half the width, so only a
     * square input gives a full round crop.
     */
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(output)

        val color = -0xbdbdbe
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isAntiAlias = true
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true

        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(), (bitmap.width / 2).toFloat(), paint)
        // SRC_IN keeps bitmap pixels only where the circle was painted; everything outside stays
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    fun loadAvatar(key: String?, isGroup: Boolean = false) {
        this.key = key
        // A null key returns here and leaves any running task in place.
        val key = this.key ?: return
        if (this.task != null) {
            this.task!!.cancel()
        }
        val item: AvatarImageView.Companion.AwatarWorkerTaskItem = AvatarImageView.Companion.AwatarWorkerTaskItem()
        item.avatarId = key
        item.group = isGroup
        item.context = WeakReference<Context>(context)
        // Requests a big uncropped image that is not cached; cropping is done by getCroppedBitmap.
        item.sizeType = AvatarSizeType.BIG
        item.cache = false
        item.crop = false
        item.callBackInCall = object : AvatarListenerInCall{
            override fun updateAvatar(bitmap: Bitmap, noBlur: Boolean) {
                setBitmapToView(bitmap, noBlur)
            }

        }
        task = AvatarImageView.Companion.AwatarWorkerTask(item)

        // The task runs on the shared AvatarImageView queue; its result arrives through
        // callBackInCall.
        AvatarImageView.queue.postRunnable(task!!)

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The registration is paired with removal in onDetachedFromWindow, so an attached view is
        // always observed at most once.
        NotificationCenter.addObserver(this, {  }, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED,
            NotificationCenter.NotificationType.PROFILE_CHANGED)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let { drawItem(it) }
    }

    /**
     * Ignores the parent's constraints; both fields must be set before layout, or the view
     * measures 0x0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(itemWith, iteHeight)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val touch = event ?: return super.onTouchEvent(event)
       cancelDrawable?.let {
           // The event is consumed on a DOWN inside the bounds even when position is null and no
           // delegate call is made.
           if (it.bounds.contains(touch.x.toInt(), touch.y.toInt()) && touch.action == MotionEvent.ACTION_DOWN){
               if (position != null){
                   delegate?.cancelButtonClick()
               }
               return true
           }
        }
        return super.onTouchEvent(event)
    }

    /**
     * noBlur drops the background, so the colorResourceId colour shows; otherwise the blurred copy
     * replaces it later.
     */
    fun setBitmapToView(bitmap: Bitmap?, noBlur: Boolean) {
        bitmap?.let { bm ->
            if (noBlur) {
                backgroundBitmap = null
            } else {
                // The copy is made on a new thread, but the blur itself is posted back to the main
                // handler and runs there.
                Thread {
                    val copyBitmap = bm.copy(bm.config, true)
                    MainApplication.mainHandler.post{
                        val newBitmap = ZangiEngine.getInstance().messagingService.blureImage(copyBitmap, 15)
                        backgroundBitmap = newBitmap
                    }
                }.start()
            }
            
            // Scales to an imageSize square without filtering and ignores the aspect ratio, so
            // non-square sources are stretched before the circular crop.
            val scaledBitmap = Bitmap.createScaledBitmap(bm, imageSize, imageSize, false)
            avatarBitmap = getCroppedBitmap(scaledBitmap)
        } ?: run{
           // A null bitmap clears only the avatar; the background is left as it was.
           avatarBitmap = null
        }
    }

    /**
     * Calls made during a pulse are dropped rather than queued.
     */
    fun startVoiceAnimation(){
            if (isPulseRunning.not()) {
                growAnimator?.start()
            }
    }

    interface AvatarListenerInCall{
        fun updateAvatar(bitmap: Bitmap, noBlur: Boolean)
    }

}
