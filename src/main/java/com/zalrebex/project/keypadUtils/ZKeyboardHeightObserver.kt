package com.zalrebex.project.keypadUtils

/** Told the height of the soft keyboard (0 when closed) and the screen orientation. */
interface ZKeyboardHeightObserver {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
