/*
 * A singleton function value that asks ConversationManager to finish the current activity.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.screens.ConversationManager

internal object FinishActivityAction : () -> Unit {
    override fun invoke() {
        ConversationManager.finishActivity()
    }
}
