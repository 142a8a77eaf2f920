package com.zalrebex.project.screens.widget.AudioWaveView

/** Dragging on an AudioWaveView: progress is in percent (0 to 100). */
interface OnProgressListener {
    fun onStartTracking(progress: Float)
    fun onStopTracking(progress: Float)
    fun onProgressChanged(progress: Float, fromUser: Boolean)
}
