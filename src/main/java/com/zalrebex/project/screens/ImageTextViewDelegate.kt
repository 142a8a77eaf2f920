package com.zalrebex.project.screens

/** A button of the chat attachment bar was tapped. */
interface ImageTextViewDelegate {
    fun onImageTextViewTap(tag: ImageTextView.ButtonsType)
}
