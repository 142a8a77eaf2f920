package com.zalrebex.project.interfaces

import com.zalrebex.project.screens.ChatSensor

/** What the proximity sensor of a chat asks of the chat screen. */
interface ChatSensorPresenterListener {
    fun isNear()
    fun isFar()
    fun setRecordFromMode(from: ChatSensor.RECORD_FROM)
    fun stopRecord()
    fun updatePlayItems()
}
