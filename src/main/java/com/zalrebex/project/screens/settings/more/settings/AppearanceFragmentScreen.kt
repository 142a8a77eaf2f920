/*
 * Builds the appearance settings screen in code as a RelativeLayout: a preview heading, a 200dp
 * chat background sample, and headings for backgrounds, system UI colour and theme, followed by a
 * switch and the Classic and Dark rows. Each child is pinned BELOW the one before it through
 * resource ids, so the ids set in the create methods form one vertical chain. After the views
 * exist, configureWidgets reads stored settings from ZangiConfigurationService and puts a blue
 * check mark at the end of at most one theme row. tvClassic, tvDark and switcher are public, so
 * callers can reach them once construction finishes.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.zalrebex.project.getDp
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

class AppearanceFragmentScreen(context: Context) : RelativeLayout(context) {
    private lateinit var tvPreview: TextView
    private lateinit var tvBackgrounds: TextView
    private lateinit var tvTheme: TextView
    lateinit var tvClassic: TextView
    lateinit var tvDark: TextView
    private lateinit var tvSystemUiColor: TextView
    lateinit var switcher: SwitchCompat

    /**
     * configureWidgets must stay last because it touches the lateinit tvClassic and tvDark.
     * Calling it earlier would throw UninitializedPropertyAccessException.
     */
    init {
        layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createTvPreview()
        createBackgroundLayout()
        createTvBackground()
        createTvSystemUiColor()
        createSwitcher()
        createTvTheme()
        createTvClassic()
        createTvDark()
        configureWidgets()
    }

    /**
     * SYSTEM_COLOR_ENABLE (default true) decides which stored value picks the checked row. When it
     * is on, SYSTEM_COLOR_MODE is used (default UI_MODE_NIGHT_NO). When it is off,
     * DARK_MODE_ENABLE is used (default false). With nothing stored, enable is true and the mode
     * is NIGHT_NO, so Classic gets the check. Passing 0 for a side clears that drawable, and the
     * third argument is the end side.
     */
    private fun configureWidgets() {
        val isEnable = ZangiConfigurationService.getInstance().getBoolean("SYSTEM_COLOR_ENABLE", true)
        if (isEnable) {
            val systemColorMode = ZangiConfigurationService.getInstance()
                .getInt("SYSTEM_COLOR_MODE", Configuration.UI_MODE_NIGHT_NO)
            // UNDEFINED is treated like NIGHT_NO. The when has no else branch, so any other stored
            // mode leaves both rows without a check mark.
            when (systemColorMode) {
                Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                    tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        R.drawable.ic_confirm_blue,
                        0
                    )
                    tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }

                Configuration.UI_MODE_NIGHT_YES -> {
                    tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        R.drawable.ic_confirm_blue,
                        0
                    )
                }
            }

            // Returning here stops DARK_MODE_ENABLE from overriding the system mode while the
            // system colour option is on.
            return
        }
        // Reached only when the system colour option is off. The check mark then follows the app's
        // own dark mode flag.
        val isDarkMode = ZangiConfigurationService.getInstance()
            .getBoolean("DARK_MODE_ENABLE", false)
        if (isDarkMode) {
            tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                R.drawable.ic_confirm_blue,
                0
            )
        } else {
            tvClassic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                R.drawable.ic_confirm_blue,
                0
            )
            tvDark.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * The sample gets the id chat_background so tvBackgrounds can be placed below it. Its height
     * is fixed at 200dp converted by getDp, and it sits 8dp under the preview heading.
     */
    private fun createBackgroundLayout() {
        val background = AppearanceBackground(context)
        background.id = R.id.chat_background
        val height = getDp(200)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, height)
        params.addRule(BELOW, R.id.tv_preview)
        params.topMargin = getDp(8)
        background.layoutParams = params
        addView(background)
    }

    /**
     * The switch gets the id switcher so tvTheme can anchor below it. It sits under the system UI
     * colour heading.
     */
    private fun createSwitcher() {
        switcher = SwitchCompat(context)
        switcher.id = R.id.switcher
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.tv_system_ui_color)
        params.leftMargin = getDp(16)
        params.rightMargin = getDp(16)
        switcher.layoutParams = params
        switcher.setText(R.string.system_ui_color_switcher_text)

        // The negative attribute means "not checked". ColorStateList uses the first state set that
        // matches, so the two color arrays below must keep the same index order.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )

        // Index 0 is unchecked and index 1 is checked. So the thumb is white when off and main
        // blue when on, while the track is gray when off and half-transparent main colour when on.
        val thumbColors = intArrayOf(
            ContextCompat.getColor(context, R.color.color_white),
            ContextCompat.getColor(context, R.color.app_main_blue_color)
        )
        val trackColors = intArrayOf(
            ContextCompat.getColor(context, R.color.app_gray_4),
            ContextCompat.getColor(context, R.color.app_main_color_transparent_50)
        )
        // The thumb and track drawables are tinted with the state lists, so their colours follow
        // the checked state.
        DrawableCompat.setTintList(
            DrawableCompat.wrap(switcher.thumbDrawable),
            ColorStateList(states, thumbColors)
        )
        DrawableCompat.setTintList(
            DrawableCompat.wrap(switcher.trackDrawable),
            ColorStateList(states, trackColors)
        )
        switcher.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        switcher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The initial checked state uses the same key and default as configureWidgets, so the
        // switch and the check marks agree when the screen is first shown.
        switcher.isChecked = ZangiConfigurationService.getInstance().getBoolean("SYSTEM_COLOR_ENABLE", true)
        addView(switcher)
    }

    /**
     * The id tv_background is the anchor for the system UI colour heading.
     */
    private fun createTvBackground() {
        tvBackgrounds = TextView(context)
        tvBackgrounds.id = R.id.tv_background
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.chat_background)
        params.leftMargin = getDp(16)
        params.rightMargin = getDp(16)
        params.topMargin = getDp(16)
        tvBackgrounds.layoutParams = params
        tvBackgrounds.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvBackgrounds.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvBackgrounds.setText(R.string.txt_backgrounds)
        tvBackgrounds.typeface = Typeface.DEFAULT_BOLD
        addView(tvBackgrounds)
    }


    /**
     * The id tv_classic is the anchor for the Dark row. The check mark drawable is set on this row
     * by configureWidgets, not here.
     */
    private fun createTvClassic() {
        tvClassic = TextView(context)
        tvClassic.id = R.id.tv_classic
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.tv_theme)
        params.leftMargin = getDp(16)
        params.rightMargin = getDp(16)
        params.topMargin = getDp(16)
        tvClassic.layoutParams = params
        tvClassic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvClassic.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvClassic.setText(R.string.classic)
        tvClassic.typeface = Typeface.DEFAULT_BOLD
        addView(tvClassic)
    }

    /**
     * No id is assigned, and no other view here is placed below this row, so it ends the vertical
     * chain.
     */
    private fun createTvDark() {
        tvDark = TextView(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.tv_classic)
        params.leftMargin = getDp(16)
        params.rightMargin = getDp(16)
        params.topMargin = getDp(16)
        tvDark.layoutParams = params
        tvDark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvDark.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvDark.setText(R.string.dark_mode)
        tvDark.typeface = Typeface.DEFAULT_BOLD
        addView(tvDark)
    }

    /**
     * The BELOW rule names R.id.toolbar, which none of the views built here carry. RelativeLayout
     * honours it only if a child with that id is in this layout; otherwise the heading sits at the
     * top. Its id tv_preview anchors the background sample.
     */
    private fun createTvPreview() {
        tvPreview = TextView(context)
        tvPreview.id = R.id.tv_preview
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.toolbar)
        params.leftMargin = getDp(16)
        params.rightMargin = getDp(16)
        params.topMargin = getDp(16)
        tvPreview.layoutParams = params
        tvPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvPreview.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        tvPreview.setText(R.string.preview)
        tvPreview.typeface = Typeface.DEFAULT_BOLD
        addView(tvPreview)
    }

    /**
     * The id tv_system_ui_color is the anchor for the switch that toggles SYSTEM_COLOR_ENABLE.
     */
    private fun createTvSystemUiColor() {
        tvSystemUiColor = TextView(context)
        tvSystemUiColor.id = R.id.tv_system_ui_color
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.tv_background)
        params.leftMargin = getDp(16)
        params.rightMargin = getDp(16)
        params.topMargin = getDp(16)
        tvSystemUiColor.layoutParams = params
        tvSystemUiColor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvSystemUiColor.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvSystemUiColor.setText(R.string.ude_system_ui_color)
        tvSystemUiColor.typeface = Typeface.DEFAULT_BOLD
        addView(tvSystemUiColor)
    }

    /**
     * The theme heading uses the main blue colour like the preview heading and sits under the
     * switch. Its id tv_theme anchors the Classic row.
     */
    private fun createTvTheme() {
        tvTheme = TextView(context)
        tvTheme.id = R.id.tv_theme
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.switcher)
        params.leftMargin = getDp(16)
        params.rightMargin = getDp(16)
        params.topMargin = getDp(16)
        tvTheme.layoutParams = params
        tvTheme.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvTheme.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        tvTheme.setText(R.string.theme)
        tvTheme.typeface = Typeface.DEFAULT_BOLD
        addView(tvTheme)
    }
}
