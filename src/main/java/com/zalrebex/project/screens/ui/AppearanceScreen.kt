/*
 * Builds a full-screen RelativeLayout with a toolbar of fixed height on top and an empty
 * FrameLayout beneath it. Both children are created once in init and are exposed through public
 * lateinit fields, so callers can set up the toolbar or fill the container afterwards.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar

import com.zalrebex.project.R
import com.zalrebex.project.utils.UIUtils

class AppearanceScreen(context: Context) : RelativeLayout(context) {
    lateinit var toolbar: Toolbar
    lateinit var containerLayout: FrameLayout

    init {
        this.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        createToolBar()
        createContainerLayout()
    }

    private fun createContainerLayout() {
        containerLayout = FrameLayout(context)
        containerLayout.id = R.id.container_view
        val reLayParam = LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // The container is placed by the toolbar's id, so the two ids must stay in step. It then
        // fills all the height left under the toolbar.
        reLayParam.addRule(BELOW, R.id.toolbar)
        containerLayout.layoutParams = reLayParam
        addView(containerLayout)
    }

    private fun createToolBar() {
        toolbar = Toolbar(context)
        toolbar.id = R.id.toolbar
        // The toolbar's height is fixed to the value from UIUtils.getToolbarHeight and does not
        // follow its content.
        val relLayParam = LayoutParams(MATCH_PARENT, UIUtils.getToolbarHeight(context))
        toolbar.layoutParams = relLayParam
        toolbar.setBackgroundResource(R.color.app_tool_bar_main_color)
        toolbar.setTitle(R.string.appearance)
        toolbar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        addView(toolbar)
    }
}
