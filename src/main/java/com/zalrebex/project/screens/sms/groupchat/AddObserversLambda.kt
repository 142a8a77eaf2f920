/*
 * Ignores the observed value and posts AddObserversRunnable through MainApplication.mainHandler,
 * so the members rebuild runs on that handler's thread.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.MainApplication

class AddObserversLambda(
    val fragment: GroupInfoFragmentView
) : Function1<Any?, Unit> {

    override fun invoke(value: Any?) {
        MainApplication.mainHandler.post(AddObserversRunnable(this))
    }
}
