/*
 * Builds one fixed-height list row in code, holding an avatar, an optional group badge, a name, a
 * cache-size label, a progress spinner and a bottom divider. All children are added in init and
 * then sized and placed by hand. onMeasure gives each child an exact or at-most spec and fixes the
 * row's own height at VIEW_HEIGHT. onLayout then calls isLeft when isRTL is true and isRight
 * otherwise, mirroring the same placement. On every pass the name's horizontal room is recomputed
 * from groupIcon's visibility and from cacheSize's painted text width.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.getPx
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.utils.SimpleTextView

/**
 * The isRTL argument must be non-null, because createUserNameText and onLayout both unwrap the
 * stored value with !!.
 */
class CacheItemView(_context: Context, isRTL: Boolean?) : FrameLayout(_context) {

    var line: View? = null
    var progress: ProgressBar? = null
    var avatar: AvatarImageView? = null
    var cacheSize: SimpleTextView? = null
    var groupIcon: AvatarImageView? = null
    var userName: TextView? = null

    var _context = _context
    /**
     * The false default is overwritten in init with the constructor value before any create method
     * reads it.
     */
    var isRTL: Boolean? = false
    /**
     * These sizes are computed once per instance, and they are ready before init runs because
     * Kotlin initializes properties and init blocks in declaration order.
     */
    val IMAGE_SIZE = getDp(40)
    val ICON_SIZE = getDp(15)
    val MARGIN = getDp(16)
    val VIEW_HEIGHT = getDp(50)
    val LINE_HEIGHT = getPx(1)

    init {
        this.isRTL = isRTL

        background = ContextCompat.getDrawable(this._context,R.drawable.list_item_or_button_click_riple_hover)

        // The creation order is also the child order, so children added later draw over earlier
        // ones where they overlap.
        createAvater()
        createGroupIcon()
        createUserNameText()
        createCacheSize()
        createProgressBar()
        createLine()
    }

    fun createAvater() {
        avatar = AvatarImageView(_context)
        avatar?.id = R.id.cache_avatar
        addView(avatar)
    }

    fun createCacheSize() {
        cacheSize = SimpleTextView(_context)
        cacheSize?.id = R.id.cache_size
        // The label starts out with the clear_cache string and stays hidden until
        // CacheViewHolder.bind gives it a size text and makes it visible.
        cacheSize?.text = _context.getResources().getString(R.string.clear_cache)
        cacheSize?.textColor = ContextCompat.getColor(_context, R.color.app_main_blue_color)
        cacheSize?.visibility = View.GONE
        cacheSize?.isElipSizeEnd = false
        // The text size is 16 scaled by FONT_SCALE_SIZE (default 1) and then truncated to Int, so
        // a scale of 1.15 gives 18.4 and then 18.
        cacheSize?.textSize = (16 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1F)).toInt()
        cacheSize?.typeface = Typeface.SANS_SERIF
        addView(cacheSize)
    }

    fun createGroupIcon() {
        groupIcon = AvatarImageView(_context)
        groupIcon?.id = R.id.cache_group_icon
        // The badge is hidden by default, and fillCacheItem shows it only for group conversations
        // that match no contact.
        groupIcon?.visibility = View.GONE
        groupIcon?.setImageResource(R.drawable.group_icon)
        addView(groupIcon)
    }

    fun createLine() {
        line = View(_context)
        line?.setBackgroundColor(ContextCompat.getColor(_context, R.color.divider_color))
        addView(line)
    }

    fun createProgressBar() {
        progress = ProgressBar(_context)
        progress?.id = R.id.cache_progress_adapter
        addView(progress)
    }

    fun createUserNameText() {
        userName = TextView(_context)
        userName?.id = R.id.cache_name
        userName?.gravity = Gravity.CENTER_VERTICAL
        userName?.setTextColor(ContextCompat.getColor(_context,R.color.primary_text_color_in_settings_page))
        // Unlike cacheSize, this keeps the scaled size as a Float, which TextView.setTextSize
        // reads as sp.
        userName?.setTextSize(16 * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1f))
        userName?.typeface = Typeface.SANS_SERIF
        userName?.setSingleLine(true)
        userName?.includeFontPadding = false
        userName?.ellipsize = TextUtils.TruncateAt.END
        userName?.maxWidth = getDp(400)
        // In each branch the second gravity assignment replaces the first, so the name ends up
        // RIGHT for RTL and LEFT otherwise, and the earlier CENTER_VERTICAL no longer applies.
        if (isRTL!!) {
            userName?.gravity = Gravity.END
            userName?.gravity = Gravity.RIGHT
        } else {
            userName?.gravity = Gravity.START
            userName?.gravity = Gravity.LEFT
        }

        addView(userName)
    }

    // RTL layout: avatar on the right, cache size on the left
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children are placed relative to this view, so only the width matters; vertical positions
        // come from the fixed VIEW_HEIGHT and not from top or bottom.
        val width = (right - left)
        // This centres the avatar vertically; for example, with VIEW_HEIGHT 50 px and IMAGE_SIZE
        // 40 px, imgTop is 5.
        var imgTop = (VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatar?.layout(width - MARGIN - IMAGE_SIZE, imgTop, width - MARGIN, imgTop + IMAGE_SIZE)
        var iconTop = (VIEW_HEIGHT - ICON_SIZE) / 2
        // The badge sits one MARGIN to the left of the avatar.
        groupIcon?.layout(width - MARGIN * 2 - IMAGE_SIZE - ICON_SIZE, iconTop, width - MARGIN * 2 - IMAGE_SIZE, iconTop + ICON_SIZE)
        // The name and the size label share this top, so both sit in one row centred on the
        // label's painted height.
        var nameTop =  (VIEW_HEIGHT - (cacheSize?.textHeightPaint?:0)) / 2
        if (groupIcon?.visibility==GONE) {
            // The name spans from just past the size label plus two margins to two margins plus
            // the avatar short of the right edge.
            userName?.layout(MARGIN*2+cacheSize!!.textWidthPaint, nameTop - getDp(2), width - (MARGIN * 2 + IMAGE_SIZE), nameTop + cacheSize!!.textHeightPaint + getDp(6))
        } else {
            // When the badge is shown, the name's right edge is pulled in by a further ICON_SIZE.
            userName?.layout(MARGIN*2+cacheSize!!.textWidthPaint, nameTop - getDp(2), width - (MARGIN * 2 + IMAGE_SIZE) - ICON_SIZE, nameTop + cacheSize!!.textHeightPaint + getDp(6))
        }
        cacheSize?.layout(MARGIN, nameTop, MARGIN+cacheSize!!.textWidthPaint, nameTop+cacheSize!!.textHeightPaint + getDp(2))
        // The spinner fills a VIEW_HEIGHT square where the size label sits, and bind shows only
        // one of the two.
        progress?.layout(MARGIN, 0, MARGIN + VIEW_HEIGHT, VIEW_HEIGHT)
        // The divider runs the full width along the bottom edge of the row.
        line?.layout(0, VIEW_HEIGHT - getPx(2), width, VIEW_HEIGHT + LINE_HEIGHT)
    }

    // LTR layout: avatar on the left, cache size on the right
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = (right - left)

        var imgTop = (VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatar?.layout(MARGIN, imgTop, MARGIN + IMAGE_SIZE, imgTop + IMAGE_SIZE)

        var iconTop = (VIEW_HEIGHT - ICON_SIZE) / 2
        // The badge sits just right of the avatar, one MARGIN past it.
        groupIcon?.layout(MARGIN * 2 + IMAGE_SIZE, iconTop, MARGIN * 2 + IMAGE_SIZE + ICON_SIZE, iconTop + ICON_SIZE)

        var nameTop =  (VIEW_HEIGHT - cacheSize!!.textHeightPaint) / 2
        if (groupIcon?.visibility==GONE) {
            userName?.layout(MARGIN*2 + IMAGE_SIZE, nameTop - getDp(2), width - MARGIN * 2 + IMAGE_SIZE - cacheSize!!.textWidthPaint - getDp(30), nameTop + cacheSize!!.textHeightPaint + getDp(6))
        } else {
            // With the badge visible, the name starts after the badge plus getDp(5).
            userName?.layout(MARGIN*2+IMAGE_SIZE+ICON_SIZE+getDp(5), nameTop - getDp(2), width - MARGIN * 2 + IMAGE_SIZE - ICON_SIZE - getDp(10) - cacheSize!!.textWidthPaint, nameTop + cacheSize!!.textHeightPaint + getDp(6))
        }

        // The size label is right-aligned, ending MARGIN from the right edge and starting its
        // painted width before that.
        cacheSize?.layout(width-getDp(16) - cacheSize!!.textWidthPaint, nameTop, width-MARGIN, nameTop+cacheSize!!.textHeightPaint + getDp(2))
        progress?.layout(width - MARGIN - VIEW_HEIGHT, 0, width - MARGIN, VIEW_HEIGHT)
        line?.layout(0, VIEW_HEIGHT - getPx(2), width, VIEW_HEIGHT + LINE_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRTL!!) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The avatar, badge and spinner get exact square specs, while cacheSize is capped at its
        // painted text size.
        avatar?.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY))
        groupIcon?.measure(View.MeasureSpec.makeMeasureSpec(ICON_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(ICON_SIZE, View.MeasureSpec.EXACTLY))
        cacheSize?.measure(View.MeasureSpec.makeMeasureSpec(cacheSize!!.textWidthPaint, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(cacheSize!!.textHeightPaint, View.MeasureSpec.AT_MOST))
        if (groupIcon?.visibility==GONE) {
            // The name's width cap is the row width minus four margins, the avatar and the size
            // text; for example, 1080 − (64 + 40) − 100 = 876 when MARGIN is 16, IMAGE_SIZE is 40
            // and the text is 100 wide.
            userName?.measure(View.MeasureSpec.makeMeasureSpec(width - (MARGIN * 4 + IMAGE_SIZE) - (cacheSize?.textWidthPaint?:0), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(cacheSize!!.textHeightPaint, View.MeasureSpec.AT_MOST))
        } else {
            // With the badge shown, ICON_SIZE is also taken off the cap.
            userName?.measure(View.MeasureSpec.makeMeasureSpec(width - (MARGIN * 4 + IMAGE_SIZE) - (cacheSize?.textWidthPaint?:0) - ICON_SIZE, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(cacheSize!!.textHeightPaint, View.MeasureSpec.AT_MOST))
        }
        progress?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        line?.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(LINE_HEIGHT, View.MeasureSpec.EXACTLY))
        // The row's height is always VIEW_HEIGHT, whatever heightMeasureSpec asks for, and its
        // width is the spec's size.
        setMeasuredDimension(width, VIEW_HEIGHT)
    }
}
