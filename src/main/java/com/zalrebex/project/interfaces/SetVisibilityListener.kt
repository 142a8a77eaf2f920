/*
 * Callbacks that change menu and toolbar visibility; setVisibilityMenu's flag defaults to true.
 */
package com.zalrebex.project.interfaces

interface SetVisibilityListener {
    fun setVisibilityMenu(boolean: Boolean = true)

    fun setVisibilityToolbar()
}
