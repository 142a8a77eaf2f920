/*
 * A completion callback that schedules finishing the activity on the main thread, only on success.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.mainThread

internal object FinishOnSuccessCallback : ((Boolean) -> Unit) {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            mainThread(FinishActivityAction)
        }
    }
}
