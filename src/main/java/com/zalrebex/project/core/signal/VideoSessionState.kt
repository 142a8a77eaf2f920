package com.zalrebex.project.core.signal

/**
 * The last values that the video session passed on: local pause, prepared callback, rotation and
 * camera facing.
 */
class VideoSessionState {
    private var pauseLocalVideo = false
    private var preparedLocalVideoCallback = false
    private var lastRotation = 0
    private var facingCamera = true

    fun setPauseLocalVideo(pause: Boolean) {
        pauseLocalVideo = pause
    }

    fun setPreparedLocalVideoCallback(prepared: Boolean) {
        preparedLocalVideoCallback = prepared
    }

    fun setRotation(rotation: Int) {
        lastRotation = rotation
    }

    fun setFacingCamera(isFacingCamera: Boolean) {
        facingCamera = isFacingCamera
    }
}
