/*
 * Refreshes the adapter's play items when posted by the sensor listener; without an adapter
 * nothing happens.
 */
package com.zalrebex.project.screens.sms

class UpdatePlayItemsRunnable(
    private val sensorListener: ConversationViewSensorListener
) : Runnable {

    override fun run() {
        sensorListener.conversationView.conversationAdapter?.updatePlayItems()
    }
}
