/*
 * Shows the avatar that ConfigureAvatarAsyncTask stored, but only after the view is created and
 * once a bitmap exists.
 */
package com.zalrebex.project.screens.contacts

class RefreshContactAvatarRunnable constructor (private val task: ConfigureAvatarAsyncTask) : Runnable {

    override fun run() {
        if (task.view.isViewCreated && task.view.avatarBitmap != null) {
            task.view.refreshContactAvatar(task.view.isAvatarImage, task.view.avatarBitmap)
        }
    }
}
