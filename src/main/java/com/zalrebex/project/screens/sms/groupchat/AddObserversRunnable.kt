/*
 * Rebuilds the fragment's members layout, skipping the work when the fragment has no activity
 * attached.
 */
package com.zalrebex.project.screens.sms.groupchat

class AddObserversRunnable(
    private val parent: AddObserversLambda
) : Runnable {

    override fun run() {
        if (parent.fragment.activity == null) return

        parent.fragment.buildMembersLayout()
    }
}
