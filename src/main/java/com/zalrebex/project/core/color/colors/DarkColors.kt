/*
 * Supplies the dark theme's colours. Every IColor member not overridden here comes from one
 * LightColors instance made with each DarkColors. The overrides swap black and white and put two
 * shared dark shades under the backgrounds and bars.
 */
package com.zalrebex.project.core.color.colors

import com.zalrebex.project.core.ZFramework.UIColor

/**
 * The dark palette: the light palette's accent colours, with dark surfaces and light text.
 */
class DarkColors : IColor by LightColors() {
    /**
     * Shared by the five page, cell and header backgrounds below; each read builds a new UIColor.
     */
    private val surface: UIColor
        get() = UIColor(0.11f, 0.11f, 0.118f, 1.0f)
    /**
     * Shared by the seven bars, bubbles and input areas below, so one change here moves them all.
     */
    private val raisedSurface: UIColor
        get() = UIColor(0.17f, 0.17f, 0.18f, 1.0f)

    /**
     * Swapped: code asking for black gets white, and code asking for white gets black.
     */
    override val black: UIColor
        get() = UIColor.white
    override val white: UIColor
        get() = UIColor.black
    override val backgroundColor: UIColor
        get() = surface
    override val cellBackgroundColor: UIColor
        get() = surface
    override val moreVCBackgroundColor: UIColor
        get() = surface
    override val moreVCCellBackgroundColor: UIColor
        get() = surface
    override val headerViewBackgroundColor: UIColor
        get() = surface
    override val conversationToolBarViewColor: UIColor
        get() = raisedSurface
    override val tabBarColor: UIColor
        get() = raisedSurface
    override val searchBarColor: UIColor
        get() = raisedSurface
    override val conversationSearchBarColor: UIColor
        get() = raisedSurface
    override val receiveBubbleColor: UIColor
        get() = raisedSurface
    override val conversationTextViewColor: UIColor
        get() = raisedSurface
    override val openKeyboardViewColor: UIColor
        get() = raisedSurface
    override val seperatorColor: UIColor
        get() = UIColor(0.25f, 0.25f, 0.26f, 1.0f)
    override val actionSheetTextColor: UIColor
        get() = UIColor(0.92f, 0.92f, 0.92f, 1.0f)
}
