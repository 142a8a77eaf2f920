/*
 * Builds a full-screen settings view in code: a row with a switch bound to the
 * "AUSTOSAVE_SETTINGS" boolean, a title text, a five-step size seek bar and a description text.
 * Each child after the first is anchored with a RelativeLayout BELOW rule to the id of the one
 * above it (autosave_container, then title_id, then seek_bar), so renaming an id breaks the stack.
 * The switch writes straight to the configuration service on every toggle. The seek bar starts at
 * the progress passed in and only reports changes to the delegate, which decides when to store
 * them.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.getDp

/**
 * The view takes extra constructor arguments and has no standard (Context, AttributeSet)
 * constructor, so it can only be built in code and not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class AutoLoadFragmentView(context: Context?, private val seekBarProgress: Int, private val delegate: AutoLoadFragmentViewDelegate) : RelativeLayout(context) {

    /**
     * Container row for the label and switch; its id autosave_container is what the title text is
     * placed below.
     */
    private var autusaveToGallery: RelativeLayout? = null
    private var autusaveToGallerySwitch: SwitchCompat? = null
    private var seekBar: CustomSeekBar? = null
    private var tvFileSize: TextView? = null
    private var tvDescription: TextView? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundResource(R.color.background_color)
        createAutoSaveToGallery()
        createTvFileSize()
        createSeekBar()
        createTvDescription()

    }

    @SuppressLint("ResourceAsColor")
    private fun createAutoSaveToGallery() {
        autusaveToGallery = RelativeLayout(context)
        autusaveToGallery?.id = R.id.autosave_container
        val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        autusaveToGallery?.layoutParams = params
        autusaveToGallery?.setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
        autusaveToGallery?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val text = TextView(context)
        text.text = resources.getString(R.string.autosave_to_gallery)
        text.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        text.textSize = 16f
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // The 50dp end padding keeps room for the switch aligned to the parent end, so a long
            // label does not run underneath it.
            text.setPaddingRelative(0, 0, getDp(50), 0)
        } else {
            text.setPadding(0, 0, getDp(50), 0)
        }
        autusaveToGallery?.addView(text)
        autusaveToGallerySwitch = SwitchCompat(context)
        autusaveToGallerySwitch?.id = R.id.autosave_check_box
        val layoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // ALIGN_PARENT_END follows layout direction on API 17+, so the switch moves to the left in
        // RTL; older versions fall back to the right edge.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        autusaveToGallerySwitch?.layoutParams = layoutParams

        // A missing key reads as true, so autosave is on until the user turns it off; the key
        // string must match every other reader exactly as spelled.
        val autosaveStat = ZangiEngine.getInstance().configurationService.getBoolean("AUSTOSAVE_SETTINGS", true)
        autusaveToGallerySwitch?.isChecked = autosaveStat

        // The listener is attached after isChecked is set, so loading the stored state does not
        // trigger a write back.
        autusaveToGallerySwitch?.setOnCheckedChangeListener { _, b ->
            ZangiEngine.getInstance().configurationService.putBoolean("AUSTOSAVE_SETTINGS", b)
        }

        // ColorStateList uses the first matching state set, so index 0 (not checked) gives the
        // white thumb and gray track, and index 1 (checked) gives blue and the half-transparent
        // main color.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))

        val thumbColors = intArrayOf(ContextCompat.getColor(context, R.color.color_white), ContextCompat.getColor(context, R.color.app_main_blue_color))

        val trackColors = intArrayOf(ContextCompat.getColor(context, R.color.app_gray_4), ContextCompat.getColor(context, R.color.app_main_color_transparent_50))

        DrawableCompat.setTintList(DrawableCompat.wrap(autusaveToGallerySwitch!!.thumbDrawable), ColorStateList(states, thumbColors))

        DrawableCompat.setTintList(DrawableCompat.wrap(autusaveToGallerySwitch!!.trackDrawable), ColorStateList(states, trackColors))

        autusaveToGallerySwitch!!.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        autusaveToGallery?.addView(autusaveToGallerySwitch)

        addView(autusaveToGallery)
    }

    @SuppressLint("ResourceAsColor")
    private fun createSeekBar() {
        // The five labels match progress steps 0 to 4, for example progress 2 shows "100mb" and
        // progress 4 shows "Any".
        val labelValues = arrayOf("10mb", "50mb", "100mb", "250mb", "Any")
        seekBar = CustomSeekBar(context, labelValues)
        seekBar?.id = R.id.seek_bar
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(76))
        // Placed below tvFileSize, whose id is title_id.
        params.addRule(RelativeLayout.BELOW, R.id.title_id)
        params.topMargin = getDp(18)
        params.bottomMargin = getDp(18)
        seekBar?.layoutParams = params
        seekBar?.setBackgroundResource(R.color.background_color)
        // max is set before progress, so a stored value above 4 is clamped to the last step,
        // "Any".
        seekBar?.max = 4

        seekBar?.progress = seekBarProgress

        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Every change is forwarded whatever fromUser is, including the initial assignment,
            // and the delegate keeps only the latest step.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                delegate.seekBaronProgressChangedListener(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        addView(seekBar)
    }

    private fun createTvDescription() {
        tvDescription = TextView(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = getDp(18)
        params.rightMargin = getDp(18)
        // Anchored under the seek bar through its seek_bar id.
        params.addRule(BELOW, R.id.seek_bar)
        tvDescription?.layoutParams = params
        tvDescription?.textSize = 16f
        tvDescription?.text = MainApplication.mainContext.getString(R.string.selcted_maximum_file_size)
        tvDescription?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        addView(tvDescription)
    }

    @SuppressLint("ResourceAsColor")
    private fun createTvFileSize() {
        tvFileSize = TextView(context)
        tvFileSize?.id = R.id.title_id
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.autosave_container)
        params.leftMargin = getDp(18)
        params.rightMargin = getDp(18)
        tvFileSize?.layoutParams = params
        tvFileSize?.textSize = 16f
        tvFileSize?.setTextColor(ContextCompat.getColor(context, R.color.file_size_text_color))
        tvFileSize?.text = MainApplication.mainContext.getString(R.string.seek_bar_dialog_title)
        addView(tvFileSize)
    }

    /**
     * Callback through which the owner learns the selected step (0 to 4) without the view knowing
     * where it is stored.
     */
    interface AutoLoadFragmentViewDelegate {
        fun seekBaronProgressChangedListener(progress: Int)
    }
}
