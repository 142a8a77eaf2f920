/*
 * Draws a chat message bubble that contains a web link: the linkified message text on top, then a
 * preview block with an optional thumbnail, the uppercased canonical URL, the title and the
 * description. updateItem binds a message, resets the per-message state and starts a thumbnail
 * load through LinkTumbnailLoader, which answers through bitmapResult and triggers a new layout.
 * onMeasure builds every StaticLayout and computes the bubble size. onLayout turns those sizes
 * into absolute positions that drawText and onTouchEvent read, so the calls must run in the order
 * updateItem, onMeasure, onLayout, then drawing or touch. A bitmap with both sides under 400 px is
 * shown as a small square beside the text; a larger one spans the bubble width.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.bottomPanel.LinkTumbnailLoader
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.getDp
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.StaticLayoutUtils
import com.zalrebex.project.utils.ZangiLinkMovementMethod
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

/**
 * Placeholder instances create no loader, so they never receive a thumbnail and keep their default
 * id.
 */
class LinkItem(context: Context, isPlaceholder: Boolean) : BaseItem(context), LinkTumbnailLoader.LinkTumbnailLoaderDelegate {

    /**
     * Spacing constants in pixels, converted from dp once per instance and read by onMeasure and
     * onLayout.
     */
    private val leftPadding = getDp(8)
    private val topPadding = getDp(6)
    private val titleTopPadding = getDp(4)
    private val descriptionTopPadding = getDp(3)
    private val rightPadding = getDp(8)
    private val bottomPadding = getDp(6)
    private val linkImageTopPadding = getDp(4)
    private val simpleImageTopPadding = getDp(8)
    private val linkImageBottomPadding = getDp(4)
    private val allLinkTopPadding = getDp(9)
    private val baseItemBottomPadding = getDp(12)
    /**
     * The screen's two sizes are read once, and the image width is 75% of the shorter one. For
     * example, with 1080x1920 the width is 810 and the height is 810 / 16 * 11 = 550, using
     * integer division.
     */
    private val intActivitySizes: IntArray = ProjectUtils.getScreenWithAndHeigth()
    /**
     * This is a var because onMeasure recomputes it from the configuration service when it is
     * still 0.
     */
    private var horizontalImageWidth: Int = Math.min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
    private val horizontalImageHeight: Int = horizontalImageWidth / 16 * 11
    private val verticalImageWidth: Int = Math.min(intActivitySizes[0], intActivitySizes[1]) * 56 / 100
    private val verticalImageHeight = verticalImageWidth / 12 * 16

    private var textHeight = 0
    private var dateWidth = 0
    private var dateHeight = 0
    private var position = 0
    /**
     * Set by onMeasure to the message-text height plus both paddings. drawText uses it as the top
     * of the white background when no large image is shown.
     */
    private var heightForWhiteBackground = 0

    /**
     * Built only in onMeasure, and read by onLayout, drawText and the touch handling, so none of
     * them may run before the first measure.
     */
    private lateinit var textLayout: StaticLayout
    private var paint: TextPaint
    private var urlPaint: TextPaint
    private var titlePaint: TextPaint
    private var descriptionPaint: TextPaint
    private var linePaint: Paint

    private var whiteDrawable: Drawable? = null
    private var playVideoDrawable: Drawable? = null

    private var bitmap: Bitmap? = null
    var isVideoUrl: Boolean = false
    var isYoutubeVideoUrl: Boolean = false
    private var isSimpleImage: Boolean = false
    /**
     * Sentinel values a message field may carry; setLinkInfo turns a field equal to either one
     * into an empty string.
     */
    private val none = "NONE"
    private val faild = "faild"
    /**
     * Side of the square box that holds a small ("simple") thumbnail, and the minimum preview
     * height in that mode.
     */
    private var simpleImageSize = getDp(80)
    /**
     * A thumbnail counts as simple when both of its scaled sides are below this many pixels.
     */
    private val simpleLinkCheckedSize = 400
    var linkTitleText: String = ""
    var linkDescriptionText: String = ""
    var cannonicalUrlText: String = ""
    /**
     * Assigned only in updateItem, which therefore has to run before the first measure.
     */
    private lateinit var text: Spannable
    private var linkDescLayout: StaticLayout? = null
    private var linkTitleLayout: StaticLayout? = null
    private var cannonicalUrlLayout: StaticLayout? = null
    private var loader: LinkTumbnailLoader? = null

    private var linkImageWidth: Int = 0
    private var linkImageHeight: Int = 0

    /**
     * Absolute positions written by onLayout and consumed by drawText and onTouchEvent.
     */
    private var parentTop = 0
    private var parentLeft = 0
    private var cannonicalUrlTop = 0
    private var titleTop = 0
    private var descriptionTop = 0
    private var imageTop = 0
    private var imageLeft = 0
    private var playDrawableTop = 0
    private var playDrawableLeft = 0
    private var playDrawableRight = 0
    private var playDrawableBottom = 0
    private var playDrawableSize: Int = 0

    var contactNameWith = 0

    /**
     * Paints and drawables come from the shared managers rather than being created per item. The
     * loader holds this view only through a WeakReference.
     */
    init {
        paint = PaintManager.paintLinkItem
        urlPaint = PaintManager.urlPaintInLinkItem
        titlePaint = PaintManager.titlePaintInLinkItem
        descriptionPaint = PaintManager.descriptionPaintInLinkItem
        linePaint = PaintManager.linePaintInLinkItem
        whiteDrawable = DrawableManager.linkBackgroundDrawable
        playVideoDrawable = DrawableManager.playVideoDrawable
        if (!isPlaceholder) {
            loader = LinkTumbnailLoader()
            loader?.delegate = WeakReference(this)
            id = R.id.text_item_view_group
        }
    }

    /**
     * Asks the movement method whether the event hit a link inside the message text, within the
     * given rect. The answer is false when the event or the movement method is null.
     */
    private fun checkLinkPreviewMotionEvent(e: MotionEvent?, rect: Rect): Boolean {
        return e?.run {
            movementMethod?.onTouchEvent(leftPadding, topPadding, textLayout, text, this, rect)
                    ?: false
        } ?: false
    }

    /**
     * Counts how many of the URL, title and description are non-empty, giving a value from 0 to 3.
     * onMeasure adds one topPadding per counted block.
     */
    private fun getLayoutsCount(): Int {
        var result: Int = 0
        result = if (!TextUtils.isEmpty(linkDescriptionText)) result + 1 else result
        result = if (!TextUtils.isEmpty(linkTitleText)) result + 1 else result
        result = if (!TextUtils.isEmpty(cannonicalUrlText)) result + 1 else result
        return result
    }

    /**
     * Title and description are force-unwrapped, so a null in either throws. The URL is
     * uppercased. For example, a title of "faild" becomes "", which hides the title block. A
     * thumbnail load starts only when imageUrl is non-empty, and its result arrives later in
     * bitmapResult.
     */
    private fun setLinkInfo(message: ZangiMessage) {
        val url: String? = message.cannonicalUrl
        val title: String = message.title!!
        val desc: String = message.description!!

        cannonicalUrlText = if (TextUtils.isEmpty(url) || url == none || url == faild) "" else url!!.uppercase()
        linkTitleText = if (TextUtils.isEmpty(title) || title == none || title == faild) "" else title
        linkDescriptionText = if (TextUtils.isEmpty(desc) || desc == none || desc == faild) "" else desc

        val imageUrl = message.imageUrl
        if (!TextUtils.isEmpty(imageUrl)) {
            loader?.loadLinck(imageUrl ?: "", message.msg!!, context)
        }
    }

    /**
     * Shrinks a bitmap wider than horizontalImageWidth to that width while keeping its ratio. For
     * example, 1200x800 with a width of 810 gives a height of 800 * 810 / 1200 = 540. A narrower
     * bitmap is kept unchanged. A null result changes nothing. Otherwise the method stores the
     * size, classifies the image and requests a new measure and layout.
     */
    override fun bitmapResult(bitmap: Bitmap?) {
        var scaledBitmap = bitmap
        bitmap?.let {
            if (it.width > horizontalImageWidth && horizontalImageWidth != 0) {
                val width = horizontalImageWidth
                val newHeight = it.height * width / it.width
                scaledBitmap = Bitmap.createScaledBitmap(it, width, newHeight, false)
            }
        }

        scaledBitmap?.let {
            linkImageWidth = it.width
            linkImageHeight = it.height
            val newHeight = linkImageHeight
            // With 300x200 both sides are below 400, so the image is simple. With 810x540 it is
            // not.
            isSimpleImage = linkImageWidth < simpleLinkCheckedSize && newHeight < simpleLinkCheckedSize

            this.bitmap = scaledBitmap
            requestLayout()
        }
    }

    /**
     * Drawing order is message text, white preview background, separator line, thumbnail with the
     * optional play icon, then the URL, title and description at the tops computed in onLayout. A
     * null canvas is passed on to the base class.
     */
    override fun drawText(canvas: Canvas?) {
        if (canvas == null) {
            super.drawText(canvas)
            return
        }
        val textY = parentTop + topPadding
        val textX: Int = leftPadding + parentLeft

        canvas?.save()
        canvas?.translate(textX.toFloat(), textY.toFloat())
        textLayout.draw(canvas)
        canvas?.restore()
        var yTop = 0
        // With a large image the background starts just below the image. With no image or a simple
        // one it starts below the message-text block.
        if (linkImageHeight > 0 && !isSimpleImage) {
            yTop = imageTop + linkImageHeight
        } else {
            yTop = heightForWhiteBackground + parentTop
        }
        whiteDrawable?.setBounds(parentLeft, yTop, parentLeft + baseItemWidth, parentTop + baseItemHeight)
        whiteDrawable?.draw(canvas)
        // The line marks the top edge of the white background.
        canvas?.drawLine(parentLeft.toFloat(), yTop.toFloat(), parentLeft + baseItemWidth.toFloat(), (yTop + 0.2).toFloat(), linePaint)
        bitmap?.let {
            canvas.drawBitmap(it, imageLeft.toFloat(), imageTop.toFloat(), paint)
            if (isVideoUrl) {
                playVideoDrawable?.setBounds(playDrawableLeft, playDrawableTop, playDrawableRight, playDrawableBottom)
                playVideoDrawable?.draw(canvas)
            }
        }
        if (!TextUtils.isEmpty(cannonicalUrlText) && cannonicalUrlText != none && cannonicalUrlText != faild) {
            canvas.save()
            canvas.translate(textX.toFloat(), cannonicalUrlTop.toFloat())
            cannonicalUrlLayout?.draw(canvas)
            canvas.restore()
        }
        if (!TextUtils.isEmpty(linkTitleText) && linkTitleText != none && linkTitleText != faild) {
            canvas.save()
            canvas.translate(textX.toFloat(), titleTop.toFloat())
            linkTitleLayout?.draw(canvas)
            canvas.restore()
        }
        if (!TextUtils.isEmpty(linkDescriptionText) && linkDescriptionText != none && linkDescriptionText != faild) {
            canvas.save()
            canvas.translate(textX.toFloat(), descriptionTop.toFloat())
            linkDescLayout?.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Places the date at the bottom-right corner. It then stacks the image and the three text
     * blocks downward, starting below the message text, with newTop tracking the next free y.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        parentTop = top
        parentLeft = left
        imageTop = 0
        imageLeft = parentLeft

        // For dates
        val dateY = measuredHeight - messageDate!!.measuredHeight - timeBottomPadding + getDp(2)
        val dateX = measuredWidth - messageDate!!.measuredWidth - timeRightPadding
        messageDate!!.layout(dateX, dateY, dateX + messageDate!!.measuredWidth, dateY + messageDate!!.measuredHeight)
        var newTop = 0
        if (bitmap != null) {
            // A simple image sits right-aligned at the same height where the text blocks begin. A
            // large image spans from the left edge directly under the text.
            if (isSimpleImage) {
                playDrawableSize = getDp(20)
                imageTop = parentTop + textLayout.height + topPadding + bottomPadding + simpleImageTopPadding
                newTop = imageTop + simpleImageSize
                imageLeft = right - rightPadding - simpleImageSize
            } else {
                playDrawableSize = getDp(60)
                imageTop = parentTop + textLayout.height + topPadding + bottomPadding + linkImageTopPadding
                newTop = imageTop + linkImageHeight
                imageLeft = parentLeft
            }
            // Centres the play icon on the bitmap. For example, if a bitmap is 810 wide and
            // getDp(60) is 180, the left edge is imageLeft + 405 - 90 = imageLeft + 315.
            if (isVideoUrl) {
                playDrawableLeft = imageLeft + ((bitmap?.width?: 0) / 2 - playDrawableSize / 2)
                playDrawableTop = imageTop + ((bitmap?.height ?: 0) / 2 - playDrawableSize / 2)

                playDrawableRight = playDrawableLeft + playDrawableSize
                playDrawableBottom = playDrawableTop + playDrawableSize
            } else {
                playDrawableLeft = 0
                playDrawableTop = 0
                playDrawableRight = 0
                playDrawableBottom = 0
            }
        } else {
            imageTop = 0
            imageLeft = 0
            newTop = parentTop + textLayout.height + topPadding + bottomPadding + allLinkTopPadding
        }
        // With a simple image the text blocks start beside it, just under the message text. With a
        // large image they start allLinkTopPadding below it. Without a bitmap, newTop already
        // includes that gap from the branch above.
        if (bitmap != null && isSimpleImage) {
            newTop = parentTop + textLayout.height + topPadding + bottomPadding
            newTop += allLinkTopPadding
        } else bitmap?.let {
            newTop += allLinkTopPadding
        }
        // Each present block advances newTop by its height plus topPadding. The title and
        // description trade that topPadding for their own smaller gap. For example, a URL at 100
        // with height 30 moves newTop to 136, and the title then starts at 136 - 6 + 4 = 134 with
        // the paddings in pixels.
        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            cannonicalUrlTop = newTop
            newTop += cannonicalUrlLayout?.height ?: 0
            newTop += topPadding
        }
        if (!TextUtils.isEmpty(linkTitleText)) {
            titleTop = newTop - topPadding + titleTopPadding
            newTop = titleTop + (linkTitleLayout?.height ?: 0)
            newTop += topPadding
        }
        if (!TextUtils.isEmpty(linkDescriptionText)) {
            descriptionTop = newTop - topPadding + descriptionTopPadding
        }
    }

    /**
     * Width comes from the bitmap for a large image; otherwise it is the 75% screen width plus
     * 4dp. Height is the message text, the date, the preview blocks (extraHeight) and the fixed
     * top and bottom gaps.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        baseItemHeight = 0
        baseItemWidth = 0

        var items = getLayoutsCount()
        var extraHeight = 0

        // Covers the case where the screen size was unavailable at construction and the width came
        // out as 0.
        if (horizontalImageWidth == 0) {
            horizontalImageWidth = Math.min(ZangiEngine.getInstance().configurationService.screenWidth,
                ZangiEngine.getInstance().configurationService.screenHeight) * 75 / 100
        }
        if (bitmap != null && linkImageHeight != 0) {
            if (isSimpleImage) {
                baseItemWidth = horizontalImageWidth + getDp(4)
                extraHeight = topPadding * 2
            } else {
                baseItemWidth = linkImageWidth
                extraHeight = linkImageHeight + linkImageTopPadding + linkImageBottomPadding
            }
        }
        else if (bitmap == null) {
            baseItemWidth = horizontalImageWidth + getDp(4)
        }
        // With a simple image, the message text and the URL are narrowed by the image box plus
        // 20dp. A negative result falls back to the full item width.
        val staticLayoutWidth: Int = baseItemWidth - rightPadding - leftPadding
        var simpleStaticLayoutWidth: Int = baseItemWidth - simpleImageSize - getDp(20)
        var layoutWidth: Int = if (isSimpleImage && linkImageHeight != 0) simpleStaticLayoutWidth else staticLayoutWidth
        if (layoutWidth < 0) {
            layoutWidth = baseItemWidth
        }

        textLayout = StaticLayoutUtils.createLayout(layoutWidth, text, paint)
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate!!.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        dateWidth = messageDate.measuredWidth
        dateHeight = messageDate.measuredHeight
        textHeight = textLayout.height
        baseItemHeight = textHeight + dateHeight
        heightForWhiteBackground = textLayout.height + topPadding + bottomPadding
        // Without a large image, the preview adds one topPadding per present block. It adds one
        // more when there is no image at all.
        if (extraHeight == 0) {
            extraHeight = if (linkImageHeight < 1 && !isSimpleImage) topPadding + items * topPadding else items * topPadding
        }

        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            cannonicalUrlLayout = StaticLayoutUtils.createLayout(layoutWidth, cannonicalUrlText, urlPaint)
            extraHeight += if (isSimpleImage) {cannonicalUrlLayout!!.height + topPadding}
            else if (linkImageHeight <= 0) cannonicalUrlLayout!!.height else cannonicalUrlLayout!!.height + topPadding
        }
        if (!TextUtils.isEmpty(linkTitleText)) {
            linkTitleLayout = StaticLayoutUtils.createLayout(layoutWidth, linkTitleText, titlePaint)
            val lh = (cannonicalUrlLayout?.height ?: 0) + topPadding

            // When the title starts beside a simple image, n is the number of title lines that fit
            // next to it, plus one. For example, with an image box of 240, lh 60 and a line height
            // of 50, n = 180 / 50 + 1 = 4. The layout is then regenerated, given both the full
            // width and the narrow width along with n.
            if (isSimpleImage && bitmap != null && simpleImageSize > lh) {
                val h = linkTitleLayout?.height ?: 0
                val lw = linkTitleLayout?.lineCount ?: 0
                val everyElementMaxHeight = if (lw != 0) (linkTitleLayout?.height ?: 0) / lw else h
                val n = (simpleImageSize - lh) / everyElementMaxHeight + 1
                linkTitleLayout = StaticLayoutUtils.generateStaticLayout(linkTitleText, titlePaint, staticLayoutWidth, simpleStaticLayoutWidth, n, 100)
            }

            extraHeight += if (isSimpleImage) (linkTitleLayout?.height ?: 0) + titleTopPadding
            else if (linkImageHeight <= 0) (linkTitleLayout?.height ?: 0) else (linkTitleLayout?.height ?: 0) + titleTopPadding * 2

            // When no description follows and the title is not beside the image, the date may
            // share the title's last line. If that line leaves room for the date width, the date
            // height is not counted twice.
            if (TextUtils.isEmpty(linkDescriptionText) && (!isSimpleImage || lh > simpleImageSize)) {
                val lineCount = linkTitleLayout?.lineCount ?: 0
                if (lineCount > 0) {
                    val lastLineWidth = linkTitleLayout?.getLineWidth(lineCount - 1) ?: 0f
                    if (lastLineWidth < baseItemWidth - leftPadding - rightPadding - dateWidth)
                        extraHeight -= dateHeight
                }
            }
        }
        if (!TextUtils.isEmpty(linkDescriptionText)) {
            // First laid out at the full width, and regenerated below only when it starts beside a
            // simple image.
            linkDescLayout = StaticLayoutUtils.createLayout(staticLayoutWidth, linkDescriptionText, descriptionPaint)
            val lh = (cannonicalUrlLayout?.height ?: 0) + (linkTitleLayout?.height ?: 0) + topPadding

            if (isSimpleImage && bitmap != null && simpleImageSize > lh) {
                val h = linkDescLayout?.height ?: 0
                val lw = linkDescLayout?.lineCount ?: 0
                val everyElementMaxHeight = if (lw != 0) (linkDescLayout?.height ?: 0) / lw else h
                // A zero line height gives n = 0 instead of dividing by zero.
                val n = if (everyElementMaxHeight != 0) (simpleImageSize - lh) / everyElementMaxHeight + 1 else 0
                linkDescLayout = StaticLayoutUtils.generateStaticLayout(linkDescriptionText, descriptionPaint, staticLayoutWidth, simpleStaticLayoutWidth, n, 100)
            }

            extraHeight += if (isSimpleImage) linkDescLayout!!.height + descriptionTopPadding
            else if (linkImageHeight <= 0) linkDescLayout!!.height else linkDescLayout!!.height + descriptionTopPadding * 2

            // Same date-sharing check as for the title, but applied whatever the image mode.
            val lineCount = linkDescLayout!!.lineCount
            if (lineCount > 0) {
                val lastLineWidth =linkDescLayout!!.getLineWidth(lineCount - 1)
                if (lastLineWidth < baseItemWidth - leftPadding - rightPadding - dateWidth)
                    extraHeight -= dateHeight
            }
        }
        // A simple-image bubble is never shorter than the image box.
        if (isSimpleImage && linkImageHeight > 0 && extraHeight < simpleImageSize)
            extraHeight = simpleImageSize
        baseItemHeight += extraHeight + allLinkTopPadding + baseItemBottomPadding
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Touches are ignored while voice recording is active. Only ACTION_UP and ACTION_CANCEL are
     * classified here: a hit on the play icon, then a tap, then a long press, each timed from the
     * down event.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (VoiceManager.isRecording()) {
            return false
        }
        if (event?.action == MotionEvent.ACTION_CANCEL || event?.action == MotionEvent.ACTION_UP) {
            var itemRect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + baseItemHeight)
            // The play-icon bounds are tested with the touch point shifted 15dp each way. A hit
            // calls playYoutubeVideo and consumes the event.
            var linkBounds = Rect(playDrawableLeft - imageLeft, playDrawableTop, playDrawableRight, playDrawableBottom)
            val duration = event.eventTime - event.downTime
            if (isYoutubeVideoUrl && linkBounds.contains(event.x.toInt() + getDp(15), event.y.toInt() + getDp(15))
                    || linkBounds.contains(event.x.toInt() - getDp(15), event.y.toInt() - getDp(15))) {
                delegate?.playYoutubeVideo(message)
                return true
            }
            // A tap must last more than 50 ms, or 100 ms for a cancel, and less than the system
            // long-press timeout. For example, 200 ms with a 500 ms timeout is a tap, while 30 ms
            // falls through to the base class.
            val lonmPressTimeout = ViewConfiguration.getLongPressTimeout()
            var tapCount = 50
            if (event?.action == MotionEvent.ACTION_CANCEL)
                tapCount = 100
            if (duration > tapCount && duration < lonmPressTimeout && itemRect.contains(event.x.toInt() + getDp(5), event.y.toInt() + getDp(5))) {
                // A tap that a link in the message text already handled does not also count as a
                // bubble click.
                if (!(checkLinkPreviewMotionEvent(event, Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + textLayout.height)))) {
                    if (baseView?.get() != null)
                        delegate?.bubbleClick(position, baseView!!.get()!!, message!!)
                }
                return true
            } else if (duration >= lonmPressTimeout && itemRect.contains(event.x.toInt() + getDp(5), event.y.toInt() + getDp(5))) {
                if (baseView?.get() != null)
                    delegate?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
            }
        }

        // Returning true for ACTION_DOWN keeps the later move and up events coming to this view.
        if (event?.action == MotionEvent.ACTION_DOWN) return true
        return super.onTouchEvent(event)
    }


    /**
     * Rebinds the view to a message, as happens when the view is reused. It clears the previous
     * bitmap, image size and URL layout, so an earlier preview is not drawn while the new
     * thumbnail loads. The text is linkified for web URLs, then phone numbers with tel: and emails
     * with mailto: when the helper supplies those patterns.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper,  baseView: ConversationItemView, listener: LinkMovementMethodClickListener?) {
        this.position = position
        this.baseView = WeakReference(baseView)
        this.message = message
        bitmap = null
        mConversationAdapterHelper = conversationAdapterHelper
        text = SpannableString(message.msg)
        isVideoUrl = message.isVideoUrl
        isYoutubeVideoUrl = message.isYouTubeVideoUrl
        linkImageWidth = 0
        linkImageHeight = 0
        isSimpleImage = false
        cannonicalUrlLayout = null
        heightForWhiteBackground = 0
        Linkify.addLinks(text, Linkify.WEB_URLS);
        if (mConversationAdapterHelper?.pattern != null)
            Linkify.addLinks(text, mConversationAdapterHelper?.pattern!!, "tel:");
        if (mConversationAdapterHelper?.emailPattern != null)
            Linkify.addLinks(text, mConversationAdapterHelper?.emailPattern!!, "mailto:");
        // A fresh movement method per bind carries the current position and listener, which link
        // taps report.
        movementMethod = ZangiLinkMovementMethod.getNewInstance(baseView, this.position, listener) as ZangiLinkMovementMethod

        // May start an asynchronous thumbnail load, whose bitmapResult later triggers a re-layout.
        setLinkInfo(message)
        mConversationAdapterHelper?.setAlpha(message, baseView)

        // Outgoing messages reserve 3dp before the date's right-hand drawable, which widens the
        // date measure in onMeasure, and use a smaller right inset.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = getDp(3)
            timeRightPadding = getDp(7)
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = getDp(9)
        }
    }
}
