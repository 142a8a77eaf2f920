/*
 * Builds, entirely in code, a full-screen editing screen with an image preview, a hidden "file not
 * found" panel and a caption field pinned to the bottom. The init block creates the drawing area
 * (the crop image view, then the not-found panel under it) before the caption field, so the
 * caption is added last and sits on top. On each layout pass, when a model is set and its gallery
 * object has a visible tag chooser in GroupMemberTagChooseViewController.map, onLayout positions
 * that chooser from the caption field's top. getGroupMemberTagChooseViewFrame supplies the chooser
 * height from its row count.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseView
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.sms.gallery.imageedit.CropImageView
import com.zalrebex.project.screens.widget.PasteEditText

class SelectedToEditImageLayout(context: Context) : RelativeLayout(context) {
    lateinit var drawingLayout: RelativeLayout
    lateinit var fileNotFoundContainer: LinearLayout
    lateinit var defaultImageView: ImageView
    lateinit var tvFileNotFound: TextView
    lateinit var tvFileNotFoundDesc: TextView
    lateinit var imageView: CropImageView
    lateinit var descriptionEditText: PasteEditText
    /**
     * While null, onLayout returns early and never positions a tag chooser; it also keys the
     * chooser lookup through its galleryObject.
     */
    var model: ImageVideoTransferModel? = null

    init {
        this.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        this.descendantFocusability = FOCUS_BEFORE_DESCENDANTS
        isFocusableInTouchMode = true
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color))

        // Order matters: the drawing layout is added first and the caption field second, so the
        // caption is drawn over the bottom of the image area.
        createDrawingLayout()
        createDescriptionEditText()
    }

    private fun createDefaultImageView() {
        defaultImageView = ImageView(context)
        defaultImageView.id = R.id.default_image_view
        val layoutParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }
        defaultImageView.scaleType = ScaleType.FIT_CENTER
        defaultImageView.layoutParams = layoutParams
        // If drawable lookup throws, setImageResource loads the same resource as a fallback.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                defaultImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.file_not_found))
            } else {
                defaultImageView.setImageDrawable(MainApplication.mainContext.getResources().getDrawable(R.drawable.file_not_found))
            }
        } catch (e: Exception) {
            defaultImageView.setImageResource(R.drawable.file_not_found)
        }
        // fileNotFoundContainer is lateinit, so this must run only after
        // createFileNotFoundContainer has assigned it, or an UninitializedPropertyAccessException
        // is thrown.
        fileNotFoundContainer.addView(defaultImageView)
    }

    private fun createDescriptionEditText() {
        descriptionEditText = PasteEditText(context)
        descriptionEditText.id = R.id.description_edit_text
        // The 190dp field is aligned to the parent bottom and its negative bottom margin pushes it
        // 14dp past that edge.
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(190)).apply {
            bottomMargin = getDp(-14)
            addRule(ALIGN_PARENT_BOTTOM)
        }
        descriptionEditText.layoutParams = layoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            descriptionEditText.setTextCursorDrawable(R.drawable.cursor_drawable)
        }
        descriptionEditText.hint = context.resources.getText(R.string.file_picker_desc)
        descriptionEditText.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_action_bar_color))
        // With 5dp top and 135dp bottom padding, only about 50dp of the 190dp height holds text,
        // leaving the lower part empty.
        descriptionEditText.setPadding(getDp(20), getDp(5), getDp(50), getDp(135))
        descriptionEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17F)
        // Text is multi-line with sentence capitalisation and no suggestions.
        descriptionEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        descriptionEditText.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        descriptionEditText.setHintTextColor(ContextCompat.getColor(context, R.color.color_white_trans_60))
        this.addView(descriptionEditText)
    }

    private fun createDrawingLayout() {
        drawingLayout = RelativeLayout(context)
        drawingLayout.id = R.id.drawing_layout
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            // The 48dp bottom margin keeps the image area above the bottom strip.
            bottomMargin = getDp(48)
        }
        drawingLayout.gravity = Gravity.CENTER
        drawingLayout.layoutParams = layoutParams
        // The image view is created before the not-found container because the container's BELOW
        // rule refers to R.id.image_view.
        createImageView()
        createFileNotFoundContainer()
        this.addView(drawingLayout)
    }

    private fun createFileNotFoundContainer() {
        fileNotFoundContainer = LinearLayout(context)
        fileNotFoundContainer.id = R.id.file_not_found_container
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // Centred in the drawing layout and placed below the image view; it starts GONE, so it
            // takes no space until shown.
            addRule(CENTER_IN_PARENT)
            addRule(BELOW, R.id.image_view)
        }
        fileNotFoundContainer.orientation = LinearLayout.VERTICAL
        fileNotFoundContainer.visibility = View.GONE
        fileNotFoundContainer.layoutParams = layoutParams
        // The icon, title and description are added in this order, which is their top-to-bottom
        // order in the vertical container.
        createDefaultImageView()
        createTvFileNotFound()
        createTvFileNotFoundDesc()
        drawingLayout.addView(fileNotFoundContainer)
    }

    private fun createImageView() {
        imageView = CropImageView(context)
        imageView.id = R.id.image_view
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        imageView.scaleType = ScaleType.FIT_CENTER
        // -1 is the value of RelativeLayout.TRUE, so this is the same as
        // addRule(CENTER_IN_PARENT).
        layoutParams.addRule(CENTER_IN_PARENT, -1)
        // With adjustViewBounds and wrap_content, the view's bounds follow the image's aspect
        // ratio within FIT_CENTER.
        imageView.adjustViewBounds = true
        imageView.layoutParams = layoutParams
        drawingLayout.addView(imageView)
    }

    private fun createTvFileNotFound() {
        tvFileNotFound = TextView(context)
        tvFileNotFound.id = R.id.tv_file_not_found
        val layoutParam = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        tvFileNotFound.gravity = Gravity.CENTER
        tvFileNotFound.layoutParams = layoutParam
        tvFileNotFound.setPadding(tvFileNotFound.paddingLeft, getDp(27), tvFileNotFound.paddingRight,
            tvFileNotFound.paddingBottom)
        tvFileNotFound.text = context.resources.getText(R.string.file_not_found)
        tvFileNotFound.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F)
        tvFileNotFound.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        fileNotFoundContainer.addView(tvFileNotFound)
    }

    private fun createTvFileNotFoundDesc() {
        tvFileNotFoundDesc = TextView(context)
        tvFileNotFoundDesc.id = R.id.tv_file_not_found_desc
        val layoutParam = LayoutParams(
            getDp(180),
            LayoutParams.WRAP_CONTENT
        )
        tvFileNotFoundDesc.gravity = Gravity.CENTER
        tvFileNotFoundDesc.layoutParams = layoutParam
        // Two minimum lines with the fixed 180dp width keep the description block the same height
        // even when the text is short.
        tvFileNotFoundDesc.minLines = 2
        tvFileNotFoundDesc.setPadding(tvFileNotFoundDesc.paddingLeft, getDp(20), tvFileNotFoundDesc.paddingRight,
            tvFileNotFoundDesc.paddingBottom)
        tvFileNotFoundDesc.text = context.resources.getText(R.string.file_not_found_desc)
        tvFileNotFoundDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        tvFileNotFoundDesc.setTextColor(ContextCompat.getColor(context, R.color.color_white_trans_60))
        fileNotFoundContainer.addView(tvFileNotFoundDesc)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Without a model there is no gallery object to look up, so nothing beyond the normal
        // layout happens.
        model ?: return
        GroupMemberTagChooseViewController.map[model?.galleryObject]?.let {
            // A hidden chooser is left where it is; only a visible one is repositioned.
            if (!it.isHidden) {
                GroupMemberTagChooseViewController.map[model?.galleryObject]?.let {
                    val vFrame = getGroupMemberTagChooseViewFrame(model!!)
                    // The chooser's top is the caption field's top and its bottom is that top plus
                    // the computed height, so it covers the upper part of the caption area.
                    it.layout(this.left, descriptionEditText.top, this.right,  descriptionEditText.top + vFrame.height.toInt())
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Computes the tag chooser frame: height is the chooser's row count times the cell height,
     * capped at the smaller of 176dp and this view's current height. Example: 10 rows of 50 give
     * 500; at a 176dp cap of 352 and a view height of 1000 the result is 352, while 4 rows give
     * 200. No controller or zero rows gives height 0.
     */
    fun getGroupMemberTagChooseViewFrame(model: ImageVideoTransferModel): CGRect {
        val returnValue = CGRect.RectZero

        val mGroupMemberTagChooseViewController = GroupMemberTagChooseViewController.map[model.galleryObject]
        val groupMemberTagDataSourceCount = mGroupMemberTagChooseViewController?.groupMembersTagDataSourceCount() ?: 0
        val listAllHeight = (GroupMemberTagChooseView.groupMemberTagChooseViewCellHeight) * groupMemberTagDataSourceCount
        val maxListHeight = getDp(176)

        val listHeight = Math.min(maxListHeight, height)
        returnValue.size.height = if (listAllHeight > listHeight ) listHeight.toFloat() else listAllHeight.toFloat()
        returnValue.size.width = width.toFloat()
        returnValue.origin.x = 0F
        // origin.y is set to the frame's own height, not to a position inside this view; width is
        // this view's measured width.
        returnValue.origin.y = returnValue.size.height
        return returnValue
    }

}
