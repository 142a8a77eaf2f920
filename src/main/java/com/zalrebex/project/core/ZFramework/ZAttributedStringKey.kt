/*
 * Lists the keys that ZAttributedString.addAttributes turns into color or size spans.
 */
package com.zalrebex.project.core.ZFramework

enum class ZAttributedStringKey {
    foregroundColor,
    font
}
