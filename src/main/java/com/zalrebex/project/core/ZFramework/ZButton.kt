/*
 * Extends ZImageView with an image and a title color for the normal and selected states, and shows
 * whichever matches isSelected. setImage and setTitleColor store the value and then refresh the
 * view. setSelected refreshes only the image. The title ZLabel is created on first access to
 * titleLabel, added as a subview with black text and clipped to its bounds. Other control states
 * are ignored by the setters, and the getters return null for them.
 */
package com.zalrebex.project.core.ZFramework

import android.content.Context
import com.zalrebex.project.core.color.managers.Color
import com.zalrebex.project.core.gifs.CGRect

open class ZButton : ZImageView {

    private var normalImage: UIImage? = null
    private var selectedImage: UIImage? = null
    private var titleNormalColor: UIColor? = null
    private var titleSelectedColor: UIColor? = null
    private var _titleLabel: ZLabel? = null
    private var _isSelected = false

    constructor(context: Context) : super(context)
    constructor(frame: CGRect, context: Context) : super(frame, context)

    private fun createTitleLabel() {
        val label = ZLabel(context)
        _titleLabel = label
        this._titleLabel!!.textColor = Color.instance.black
        this._titleLabel!!.setClipsToBounds(true)
        addSubview(_titleLabel!!)
    }

    /**
     * This replaces any earlier click listener, so only the last action runs.
     */
    fun addTarget(action: () -> Unit) {
        this.setOnClickListener {
            action()
        }
    }

    fun image(state: UIControlState): UIImage? {
        when(state) {
            UIControlState.normal -> return normalImage
            UIControlState.selected -> return selectedImage
            else -> return null
        }
    }

    /**
     * A state other than normal or selected stores nothing, but the view is still refreshed.
     */
    open fun setImage(image: UIImage, state: UIControlState) {
        when(state) {
            UIControlState.normal -> normalImage = image
            UIControlState.selected -> selectedImage = image
            else -> {}
        }
        setImageToView()
        setImageBounds()
        setNeedsDisplay()
    }

    override fun setSelected(selected: Boolean) {
        // Only the image follows the new state here. The title color changes on the next
        // setTitleColor call.
        super.setSelected(selected)
        setImageToView()
    }

    fun titleColor(state: UIControlState): UIColor? {
        when(state) {
            UIControlState.normal -> return titleNormalColor
            UIControlState.selected -> return titleSelectedColor
            else -> return null
        }
    }

    fun setTitleColor(color: UIColor, state: UIControlState) {
        when (state) {
            UIControlState.normal -> {
                titleNormalColor = color
            }
            UIControlState.selected -> {
                titleSelectedColor = color
            }
            else -> {}
        }
        setTitleColorToView()
        this.setNeedsDisplay()
    }

    /**
     * If no image is stored for the current state, the picture already shown stays.
     */
    private fun setImageToView() {
        if (isSelected) {
            selectedImage?.let {
                setImage(it.resourceId)
            }
        } else {
            normalImage?.let {
                setImage(it.resourceId)
            }
        }
    }

    /**
     * The first read creates and attaches the label, so setTitle and setTitleColor both create it.
     */
    private val titleLabel: ZLabel
        get() {
            if (_titleLabel == null) {
                createTitleLabel()
            }
            return this._titleLabel!!
        }

    fun setTitle(title: String) {
        titleLabel.text = title
    }

    private fun setTitleColorToView() {
        if (isSelected) {
            titleSelectedColor?.let{
                this.titleLabel.textColor = it
            }
        } else {
            titleNormalColor?.let{
                this.titleLabel.textColor = it
            }
        }
    }

    /**
     * _titleLabel must already exist, through setTitle or setTitleColor, or the !! throws. The
     * label is first given the button's full size to fit within, then centered. For example, a
     * 100x40 button with a label that fits to 60x20 places it at (20, 10).
     */
    fun setTitleFrame() {
        val rect = CGRect()
        rect.size.width = this.frame.size.width
        rect.size.height = this.frame.size.height
        this._titleLabel!!.frame = rect
        this._titleLabel!!.sizeToFit()
        val x = this.frame.width / 2 - titleLabel.frame.size.width / 2
        val y = this.frame.height / 2 - titleLabel.frame.size.height / 2
        val finalRect = CGRect(x, y, titleLabel.frame.size.width, titleLabel.frame.size.height)
        titleLabel.frame = finalRect
    }
}
