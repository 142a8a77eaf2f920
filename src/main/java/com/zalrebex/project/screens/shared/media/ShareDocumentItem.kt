/*
 * Renders one row of a shared-documents list as a custom FrameLayout: a file-type icon, the file
 * name above the row's vertical center, and size, type, date and time below it, with a thin
 * divider at the bottom. The constructor creates all seven child views once. configureItem then
 * fills them from a ZangiMessage and calls requestLayout. onMeasure sizes each text child from a
 * StaticLayout of its current text, and onLayout positions every child by hand from those measured
 * sizes, mirroring the arrangement when isRtl is true.
 */
package com.zalrebex.project.screens.shared.media

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.enums.FileExtensionType
import com.zalrebex.project.core.model.sms.ZangiFileInfo
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.utils.UIUtils

class ShareDocumentItem(context: Context, isRtl: Boolean?) : FrameLayout(context) {

    private var isRtl: Boolean? = false

    /**
     * Runs before PARENT_VIEW_HEIGHT and IMAGE_SIZE are initialized, because Kotlin runs
     * initializers in declaration order, so the create methods must not read those two fields. The
     * divider is added last, so it draws above the other children.
     */
    init {
        this.isRtl = isRtl
        createImageView()
        createDisplayName()
        createTextSise()
        createfileType()
        createTvDate()
        createFileTime()
        createDevider()
    }

    lateinit var displayName: TextView
    lateinit var fileSize: TextView
    /**
     * Fixed row height in pixels. Both layout methods split the row at PARENT_VIEW_HEIGHT / 2: the
     * name ends on that line and the smaller texts start there.
     */
    private var PARENT_VIEW_HEIGHT = context.resources.getDimension(R.dimen.shared_document_item_height).toInt()
    lateinit var imageView: ImageView
    /**
     * Edge of the square icon, also used as the horizontal space reserved for the icon when text
     * is positioned.
     */
    private var IMAGE_SIZE = getDp(36)
    lateinit var fileType: TextView
    lateinit var tvDate: TextView
    lateinit var fileTime: TextView
    /**
     * Scratch layout that every createLayout call overwrites, so it only ever describes the child
     * measured most recently.
     */
    private lateinit var descriptionLayout: StaticLayout
    private lateinit var devider: View

    private fun createDevider() {
        devider = View(context)
        devider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addView(devider)
    }

    private fun createDisplayName() {
        displayName = TextView(context)
        displayName.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        displayName.textSize = 16f
        displayName.includeFontPadding = false
        displayName.ellipsize = TextUtils.TruncateAt.END
        displayName.maxLines = 1
        addView(displayName)
    }

    private fun createFileTime() {
        fileTime = TextView(context)
        fileTime.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        fileTime.textSize = 12f
        addView(fileTime)
    }

    private fun createImageView() {
        imageView = ImageView(context)
        addView(imageView)
    }

    /**
     * Lays out the view's current text with its paint at the given width, with no extra line
     * spacing. The layout's width is the width argument, not the text's width, so callers reading
     * descriptionLayout.width get the parent width back. Its height is the text's height when
     * wrapped at that width. The return value is always true.
     */
    private fun createLayout(width: Int, view: TextView): Boolean {
        descriptionLayout = StaticLayout(view.text, 0, view.text.length, view.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    private fun createTextSise() {
        fileSize = TextView(context)
        fileSize.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        fileSize.textSize = 12f
        addView(fileSize)
    }

    private fun createTvDate() {
        tvDate = TextView(context)
        tvDate.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvDate.textSize = 12f
        addView(tvDate)
    }

    private fun createfileType() {
        fileType = TextView(context)
        fileType.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        fileType.textSize = 12f
        addView(fileType)
    }

    fun configureItem(message: ZangiMessage) {
        val zangiFileInfo: ZangiFileInfo? = message.zangiFileInfo

        // Without file info nothing is updated, so a reused view keeps the previous message's
        // texts and icon.
        if (zangiFileInfo == null) {
            return
        }
        val fileExtensionType: FileExtensionType = ZangiFileUtils.getFileExtensionType(zangiFileInfo.fileType)
        // The icon background is chosen from the extension category, not from the raw type string.
        UIUtils.setFileBackgroundByType(context, imageView, fileExtensionType)
        var size = ""
        if (zangiFileInfo.fileSize != null) {
            // The trailing comma separates the size from fileType, which sits right after fileSize
            // in the left-to-right arrangement.
            size = ZangiFileUtils.humanReadableByteCount(message.fileSize, false) +","
        }
        val type = zangiFileInfo.fileType ?: ""
        fileSize.text = size
        // A null file type shows as empty text; otherwise it is upper-cased, so pdf becomes PDF.
        fileType.text = type.uppercase()
        val date =  message.time
        // trim with it <= ' ' strips spaces and control characters from both ends, so the appended
        // comma sits directly after the date.
        val fixDateWithoutTime = DateTimeUtils.getDateWithoutTime(date).toString().trim { it <= ' ' }
        tvDate.text = fixDateWithoutTime + ","
        fileTime.text = DateTimeUtils.getTimeForSharedDocument(date,MainApplication.mainContext)

        // For unknown or unsupported types the message text is used as the name, and other types
        // use the stored file name. When the chosen source is empty or null, displayName keeps
        // whatever text it had before.
        if (fileExtensionType == FileExtensionType.UNKNOWN || fileExtensionType == FileExtensionType.UNSUPPORTED_DOCUMENT) {
            if (message.msg != "") {
                displayName.text = message.msg
            }
        } else {
            if (message.getFileName() != null) {
                displayName.text = zangiFileInfo.fileName
            }
        }
        // New texts change the measured widths that both layout methods place children by, so a
        // fresh measure and layout pass is needed.
        requestLayout()
    }

    // Right-to-left arrangement: icon at the right edge, date and time at the left edge.
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        // Example with width 1080, getDp(14) = 42 and IMAGE_SIZE = 108: the icon spans 930 to
        // 1038, and every text on the icon's side ends at 1080 - 192 = 888.
        val imageLeft: Int = width - getDp(14) - IMAGE_SIZE
        imageView.layout(imageLeft, getDp(14), width - getDp(14), getDp(14) + IMAGE_SIZE)
        displayName.layout(width - (IMAGE_SIZE + getDp(14) * 2 + displayName.measuredWidth), PARENT_VIEW_HEIGHT / 2 - displayName.measuredHeight, width - (IMAGE_SIZE + getDp(14) * 2), PARENT_VIEW_HEIGHT / 2)
        // fileType is right-aligned against the gap beside the icon, and fileSize is placed to its
        // left, so in this arrangement the type sits nearer the icon.
        fileType.layout(width - (getDp(14) * 2 + IMAGE_SIZE + fileType.measuredWidth), PARENT_VIEW_HEIGHT / 2, width - (getDp(14) * 2 + IMAGE_SIZE), PARENT_VIEW_HEIGHT + fileSize.measuredHeight - getDp(1))
        val textLef: Int = width - (getDp(14) * 2 + IMAGE_SIZE + fileSize.measuredWidth + fileType.measuredWidth)
        val textTop: Int = PARENT_VIEW_HEIGHT / 2
        val textRight: Int = width - (getDp(14) * 2 + IMAGE_SIZE + fileType.measuredWidth)
        val textBottom: Int = PARENT_VIEW_HEIGHT + fileSize.measuredHeight - getDp(1)
        fileSize.layout(textLef, textTop, textRight, textBottom)
        // Date and time start at the left margin, and the time begins right where the date's
        // measured width ends.
        tvDate.layout((getDp(14)), PARENT_VIEW_HEIGHT / 2, getDp(14) + tvDate.measuredWidth, PARENT_VIEW_HEIGHT + fileSize.measuredHeight - getDp(1))
        fileTime.layout(getDp(14) + tvDate.measuredWidth,PARENT_VIEW_HEIGHT / 2,getDp(14) + fileTime.measuredWidth + tvDate.measuredWidth,PARENT_VIEW_HEIGHT + fileSize.measuredHeight - getDp(1))
        // The divider runs from the left edge to the edge of the text column, leaving the icon
        // area without a divider.
        devider.layout(0, PARENT_VIEW_HEIGHT - getDp(1), width - (getDp(14) * 2 + IMAGE_SIZE), PARENT_VIEW_HEIGHT)
    }

    // Left-to-right arrangement: icon at the left edge, date and time at the right edge.
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        // With getDp(14) = 42 and IMAGE_SIZE = 108, the icon spans 42 to 150, the text column
        // starts at 192, and the name may stretch to width - 42.
        imageView.layout(getDp(14), getDp(14), getDp(14) + IMAGE_SIZE, getDp(14) + IMAGE_SIZE)
        displayName.layout(getDp(14) * 2 + IMAGE_SIZE, PARENT_VIEW_HEIGHT / 2 - displayName.measuredHeight, width - getDp(14), PARENT_VIEW_HEIGHT / 2)
        fileSize.layout(getDp(14) * 2 + IMAGE_SIZE, PARENT_VIEW_HEIGHT / 2, getDp(14) * 2 + IMAGE_SIZE + fileSize.measuredWidth, PARENT_VIEW_HEIGHT + fileSize.measuredHeight - getDp(1))
        fileType.layout(getDp(14) * 2 + IMAGE_SIZE + fileSize.measuredWidth, PARENT_VIEW_HEIGHT / 2, getDp(14) * 2 + IMAGE_SIZE + fileSize.measuredWidth + fileType.measuredWidth, PARENT_VIEW_HEIGHT + fileType.measuredHeight - getDp(1))
        // The time is right-aligned at the right margin and the date sits directly to its left,
        // both using widths from onMeasure.
        fileTime.layout(width - getDp(14) - fileTime.measuredWidth, PARENT_VIEW_HEIGHT / 2 , width - getDp(14) , PARENT_VIEW_HEIGHT + fileType.measuredHeight - getDp(1))
        tvDate.layout(width - getDp(14) - fileTime.measuredWidth - tvDate.measuredWidth, PARENT_VIEW_HEIGHT / 2 , width - getDp(14) - fileTime.measuredWidth, PARENT_VIEW_HEIGHT + fileType.measuredHeight - getDp(1))
        devider.layout(getDp(14) * 2 + IMAGE_SIZE,PARENT_VIEW_HEIGHT - getDp(1), width, PARENT_VIEW_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // isRtl comes from the constructor and is dereferenced with !!, so a null value throws
        // NullPointerException on the first layout pass.
        if (isRtl!!) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentSize = MeasureSpec.getSize(widthMeasureSpec)
        // The width is exactly IMAGE_SIZE. Layout then sets the height to IMAGE_SIZE as well,
        // whatever this measure returns.
        imageView.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.AT_MOST))
        createLayout(parentSize, displayName)
        // The name's width reserves three 14-dp margins plus the icon: with parentSize 1080,
        // getDp(14) = 42 and IMAGE_SIZE = 108, the limit is 1080 - 126 - 108 = 846.
        val nameWidthSpec = MeasureSpec.makeMeasureSpec(parentSize - getDp(14) * 3 - IMAGE_SIZE, MeasureSpec.AT_MOST)
        displayName.measure(nameWidthSpec, MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.AT_MOST))
        // Each createLayout call replaces descriptionLayout, so every measure must directly follow
        // its own createLayout; reordering would size a view from another view's text. The AT_MOST
        // width is the full parent width, and the height is set exactly to the text's wrapped
        // height.
        createLayout(parentSize, fileSize)
        val fileSizeWidthSpec = MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST)
        fileSize.measure(fileSizeWidthSpec, MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))
        createLayout(parentSize, fileType)
        val fileTypeWidthSpec = MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST)
        fileType.measure(fileTypeWidthSpec, MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))
        createLayout(parentSize, fileTime)
        val fileTimeWidthSpec = MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST)
        fileTime.measure(fileTimeWidthSpec, MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))
        createLayout(parentSize, tvDate)
        val tvDateWidthSpec = MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST)
        tvDate.measure(tvDateWidthSpec, MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))
        // The divider is measured one pixel high across the full width, but layout gives it
        // getDp(1) of height and a narrower span.
        devider.measure(MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY))

        // The height ignores heightMeasureSpec and is always PARENT_VIEW_HEIGHT.
        setMeasuredDimension(widthMeasureSpec, PARENT_VIEW_HEIGHT)
    }
}
