package com.zalrebex.project.interfaces

/** A screen that handles the back key itself while it can go back. */
interface OnBackPress {
    fun backPress()
    fun canGoBack(): Boolean
}
