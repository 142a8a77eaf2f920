/*
 * Pairs integer codes with light and dark modes; the companion finds a mode by its code.
 */
package com.zalrebex.project.core.color.enums

import com.zalrebex.project.core.color.colors.DarkColors
import com.zalrebex.project.core.color.colors.IColor
import com.zalrebex.project.core.color.colors.LightColors

enum class AppAppearanceMode(val value: Int) {

    light(0),
    dark(1);

    /**
     * Builds a new colour set on each read, and any mode other than dark gets light colours.
     */
    val color: IColor
        get() = if (this == dark) DarkColors() else LightColors()

    companion object: EnumCompanion<Int, AppAppearanceMode>(values().associateBy(AppAppearanceMode::value))
}
