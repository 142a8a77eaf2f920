/*
 * Numbers colour roles 0 to 7 so the companion can find a role by its code.
 */
package com.zalrebex.project.core.color.enums

enum class ColorType(val value: Int) {
    /**
     * Placed at 100, outside the 0 to 7 role range.
     */
    none(100),

    backgroundColor(0),
    titleColor(1),
    attributedTextForegroundColor(2),
    tintColor(3),
    borderColor(4),
    separatorColor(5),
    shadowColor(6),
    barTintColor(7);

    companion object: EnumCompanion<Int, ColorType>(values().associateBy(ColorType::value))
}
