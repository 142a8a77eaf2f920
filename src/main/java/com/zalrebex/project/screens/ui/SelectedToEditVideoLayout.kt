/*
 * Builds in code a full-screen editing view for one selected video. A RelativeLayout container
 * holds the video, a centred play button, a hidden cancel button, a hidden circular progress bar
 * and a hidden vertical "file not found" block. A caption field is pinned to the bottom. init must
 * create the container first, because the later create steps add children to it. The caption field
 * is added last, so it is drawn above the container. Once model is set, onLayout places the
 * group-member tag chooser stored for that model's galleryObject. It starts at the caption field's
 * top and takes its height from getGroupMemberTagChooseViewFrame.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseView
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.widget.PasteEditText

class SelectedToEditVideoLayout(context: Context) : RelativeLayout(context) {
    /**
     * Stays null until a caller assigns it. While null, onLayout does only the normal layout and
     * never touches the tag chooser.
     */
    var model: ImageVideoTransferModel? = null
    /**
     * Every lateinit view below is assigned inside init through the create calls, so all are ready
     * once the constructor returns.
     */
    lateinit var filExistContainer: RelativeLayout
    lateinit var fileNotFoundContainer: LinearLayout
    lateinit var mediaCancelButton: ImageView
    lateinit var mediaProgressBar: CircularProgressBar
    lateinit var defaultImageView: ImageView
    lateinit var tvFileNotFound: TextView
    lateinit var tvFileNotFoundDesc: TextView
    lateinit var descriptionEditTextVideo: PasteEditText
    lateinit var videoView: VideoView
    lateinit var playButtonVideoView: Button

    init {
        this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // With FOCUS_BEFORE_DESCENDANTS and focusable-in-touch-mode, this layout can take focus
        // itself before its children, so the caption field need not be the first to get it.
        this.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        this.isFocusableInTouchMode = true
        setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.conversation_empty_screen_tv_color
            )
        )
        // The order is required. createFileNotFoundContainer adds its block into
        // filExistContainer, so the container must already exist. The caption field is added last
        // so it is drawn on top.
        createFilExistContainer()
        createFileNotFoundContainer()
        createDescriptionEditText()
    }

    private fun createVideoView() {
        this.videoView = VideoView(context)
        this.videoView.id = R.id.video_view_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // -1 is the value of RelativeLayout.TRUE, so this call just switches centring on. Every
        // other CENTER_IN_PARENT rule in this class works the same way.
        layoutParams.addRule(CENTER_IN_PARENT, -1)
        videoView.layoutParams = layoutParams
        filExistContainer.addView(videoView)
    }

    private fun createPlayButtonVideoView() {
        this.playButtonVideoView = Button(context)
        this.playButtonVideoView.id = R.id.play_button_video_view
        // The button is a 60dp square, centred. The cancel button and the progress bar use the
        // same size and rule, so the three share one spot.
        val layoutParams = LayoutParams(getDp(60), getDp(60))
        layoutParams.addRule(CENTER_IN_PARENT, -1)
        playButtonVideoView.layoutParams = layoutParams
        playButtonVideoView.background = ContextCompat.getDrawable(
            context,
            R.drawable.play_button
        )
        filExistContainer.addView(playButtonVideoView)
    }

    private fun createDefaultImageView() {
        defaultImageView = ImageView(context)
        defaultImageView.id = R.id.default_image_view
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER
        defaultImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        defaultImageView.layoutParams = layoutParams
        // From Lollipop onward the drawable is loaded through ContextCompat. Older versions use
        // Resources.getDrawable from MainApplication.mainContext. If either throws, the catch
        // falls back to setImageResource with the same drawable.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) defaultImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    this.context,
                    R.drawable.file_not_found
                )
            ) else defaultImageView.setImageDrawable(
                MainApplication.mainContext.resources.getDrawable(R.drawable.file_not_found)
            )
        } catch (e: Exception) {
            defaultImageView.setImageResource(R.drawable.file_not_found)
        }
        fileNotFoundContainer.addView(defaultImageView)
    }

    private fun createTvFileNotFound() {
        tvFileNotFound = TextView(context)
        tvFileNotFound.id = R.id.tv_file_not_found
        val layoutParams =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tvFileNotFound.gravity = Gravity.CENTER
        tvFileNotFound.layoutParams = layoutParams
        // Only the top padding changes, to 27dp, which puts space between the image and this
        // title. The other three sides keep their current padding.
        tvFileNotFound.setPadding(
            tvFileNotFound.paddingLeft,
            getDp(27),
            tvFileNotFound.paddingRight,
            tvFileNotFound.paddingBottom
        )
        tvFileNotFound.text = context.resources.getText(R.string.file_not_found)
        tvFileNotFound.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        tvFileNotFound.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        fileNotFoundContainer.addView(tvFileNotFound)
    }

    private fun createTvFileNotFoundDesc() {
        tvFileNotFoundDesc = TextView(context)
        tvFileNotFoundDesc.id = R.id.tv_file_not_found_desc
        val layoutParams = LayoutParams(getDp(180), LayoutParams.WRAP_CONTENT)
        tvFileNotFoundDesc.gravity = Gravity.CENTER
        tvFileNotFoundDesc.layoutParams = layoutParams
        // The fixed 180dp width and at least two lines keep the block's height steady whatever the
        // length of the description text.
        tvFileNotFoundDesc.minLines = 2
        tvFileNotFoundDesc.setPadding(
            tvFileNotFoundDesc.paddingLeft,
            getDp(20),
            tvFileNotFoundDesc.paddingRight,
            tvFileNotFoundDesc.paddingBottom
        )
        tvFileNotFoundDesc.text = context.resources.getText(R.string.file_not_found_desc)
        tvFileNotFoundDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvFileNotFoundDesc.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.color_white_trans_60
            )
        )
        fileNotFoundContainer.addView(tvFileNotFoundDesc)
    }

    private fun createDescriptionEditText() {
        descriptionEditTextVideo = PasteEditText(context)
        descriptionEditTextVideo.id = R.id.description_edit_text_video
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The negative margin pushes the field 17dp past the parent's bottom edge.
        layoutParams.bottomMargin = getDp(-17)
        layoutParams.addRule(ALIGN_PARENT_BOTTOM)
        descriptionEditTextVideo.layoutParams = layoutParams
        // setTextCursorDrawable(int) exists only from API 29 (Q), so older devices keep the
        // default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            descriptionEditTextVideo.setTextCursorDrawable(R.drawable.cursor_drawable)
        }
        descriptionEditTextVideo.hint = context.resources.getText(R.string.file_picker_desc)
        descriptionEditTextVideo.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.transparent_action_bar_color
            )
        )
        // The padding leaves 135dp of empty space under the text and 50dp on the right, so typed
        // text stays clear of those areas of the field.
        descriptionEditTextVideo.setPadding(
            getDp(20),
            getDp(5),
            getDp(50),
            getDp(135)
        )
        descriptionEditTextVideo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        // The field allows several lines, capitalises the start of each sentence and turns off
        // keyboard suggestions.
        descriptionEditTextVideo.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        descriptionEditTextVideo.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        descriptionEditTextVideo.setHintTextColor(
            ContextCompat.getColor(
                context,
                R.color.color_white_trans_60
            )
        )
        addView(descriptionEditTextVideo)
    }

    private fun createFilExistContainer() {
        filExistContainer = RelativeLayout(context)
        filExistContainer.id = R.id.file_exist_container
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        filExistContainer.layoutParams = layoutParams
        createVideoView()
        createPlayButtonVideoView()
        createMediaCancelButton()
        createMediaProgressBar()
        this.addView(filExistContainer)
    }

    private fun createFileNotFoundContainer() {
        fileNotFoundContainer = LinearLayout(this.context)
        fileNotFoundContainer.id = R.id.file_not_found_container
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(CENTER_IN_PARENT, -1)
        layoutParams.addRule(BELOW, R.id.image_view)
        fileNotFoundContainer.orientation = LinearLayout.VERTICAL
        // The not-found block starts hidden. Nothing in this class makes it visible.
        fileNotFoundContainer.visibility = View.GONE
        fileNotFoundContainer.layoutParams = layoutParams
        // The three add calls run in order, which stacks the block from top to bottom: image,
        // title, then description.
        createDefaultImageView()
        createTvFileNotFound()
        createTvFileNotFoundDesc()
        filExistContainer.addView(fileNotFoundContainer)
    }

    private fun createMediaCancelButton() {
        mediaCancelButton = ImageView(this.context)
        mediaCancelButton.id = R.id.media_cancel_button
        val layoutParams = LayoutParams(getDp(60), getDp(60))
        layoutParams.addRule(CENTER_IN_PARENT, -1)
        mediaCancelButton.layoutParams = layoutParams
        mediaCancelButton.visibility = View.GONE
        mediaCancelButton.background = ContextCompat.getDrawable(
            this.context,
            R.drawable.cancel_media_button
        )
        filExistContainer.addView(mediaCancelButton)
    }

    private fun createMediaProgressBar() {
        mediaProgressBar = CircularProgressBar(this.context)
        mediaProgressBar.id = R.id.media_progress_bar
        mediaProgressBar.setColor(ContextCompat.getColor(this.context, R.color.color_white))
        val layoutParams = LayoutParams(getDp(60), getDp(60))
        layoutParams.addRule(CENTER_IN_PARENT, -1)
        mediaProgressBar.layoutParams = layoutParams
        mediaProgressBar.visibility = View.GONE
        filExistContainer.addView(mediaProgressBar)
    }

    /**
     * Works out the tag chooser's frame for a model. Height is the chooser's row count times the
     * cell height, capped at the smaller of 176dp and this view's height. Example: 10 rows × 60 =
     * 600. With 176dp = 528px and a view height of 1920, the cap is 528, so height and origin.y
     * are both 528. If no chooser is stored for the model, the count is 0 and the frame has zero
     * height.
     */
    fun getGroupMemberTagChooseViewFrame(model: ImageVideoTransferModel): CGRect {
        val rect = CGRect.RectZero
        var count =
            GroupMemberTagChooseViewController.map[model.galleryObject]?.groupMembersTagDataSourceCount()
                ?: 0
        count *= GroupMemberTagChooseView.groupMemberTagChooseViewCellHeight
        // Before the first layout pass, height is 0, so the cap is 0 and the frame height is 0.
        val rootViewHeight = getDp(176).coerceAtMost(height)
        if (count > rootViewHeight) count = rootViewHeight
        rect.size.height = count.toFloat()
        rect.size.width = width.toFloat()
        rect.origin.x = 0f
        // origin.y is set to the same value as the height, not to 0.
        rect.origin.y = count.toFloat()
        return rect
    }

    /**
     * Runs the normal RelativeLayout pass first, so descriptionEditTextVideo.top is current. Only
     * after that does it position the chooser.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val model = this.model ?: return
        // Comparing with false skips both a missing controller and one that is hidden.
        if (GroupMemberTagChooseViewController.map[model.galleryObject]?.isHidden == false) {
            // The chooser spans this view's left and right edges and hangs down from the caption
            // field's top by the frame height.
            GroupMemberTagChooseViewController.map[model.galleryObject]?.layout(
                left,
                descriptionEditTextVideo.top,
                right,
                descriptionEditTextVideo.top + getGroupMemberTagChooseViewFrame(model).height.toInt()
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measuring is left entirely to RelativeLayout. Nothing extra is measured here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
