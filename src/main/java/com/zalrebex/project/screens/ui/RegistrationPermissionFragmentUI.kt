/*
 * Builds a permission screen as a FrameLayout that places its own children by hand: a title, an
 * image, a description, a hidden link text and a continue button, created and added in that order
 * from init. onMeasure runs first and sizes each child. It measures the two description texts by
 * wrapping them in a StaticLayout at VIEW_WIDTH and stores their heights in fields. onLayout then
 * reads those heights to stack the children top to bottom, centred horizontally, and records half
 * of the leftover height in heightView. The stored heights are only meaningful after a measure
 * pass.
 */
package com.zalrebex.project.screens.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

class RegistrationPermissionFragmentUI(context: Context) : FrameLayout(context) {
    /**
     * Fixed sizes, each passed through getDp once when the view is built. VIEW_WIDTH is the shared
     * column width of the title, description, link and button.
     */
    val PARENT_TOP_MARGIN: Int = 0.getDp()
    val VIEW_WIDTH: Int = 296.getDp()
    val VIEW_HEIGHT: Int = 50.getDp()
    val TOP_MARGIN: Int = 15.getDp()
    val IMAGE_SIZE = 150.getDp()

    var titleTextView: TextView? = null
    var imageView: ImageView? = null
    var permissionDesc: TextView? = null
    var permissionDesclink: TextView? = null
    var continueBtn: TextView? = null
    /**
     * The StaticLayouts are kept only to read their height. The heights stay 0 until the first
     * onMeasure, and onLayout uses them as vertical offsets.
     */
    var permissionDescStaticLayout: StaticLayout? = null
    var permissionDescHeight = 0
    var permissionDescLinkStaticLayout: StaticLayout? = null
    var permissionDescHeightLink = 0

    /**
     * Written only by onLayout. For example, with a 600dp tall view, a 40dp description and a 20dp
     * link, the content is 0+50+150+30+40+20+44+20 = 354dp, so this becomes (600-354)/2 = 123dp.
     */
    var heightView = 0

    init {
        createTitleTextView()
        createImageView()
        createPermissionDesc()
        createPermissionDescLink()
        createContinueBtn()
    }

    /**
     * Lays out the TextView's current text with the view's own paint at the given width, so the
     * layout height includes line wrapping. Returns null only when the view itself is null. Below
     * API 23 the older constructor is used with normal alignment, a line spacing multiplier of 1
     * and no extra spacing.
     */
    private fun createLayout(width: Int, staticLayoutPermissionDesc: TextView?): StaticLayout? {
        staticLayoutPermissionDesc ?: return null

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(staticLayoutPermissionDesc.text, 0, staticLayoutPermissionDesc.text.length, staticLayoutPermissionDesc.paint, width).build()
        } else {
            StaticLayout(staticLayoutPermissionDesc.text, 0, staticLayoutPermissionDesc.text.length, staticLayoutPermissionDesc.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
    }

    fun createContinueBtn() {
        continueBtn = TextView(context).also {
            it.id = R.id.continue_btn
            it.text = context.resources.getString(R.string.continue_txt)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            it.textSize = 14f
            it.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
            it.gravity = Gravity.CENTER
            this.addView(it)
        }
    }

    fun createImageView() {
        imageView = ImageView(context).also {
            it.id = R.id.permission_image
            this.addView(it)
        }
    }

    fun createPermissionDesc() {
        permissionDesc = TextView(context).also {
            it.id = R.id.permission_desc
            it.text = context.resources.getString(R.string.permission_contact)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            it.textSize = 14f
            it.gravity = Gravity.CENTER
            this.addView(it)
        }
    }

    fun createPermissionDescLink() {
        permissionDesclink = TextView(context).also {
            // Html.fromHtml turns the string's markup into spans, and LinkMovementMethod makes any
            // link spans respond to taps.
            it.text = Html.fromHtml(context.resources.getString(R.string.contact_lern_more))
            it.movementMethod = LinkMovementMethod.getInstance()
            it.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            it.textSize = 14f
            it.gravity = Gravity.CENTER
            // Starts hidden, and nothing in this class makes it visible.
            it.visibility = View.GONE
            this.addView(it)
        }
    }

    fun createTitleTextView() {
        titleTextView = TextView(context).also {
            it.id = R.id.header_tv
            it.text = context.resources.getString(R.string.permission_contact_title)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            it.textSize = 28f
            it.gravity = Gravity.CENTER
            // Applied after the explicit color and size, so any text color or size that the style
            // defines replaces them.
            TextViewCompat.setTextAppearance(it, R.style.registrationTitleStyle)
            this.addView(it)
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        heightView = 0
        // Centres the column. For example, a 360dp wide view gives (360-296)/2 = 32dp, and the
        // image below gets (360-150)/2 = 105dp.
        var x = (width - VIEW_WIDTH) / 2
        // The title spans from 0 to VIEW_HEIGHT+30dp, which is 80dp, and the image starts at that
        // same edge.
        titleTextView?.layout(x, PARENT_TOP_MARGIN, x + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT + 30.getDp())
        x = (width - IMAGE_SIZE) / 2
        imageView?.layout(x, PARENT_TOP_MARGIN + VIEW_HEIGHT + 30.getDp(), x + IMAGE_SIZE, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp())
        x = (width - VIEW_WIDTH) / 2
        permissionDesc?.layout(
            x,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp(),
            x + VIEW_WIDTH,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight
        )
        permissionDesclink?.layout(
            x,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight,
            x + VIEW_WIDTH,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + permissionDescHeightLink
        )
        // The button starts 20dp (two 10dp gaps) below the bottom of the link and is 44dp tall,
        // matching the 44dp used in onMeasure.
        continueBtn?.layout(
            x,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + permissionDescHeightLink + 10.getDp() + 10.getDp(),
            x + VIEW_WIDTH,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + permissionDescHeightLink + 10.getDp() + 10.getDp() + 44.getDp()
        )
        // Half of the vertical space left below the content
        heightView =
            (height - (PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + 20.getDp() + 44.getDp() + permissionDescHeightLink)) / 2
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Every child is measured EXACTLY, so its content cannot change its size, and each size
        // matches the box that onLayout assigns. The one exception is the title, which gets 30dp
        // more height in onLayout.
        titleTextView?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))
        imageView?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        permissionDescStaticLayout = createLayout(VIEW_WIDTH, permissionDesc)
        // The fallback of 2*50+5 = 105dp applies only when the view is null, because createLayout
        // returns null in that case alone.
        permissionDescHeight = permissionDescStaticLayout?.height ?: (VIEW_HEIGHT * 2 + 5.getDp())
        permissionDesc?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(permissionDescHeight, MeasureSpec.EXACTLY))

        permissionDescLinkStaticLayout = createLayout(VIEW_WIDTH, permissionDesclink)
        // The fallback of 20+5 = 25dp, like the one above, is used only when the link view is
        // null.
        permissionDescHeightLink = permissionDescLinkStaticLayout?.height ?: (20.getDp() + 5.getDp())
        permissionDesclink?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(permissionDescHeightLink, MeasureSpec.EXACTLY))
        continueBtn?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(44.getDp(), MeasureSpec.EXACTLY))
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
