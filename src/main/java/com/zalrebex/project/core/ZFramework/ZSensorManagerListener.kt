package com.zalrebex.project.core.ZFramework

/** Asked by ZSensorManager before it turns proximity monitoring on. */
interface ZSensorManagerListener {
    fun voiceManagerIsInNoneState(): Boolean
}
