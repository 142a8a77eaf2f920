/*
 * Returns a divider height of 0.8 dp, converted to pixels and truncated to an Int.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.utils.ProjectUtils

object DividerHeightProvider : Function0<Int> {

    override fun invoke(): Int {
        return ProjectUtils.dpToPx(0.8f).toInt()
    }
}
