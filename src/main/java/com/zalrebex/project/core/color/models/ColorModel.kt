/*
 * Holds a lazily produced color: colorCompetition is a lambda that yields a UIColor each time it
 * is invoked, kept with its color type, range and control state, where range and state default to
 * ZRange.zero and UIControlState.none.
 */
package com.zalrebex.project.core.color.models

import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.ZRange
import com.zalrebex.project.core.color.enums.ColorType

class ColorModel (colorCompetition: () -> UIColor, colorType: ColorType, range: ZRange = ZRange.zero, state: UIControlState = UIControlState.none) {

    var colorType = ColorType.none
    var range = ZRange.zero
    var state = UIControlState.none
    var colorCompetition: () -> UIColor
    init {
        this.colorCompetition = colorCompetition
        this.colorType = colorType
        this.range = range
        this.state = state
    }

}
