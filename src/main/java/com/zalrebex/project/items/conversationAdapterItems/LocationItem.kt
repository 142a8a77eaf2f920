/*
 * Draws a conversation bubble for a location message: a rounded map image, an optional description
 * of up to two lines, and the message date. When skipSetup is false, the constructor fixes the
 * bubble width and creates the image view. updateItem then binds a message, starts the image load,
 * fills the description and sets the date paddings. onMeasure sizes the image, date and
 * description, and onLayout places them and records the image bounds that onTouchEvent uses to
 * tell a map tap from a bubble tap. Map images are cached as PNG files keyed by message id, and
 * late results from background work are dropped if the view has since been bound to another
 * message.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.dp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.sms.ScreenMap
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.voice.managers.VoiceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

class LocationItem(context: Context, skipSetup: Boolean) : BaseItem(context) {
    /**
     * The image is inset 2dp on every side, so the bubble is 4dp wider and taller than the image
     * itself.
     */
    private val imageLeftPadding = 2.dp
    private val imageTopPadding = 2.dp
    private val imageRightPadding = 2.dp
    private val imageBottomPadding = 2.dp

    /**
     * These fall back to 0 when resources are unavailable; they offset the description inside the
     * bubble below the image.
     */
    private val descriptionLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0
    private val descriptionTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0
    private val descriptionRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0
    private val descriptionBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0

    /**
     * Rebuilt on every measure pass that shows a description, and used only to size the
     * description view exactly.
     */
    private var descriptionLayout: StaticLayout? = null
    private var mLinkDescription: TextView? = null

    /**
     * Stays null when the item is built with skipSetup set to true.
     */
    internal var imageView: ImageView? = null

    /**
     * Passed back unchanged to every delegate callback so the adapter knows which row was touched.
     */
    private var position: Int = 0
    /**
     * One options object is shared by all loads; loadImage reapplies the same transforms and
     * placeholder on each call.
     */
    val options = RequestOptions()
    val radius = 12.dp

    /**
     * Index 0 and index 1 are the two screen sides; the image takes 75% of the shorter one.
     */
    private val intActivitySizes = ProjectUtils.getScreenWithAndHeigth()
    private val horizontalImageWidth = minOf(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
    /**
     * Integer division runs before the multiply, e.g. a shorter side of 1080 gives width 810, then
     * 810/16 = 50 and height 50*11 = 550.
     */
    private val horizontalImageHeight = (horizontalImageWidth / 16) * 11

    private var descriptionPadding: Int = 0

    /**
     * Filled in onLayout and read by itemClick; before the first layout it is empty, so every tap
     * counts as a bubble tap.
     */
    private val imageViewRect = Rect()

    init {
        if (!skipSetup) {
            // With skipSetup no image view is created and baseItemWidth keeps its inherited value.
            baseItemWidth = horizontalImageWidth + imageLeftPadding + imageRightPadding

            descriptionPadding = if (isRTL) {
                120
            } else {
                40
            }

            createMapImage()
        }
    }

    // Create

    private fun createDescriptionLayout(width: Int): Boolean {
        // Wraps the full description text with the description's own paint at the given width,
        // using line spacing multiplier 1, no extra spacing and no font padding; the return value
        // is always true.
        descriptionLayout = StaticLayout(linkDescription.text, 0, linkDescription.text.length, linkDescription.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.toFloat(), 0.toFloat(), false)
        return true
    }

    private fun createLinkDescription() {
        mLinkDescription = TextView(this.context)
        // mLinkDescription is already assigned here, so the getter returns it without recursing
        // into this method.
        linkDescription.id = R.id.location_row_link_description
        mLinkDescription?.maxLines = 2
        mLinkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        mLinkDescription?.setTextColor(ContextCompat.getColor(this.context, R.color.conversation_messages_desc_text_color))
        val textSizeLinkDescription = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f
        mLinkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLinkDescription)

        // The description starts hidden; updateItem makes it visible when the message has
        // non-empty text.
        mLinkDescription?.visibility = View.GONE
        addView(linkDescription)
    }

    private fun createMapImage() {
        imageView = ImageView(this.context).apply {
            id = R.id.location_image_view
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        addView(imageView)
    }

    // Created lazily on first access
    private val linkDescription: TextView
        get() {
            // The first access creates the view and adds it as a child, so later reads return the
            // same instance.
            if (mLinkDescription == null) {
                createLinkDescription()
            }
            return mLinkDescription!!
        }

    /**
     * Coordinates are relative to this view. Inside the image, selection mode forwards to
     * itemsOnClickFunctionality, and otherwise the map opens from msgInfo. Outside the image, the
     * tap becomes bubbleClick, but only while both baseView and message are set. The result is
     * always true.
     */
    private fun itemClick(event: MotionEvent): Boolean {
        val rect = imageViewRect
        val isImageClick = rect.contains(event.x.toInt(), event.y.toInt())
        if (isImageClick) {
            if (baseView?.get() != null) {
                if (baseView!!.get()!!.isInSelectedMode) {
                    if (delegate != null) {
                        delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                    }
                    return true
                }
            }
            this.message?.let {
                onMapClickHandler(it.msgInfo!!)
            }

        } else if (baseView?.get() != null && message != null) {
            if (delegate != null) {
                delegate!!.bubbleClick(position, baseView!!.get()!!, message!!)
            }
        }
        return true
    }

    private fun itemLongClick(event: MotionEvent) {
        // Nothing happens if the weakly held baseView has been collected.
        if (baseView?.get() != null) {
            if (delegate != null) {
                delegate!!.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
            }
        }
    }

    private fun loadImage(message: ZangiMessage) {
        options.transforms(CenterCrop(), RoundedCorners(radius))
            .placeholder(R.drawable.map)
        // The cache file name is the message id, so every message maps to one PNG in the temp
        // directory.
        val imagePath: String = PathManager.TEMP_DIR + message.msgId + ".png"
        if (!File(imagePath).exists()) {
            // For incoming messages the image is saved in the background while the placeholder is
            // shown. No reload follows the save; the cached file is used the next time this
            // message is bound.
            if (message.isIncoming) {
                MainApplication.getMainExecutor().execute {
                    BaseScreen.getStorageService().saveLocationImage(message)
                }
                Glide.with(MainApplication.getMainContext())
                        .asBitmap()
                        .apply(options)
                        .load(R.drawable.map)
                        .into(imageView!!)
            } else {
                // For outgoing messages a separate thread blocks on the executor's future, so the
                // wait never runs on the UI thread. The result is then posted back to the UI
                // thread.
                val runnable = Runnable {
                    val imageUrlFuture = MainApplication.getMainExecutor().submit(Callable<Boolean> {
                        BaseScreen.getStorageService().saveLocationImage(message);
                    })
                    try {
                        val imageLoaded = imageUrlFuture.get()
                        if (imageLoaded) {
                            BaseScreen.getScreenService().runOnUiThread {
                                run {
                                    // The view may have been rebound to another message while the
                                    // save ran, so a result for an older id is discarded.
                                    if (this@LocationItem.message?.msgId != message.msgId) return@run
                                    Glide.with(MainApplication.getMainContext())
                                            .asBitmap()
                                            .apply(options)
                                            .load(imagePath)
                                            .into(imageView!!)
                                }
                            }
                        } else {
                            BaseScreen.getScreenService().runOnUiThread {
                                run {
                                    if (this@LocationItem.message?.msgId != message.msgId) return@run
                                    Glide.with(MainApplication.getMainContext())
                                            .asBitmap()
                                            .apply(options)
                                            .load(R.drawable.map)
                                            .into(imageView!!)
                                }
                            }
                        }
                    } catch (e: InterruptedException) {
                        // On interruption or a failed save the stack trace is printed and the
                        // placeholder stays in place.
                        e.printStackTrace()
                    } catch (e: ExecutionException) {
                        e.printStackTrace()
                    }
                };
                // The placeholder is shown at once, before the download thread starts, so the
                // bubble is never blank while it waits.
                Glide.with(MainApplication.getMainContext())
                        .asBitmap()
                        .apply(options)
                        .load(R.drawable.map)
                        .into(imageView!!)
                Thread(runnable, "Download Map Image").start()
            }
        } else {
            // A cached file is loaded straight away, with no background work.
            Glide.with(this.context)
                    .asBitmap()
                    .apply(options)
                    .load(imagePath)
                    .into(imageView!!)
        }

    }

    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        // These listeners mirror itemClick and itemLongClick: bubble taps go to bubbleClick, and
        // image taps respect selection mode.
        setOnClickListener { delegate?.bubbleClick(position, baseView, message) }
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageView?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                onMapClickHandler(message.msgInfo!!)
            }
        }
        imageView?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
    }

    // coordinate has the form "latitude*longitude"
    private fun onMapClickHandler(coordinate: String) {
        try {
            // For example, "40.18*44.51" splits into ["40.18", "44.51"]. A missing part or a
            // non-numeric value throws, the error is logged, and no map screen opens.
            val latLng = coordinate.split("\\*".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val latitude: Float = latLng[0].toFloat()
            val longitude: Float = latLng[1].toFloat()
            val intent = Intent(context, ScreenMap::class.java)
            // Both coordinates are passed to ScreenMap as Float extras.
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("dddddddddd", e.message, e)
        }
    }

    // Layout

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The image spans from the left padding to baseItemWidth minus the right padding, which is
        // exactly horizontalImageWidth wide, and it sits at the top of the bubble.
        val xImagePosition = imageLeftPadding
        val yImagePosition = imageTopPadding
        val xImagePosition2 = baseItemWidth - imageRightPadding
        val yImagePosition2 = horizontalImageHeight + yImagePosition

        //image
        val rect = imageViewRect
        rect.set(xImagePosition, yImagePosition, xImagePosition2, yImagePosition2)
        imageView?.layout(xImagePosition, yImagePosition, xImagePosition2, yImagePosition2)
        //date
        messageDate.layout(
                this.width - messageDate.measuredWidth - timeRightPadding,
                this.height - messageDate.measuredHeight - timeBottomPadding,
                this.width - timeRightPadding,
                this.height - timeBottomPadding)


        // The description is placed only if it exists and is visible. It sits just below the
        // image, and its right edge stops where the date begins.
        if (mLinkDescription != null && mLinkDescription!!.visibility == View.VISIBLE) {
            val descriptionLeft = descriptionLeftPadding
            val descriptionTop = yImagePosition2 + descriptionTopPadding
            val descriptionRight = this.width - messageDate.measuredWidth - timeRightPadding
            val descriptionBottom = descriptionTop + linkDescription.measuredHeight + 2.dp

            linkDescription.layout(
                    descriptionLeft,
                    descriptionTop,
                    descriptionRight,
                    descriptionBottom)
        }

    }

    // Measure

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        // Height is built up as image padding, then image height, then either the description
        // block or a single date line.
        var height = 0

        height += imageTopPadding + imageBottomPadding

        //Image
        imageView?.measure(horizontalImageWidth, horizontalImageHeight)
        height += horizontalImageHeight
        //Time measure
        messageDate.measure(
                View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY)
        )
        if (mLinkDescription != null && mLinkDescription!!.visibility == View.VISIBLE) {

            // The text width excludes the description paddings and the date width, so the text
            // wraps before reaching the date.
            createDescriptionLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding - messageDate.measuredWidth)

            val width1 = descriptionLayout?.width ?: 0
            val height1 = descriptionLayout?.height ?: 0

            // The view is measured to exactly the wrapped layout's size, and since the layout has
            // no line limit, its height counts every line.
            linkDescription.measure(View.MeasureSpec.makeMeasureSpec(width1, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height1, View.MeasureSpec.EXACTLY))

            val layoutWidth = descriptionLayout?.width ?: messageDate.measuredWidth + descriptionLeftPadding + timeLeftPadding + timeRightPadding
            if (layoutWidth < baseItemWidth) {
                height += linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
            } else {
                height += linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
            }

        } else {
            // Without a description, the date gets its own line under the image, adding its text
            // height and its bottom padding.
            height += messageDate.textHeightPaint + timeBottomPadding
        }
        // Kept in the base class field, and the bubble is reported at this height with the fixed
        // baseItemWidth.
        baseItemHeight = height
        //set
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    // Touch functionality

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event is consumed without any action.
        if (event == null) {
            return true
        }
        if (event.action == MotionEvent.ACTION_DOWN) {
            // A press is claimed only when no voice recording is running; otherwise the later
            // events of that gesture do not reach this view.
            return !VoiceManager.isRecording()
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            // The hold time is measured from the press, e.g. with a 500 ms timeout, a release
            // after 600 ms is a long click and one after 300 ms is a tap.
            if (event.eventTime - event.downTime > ViewConfiguration.getLongPressTimeout()) {
                itemLongClick(event)
                return true
            }
            return itemClick(event)
        }
        // Other actions, such as move or cancel, get the default view handling.
        return super.onTouchEvent(event)
    }

    // Public functions

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, lastMessage: Boolean, baseView: ConversationItemView) {
        // baseView is held weakly, and the click handlers check it for null before using it.
        this.baseView = WeakReference(baseView)
        this.position = position
        // The message is set before loadImage, so the id check inside the background callbacks
        // compares against this newly bound message.
        this.message = message
        isLastMessage = lastMessage

        //image
        loadImage(message)
        //description
        message.msg?.let {
            // Non-empty text is shown as the description. When the text is null or empty,
            // detectAddress receives the description view and the message instead.
            if (!it.isEmpty()) {
                linkDescription.visibility = View.VISIBLE
                linkDescription.text = message.msg
            } else {
                conversationAdapterHelper.detectAddress(linkDescription, message)
            }
        } ?: run {
            conversationAdapterHelper.detectAddress(linkDescription, message)
        }
        // Alpha is set through the helper after the content is bound.
        conversationAdapterHelper.setAlpha(message, baseView)
        // outgoing date mode
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding)
                    ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding)
                    ?: 0
        } else {

            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding)
                    ?: 0
        }
    }
}
