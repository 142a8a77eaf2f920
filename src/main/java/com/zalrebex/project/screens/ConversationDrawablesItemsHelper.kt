/*
 * Builds, on first request, the drawables used for conversation bubbles and for the voice and
 * music icons, and caches each one in a private backing field. Bubble shapes are loaded through
 * ContextCompat from the helper's context, or from ZangiEngine's currentActivity when that context
 * is null. The three icons are vector resources drawn into ARGB_8888 bitmaps by
 * getBitmapFromVectorDrawable and wrapped in mutated BitmapDrawables. Once cached, the same
 * instance is returned on every later call, so any change to it is seen by every caller.
 * setContext changes only where drawables that are not yet loaded come from; cached ones are kept.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.appcompat.content.res.AppCompatResources
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine

class ConversationDrawablesItemsHelper(context: Context?) {

    /**
     * May be null. The shape getters then fall back to currentActivity, but the icon getters do
     * not: with a null context each icon comes back as an uncached BitmapDrawable that has no
     * bitmap.
     */
    private var context: Context? = null

    init {
        setContext(context)
    }

    // Renders a (vector) drawable resource into a bitmap; returns null on any failure.
    private fun getBitmapFromVectorDrawable(drawableId: Int): Bitmap? {
        try {
            // With a null context, context!! throws inside the try, so the method returns null.
            var drawable: Drawable?  = AppCompatResources.getDrawable(context!!, drawableId)
            // Before API 21 the drawable is wrapped and mutated, so drawing it does not change
            // state shared with other loads of the same resource.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable!!).mutate()
            }
            // The bitmap takes the drawable's intrinsic size, e.g. 48×48 gives a 48×48 bitmap with
            // bounds (0, 0, 48, 48). A drawable with no intrinsic size reports -1, createBitmap
            // throws, and the catch returns null.
            val bitmap =
                Bitmap.createBitmap(
                    drawable!!.intrinsicWidth,
                    drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
                )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } catch (e: Exception) {
            return null
        }
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    val bubbleIncomingShapeDrawable: Drawable?
        get() {
            // Only a non-null result is cached; if getDrawable returns null the field stays null
            // and the next call loads again.
            if (_bubbleIncomingShapeDrawable == null) {
                val context: Context?
                if(this.context != null) {
                    context = this.context
                } else {
                    val instance = ZangiEngine.getInstance()
                    context = instance.currentActivity
                }
                // Either this.context or currentActivity must be non-null here; if both are null,
                // context!! throws and nothing catches it.
                _bubbleIncomingShapeDrawable = ContextCompat.getDrawable(context!!, R.drawable.conversation_bubble_incoming_shape)
        }
        return _bubbleIncomingShapeDrawable
    }

    private var _bubbleIncomingShapeDrawable: Drawable? = null

    val bubbleOutgoingShapeDrawable: Drawable?
        get() {
        // Same lookup and caching as the incoming shape, using the outgoing shape resource.
        if (_bubbleOutgoingShapeDrawable == null) {
            val context: Context?
            if (this.context != null) {
                context = this.context
            } else {
                val instance = ZangiEngine.getInstance()
                context = instance.currentActivity
            }
            _bubbleOutgoingShapeDrawable = ContextCompat.getDrawable(context!!, R.drawable.conversation_bubble_outgoing_shape)
        }
        return _bubbleOutgoingShapeDrawable
    }

    private var _bubbleOutgoingShapeDrawable: Drawable? = null

    val bubbleVoiceOutgoingShapeDrawable: Drawable?
        get() {
        // Same pattern again, for the outgoing voice bubble shape.
        if (_bubbleVoiceOutgoingShapeDrawable == null) {
            val context: Context?
            if(this.context != null) {
                context = this.context
            } else {
                val instance = ZangiEngine.getInstance()
                context = instance.currentActivity
            }
            _bubbleVoiceOutgoingShapeDrawable = ContextCompat.getDrawable(context!!, R.drawable.conversation_bubble_voice_outgoing_shape)
        }
        return  _bubbleVoiceOutgoingShapeDrawable
    }

    private var _bubbleVoiceOutgoingShapeDrawable: Drawable? = null

    val circleVoiceIcon: Drawable?
        get() {
        if (_circleVoiceIcon == null) {
            val context = this.context
            // Without a bitmap, the empty BitmapDrawable is returned uncached, so the conversion is
            // retried on the next call. The two icons below do the same.
            val bitmap = getBitmapFromVectorDrawable(R.drawable.circle_voice_icons_bg)
            val icon = BitmapDrawable(context?.resources, bitmap)
            if (bitmap == null) return icon
            _circleVoiceIcon = icon
            // Mutated once when cached, so this drawable's state is not shared with others built
            // from the same constant state.
            _circleVoiceIcon?.mutate()
        }
        return _circleVoiceIcon
    }

    private var _circleVoiceIcon: Drawable? = null

    val circleVoiceIconIncoming: Drawable?
        get() {
        if (_circleVoiceIconIncoming == null) {
            val context = this.context
            // Like circleVoiceIcon, there is no currentActivity fallback; a missing context leaves
            // the field unset.
            val bitmap = getBitmapFromVectorDrawable(R.drawable.circle_voice_icon_incoming_bg)
            val icon = BitmapDrawable(context?.resources, bitmap)
            if (bitmap == null) return icon
            _circleVoiceIconIncoming = icon
            _circleVoiceIconIncoming?.mutate()
        }
        return _circleVoiceIconIncoming
    }

    private var _circleVoiceIconIncoming: Drawable? = null

    val musicPlay: Drawable?
        get() {
        if (_musicPlay == null) {
            val context = this.context
            // Goes through the same rasterize, wrap and mutate steps as the two voice icons.
            val bitmap = getBitmapFromVectorDrawable(R.drawable.music_play)
            val icon = BitmapDrawable(context?.resources, bitmap)
            if (bitmap == null) return icon
            _musicPlay = icon
            _musicPlay?.mutate()
        }
        return _musicPlay
    }

    private var _musicPlay: Drawable? = null

    val smallBubbleForVoiceDrawable: Drawable?
        get() {
        // The three small bubbles use the same context fallback and null-retry rule as the larger
        // bubble shapes.
        if (_smallBubbleForVoiceDrawable == null) {

            val context: Context?
            if(this.context != null) {
                context = this.context
            } else {
                val instance = ZangiEngine.getInstance()
                context = instance.currentActivity
            }
            _smallBubbleForVoiceDrawable = ContextCompat.getDrawable(context!!, R.drawable.conversation_small_bubble_for_voice)
        }
        return _smallBubbleForVoiceDrawable
    }

    private var _smallBubbleForVoiceDrawable: Drawable? = null

    val smallBubbleIncomingDrawable: Drawable?
        get() {
        if (_smallBubbleIncomingDrawable == null) {
            val context: Context?
            if(this.context != null) {
                context = this.context
            } else {
                val instance = ZangiEngine.getInstance()
                context = instance.currentActivity
            }
            _smallBubbleIncomingDrawable = ContextCompat.getDrawable(context!!, R.drawable.conversation_small_bubble_incoming)
        }
        return _smallBubbleIncomingDrawable
    }

    private var _smallBubbleIncomingDrawable: Drawable? = null

    val smallBubbleOutgoingDrawable: Drawable?
        get() {
        // The last of the ContextCompat-loaded shapes; cached after its first successful load.
        if (_smallBubbleOutgoingDrawable == null) {

            val context: Context?
            if (this.context != null) {
                context = this.context
            } else {
                val instance = ZangiEngine.getInstance()
                context = instance.currentActivity
            }

            _smallBubbleOutgoingDrawable = ContextCompat.getDrawable(context!!, R.drawable.conversation_small_bubble_outgoing)
        }
        return _smallBubbleOutgoingDrawable
    }

    private var _smallBubbleOutgoingDrawable: Drawable? = null
}
