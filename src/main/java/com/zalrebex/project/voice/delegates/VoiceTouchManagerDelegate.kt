package com.zalrebex.project.voice.delegates

import com.zalrebex.project.core.gifs.CGPoint

/** The finger on the record button: press, move, release, slide to cancel, lock and send. */
interface VoiceTouchManagerDelegate {
    fun touchBegin(point: CGPoint)
    fun touchChanged(point: CGPoint)
    fun touchEnd()
    fun touchAnimationProgress(progress: Float)
    fun cancelRecord()
    fun onVoiceLock()
    fun onSendButtonClick()
}
