/*
 * Callback contract that receives a clicked link as a string.
 */
package com.zalrebex.project.screens.ui

interface LinkClick {
    fun onLinkClick(link: String)
}
