/*
 * Adds a no-argument View extension whose body is empty, so a call changes nothing.
 */
package com.zalrebex.project.core.Categories

import android.view.View

fun View.setUserInterfaceStyleIfNedded() {
}
