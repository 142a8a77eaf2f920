/*
 * Control states none, normal and selected, carrying the integer codes 0, 1 and 2.
 */
package com.zalrebex.project.core.ZFramework

enum class UIControlState(val x:Int) {
    none(0),
    normal(1),
    selected(2)
}
