/*
 * A bar with optional left and right icon buttons and a centred white title, on a half-transparent
 * black background. Each child is created lazily the first time its getter runs: it is styled,
 * given a click listener that forwards to delegate, and added to the bar. The set…Item and
 * setTitleTextView methods replace a child by removing the old one first. Icon layout params are
 * rebuilt when the bar's own params change, when an image resource is set, or when an icon is
 * swapped in.
 */
package com.zalrebex.project.mediabrowser

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.utils.ProjectUtils

class BottomBar(context: Context) : RelativeLayout(context) {
    private var _leftItem: ImageView? = null
    private var _rightItem: ImageView? = null
    private var _title: CharSequence? = null
    private var _titleTextView: TextView? = null
    /**
     * Null means clicks are silently ignored.
     */
    var delegate: BottomBarDelegate? = null

    val leftImageResource: Int = 0
    val rightImageResource: Int = 0

    /**
     * Values in dp, converted with ProjectUtils.dpToPx each time params are built.
     */
    private val ITEM_WIDTH = 48
    private val ITEM_MARGIN = 17
    private val ITEM_MARGIN_FROM_BORDER = 14


    /**
     * Reading this property creates and attaches the icon, so showLeftItem or setLeftImageResource
     * also adds it to the bar.
     */
    val leftItem: ImageView
        get() {
            if (_leftItem == null) {
                _leftItem = ImageView(context)
                _leftItem!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
                _leftItem!!.background = selectableItemBackground()
                setLeftItemLayoutParams()
                _leftItem!!.setOnClickListener { delegate?.onLeftItemClick() }

                addView(_leftItem)
            }
            return _leftItem!!
        }

    val rightItem: ImageView
        get() {
            if (_rightItem == null) {
                _rightItem = ImageView(context)
                _rightItem!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
                _rightItem!!.background = selectableItemBackground()
                setRightItemLayoutParams()
                _rightItem!!.setOnClickListener { delegate?.onRightItemClick() }

                addView(_rightItem)
            }
            return _rightItem!!
        }

    /**
     * Reads through the backing field, so it returns null without creating the TextView.
     */
    val title: CharSequence?
        get() = _titleTextView?.text

    /**
     * Created centred in the bar, white, at 17sp.
     */
    val titleTextView: TextView
        get() {
            if (_titleTextView == null) {
                _titleTextView = TextView(context)
                _titleTextView!!.gravity = Gravity.CENTER
                _titleTextView!!.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white))
                _titleTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setTitleLayoutParams()
                _titleTextView!!.setOnClickListener { delegate?.onTitleClick() }

                addView(_titleTextView)
            }
            return _titleTextView!!
        }


    init {
        setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_50p))
    }

    /**
     * Builds a 48x48 dp square pinned left and centred vertically, 14 dp from the edge and 17 dp
     * on the inner side; it does nothing while the icon does not exist yet.
     */
    private fun setLeftItemLayoutParams() {
        val layoutParams =
            LayoutParams(ProjectUtils.dpToPx(ITEM_WIDTH), ProjectUtils.dpToPx(ITEM_WIDTH))
        layoutParams.addRule(ALIGN_PARENT_LEFT)
        layoutParams.addRule(CENTER_VERTICAL)
        layoutParams.leftMargin = ProjectUtils.dpToPx(ITEM_MARGIN_FROM_BORDER)
        layoutParams.rightMargin = ProjectUtils.dpToPx(ITEM_MARGIN)
        _leftItem?.layoutParams = layoutParams
    }

    private fun setRightItemLayoutParams() {
        val layoutParams =
            LayoutParams(ProjectUtils.dpToPx(ITEM_WIDTH), ProjectUtils.dpToPx(ITEM_WIDTH))
        layoutParams.addRule(ALIGN_PARENT_RIGHT)
        layoutParams.addRule(CENTER_VERTICAL)
        layoutParams.rightMargin = ProjectUtils.dpToPx(ITEM_MARGIN_FROM_BORDER)
        layoutParams.leftMargin = ProjectUtils.dpToPx(ITEM_MARGIN)
        _rightItem?.layoutParams = layoutParams
    }

    private fun setTitleLayoutParams() {
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(CENTER_IN_PARENT)
        _titleTextView?.layoutParams = layoutParams
    }

    /**
     * Resolves the theme's selectableItemBackground for touch feedback; returns null when the
     * attribute is missing or resolves to no resource id, for example a plain colour.
     */
    private fun selectableItemBackground(): Drawable? {
        val outValue = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true) && outValue.resourceId != 0) {
            ContextCompat.getDrawable(context, outValue.resourceId)
        } else {
            null
        }
    }

    /**
     * Checks the backing field so that hiding never creates the view.
     */
    fun hideLeftItem() {
        if (_leftItem != null) {
            leftItem.visibility = View.GONE
        }
    }

    fun hideRightItem() {
        if (_rightItem != null) {
            rightItem.visibility = View.GONE
        }
    }

    fun hideTitle() {
        if (_titleTextView != null) {
            titleTextView.visibility = View.GONE
        }
    }

    /**
     * Re-applies the icon params whenever the bar's own params change; icons not yet created are
     * skipped.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        setLeftItemLayoutParams()
        setRightItemLayoutParams()
    }

    fun setLeftImageResource(resourceId: Int) {
        this.leftItem.setImageResource(resourceId)
        setLeftItemLayoutParams()
    }

    /**
     * The listener is replaced with delegate forwarding; value is added only when it has no
     * parent, since a view can belong to one parent at a time.
     */
    fun setLeftItem(value: ImageView) {
        if (_leftItem != null) {
            this.removeView(_leftItem)
            _leftItem = null
        }

        _leftItem = value
        setLeftItemLayoutParams()
        _leftItem!!.setOnClickListener { delegate?.onLeftItemClick() }
        if (_leftItem!!.getParent() == null) {
            addView(_leftItem)
        }
    }

    fun setRightImageResource(resourceId: Int) {
        this.rightItem.setImageResource(resourceId)
        setRightItemLayoutParams()
    }

    fun setRightItem(value: ImageView) {
        if (_rightItem != null) {
            this.removeView(_rightItem)
            _rightItem = null
        }

        _rightItem = value
        _rightItem!!.setOnClickListener { delegate?.onRightItemClick() }
        setRightItemLayoutParams()
        if (_rightItem!!.getParent() == null) {
            addView(_rightItem)
        }
    }

    /**
     * Creates the title view on first use.
     */
    fun setTitle(title: CharSequence?) {
        this.titleTextView.text = title
    }

    fun setTitleTextView(value: TextView) {
        if (_titleTextView != null) {
            this.removeView(_titleTextView)
            _titleTextView = null
        }

        _titleTextView = value
        _titleTextView!!.setOnClickListener { delegate?.onTitleClick() }
        setTitleLayoutParams()
        if (_titleTextView!!.getParent() == null) {
            addView(_titleTextView)
        }
    }

    fun showLeftItem() {
        leftItem.visibility = View.VISIBLE
    }

    fun showRightItem() {
        rightItem.visibility = View.VISIBLE
    }

    fun showTitle() {
        titleTextView.visibility = View.VISIBLE
    }


    /**
     * Receives clicks from the left icon, right icon and title.
     */
    interface BottomBarDelegate {
        fun onLeftItemClick()
        fun onRightItemClick()
        fun onTitleClick()
    }
}
