/*
 * Gives a divider height of 0.8 dp, converted to pixels and truncated.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.utils.ProjectUtils

object DividerHeightProvider: () -> Int {
    override fun invoke(): Int {
        return ProjectUtils.dpToPx(0.8f).toInt()
    }
}
