/*
 * Lets ViewColorsConfigurator push colors and attributed text back into a view; every member has a
 * default body, so implementers override only what they need.
 */
package com.zalrebex.project.core.color.configurators

import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.ZAttributedString
import com.zalrebex.project.core.color.models.ColorModel

interface IViewColorsConfigurator {
    fun appAppearanceModeDidChanged() { }
    fun setColor(colorModel: ColorModel) { }
    fun getAttributedText(state: UIControlState): ZAttributedString? = ZAttributedString()
    fun setAttributedText(attributedText: ZAttributedString, state: UIControlState) { }
}
