package com.zalrebex.project.screens.phone

/** The in-call screen asks its host to switch to video. */
interface IScreenInCall {
    fun onVideoButtonClick()
}
