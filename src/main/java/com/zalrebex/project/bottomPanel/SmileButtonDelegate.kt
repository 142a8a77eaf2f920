package com.zalrebex.project.bottomPanel

/**
 * Told when the smile button of the input bar is pressed, with the state it shows.
 */
interface SmileButtonDelegate {
    fun onSmileButtonClick(tag: SmileTag)
}
