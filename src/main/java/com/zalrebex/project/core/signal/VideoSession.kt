/*
 * Fronts a call's video by pairing a remote consumer side with a local producer side and
 * forwarding each call to the matching one. Pause, rotation, facing camera and callback
 * preparation on the local side are also recorded in a VideoSessionState. prepare must run before
 * startLocalVideo, because the local side creates its producer there and drops a start request
 * that finds none. setVideoScreen gives both sides the same screen, and stop ends remote video
 * before local video.
 */
package com.zalrebex.project.core.signal

import com.zalrebex.project.core.media.MyProxyVideoProducerPreview
import com.zalrebex.project.core.media.video.NativeGL20RendererYUV
import java.lang.ref.WeakReference

class VideoSession {
    private var option = VideoSessionState()
    private var remoteVideo: VideoSessionRemote = VideoSessionRemote()
    private var localVideo: VideoSessionLocal = VideoSessionLocal()

    /**
     * Returns 0 when the local producer has not been prepared or was destroyed.
     */
    fun camRotation(isFacingCamera: Boolean): Int {
        return localVideo.camRotation(isFacingCamera)
    }

    fun destroy() {
        remoteVideo.destroy()
        localVideo.destroy()
    }

    fun getHeight(): Int {
        return localVideo.getHeight()
    }

    fun getLocalVideoPreview(): MyProxyVideoProducerPreview? {
        return localVideo.getVideoPreview()
    }

    fun getRemoteVideoPreview(): NativeGL20RendererYUV? {
        return remoteVideo.getVideoPreview()
    }

    fun getWidth(): Int {
        return localVideo.getWidth()
    }

    fun isFrontFacingCameraEnabled(): Boolean {
        return localVideo.isFrontFacingCameraEnabled()
    }

    fun isLocalVideoOn(): Boolean {
        return localVideo.isVideoOn()
    }

    fun isLocalVideoPause(): Boolean {
        return localVideo.isVideoPause()
    }

    fun isRemoteVideoOn(): Boolean {
        return remoteVideo.isVideoOn()
    }

    fun isRemoteVideoPause(): Boolean {
        return remoteVideo.isVideoPause()
    }

    /**
     * Records the pause in the session state and pauses the producer directly, unlike
     * setLocalVideoPause, which goes through the local pause flag and notifies ProjectWrapper.
     */
    fun pauseLocalVideo(pause: Boolean) {
        option.setPauseLocalVideo(pause)
        localVideo.pauseVideo(pause)
    }

    fun prepare() {
        remoteVideo.prepare()
        localVideo.prepare()
    }

    fun prepareLocalVideoCallback() {
        option.setPreparedLocalVideoCallback(true)
        localVideo.prepareCallback()
    }

    fun setLocalVideoPause(pause: Boolean) {
        localVideo.setVideoPause(pause)
    }

    fun setRemoteVideoOff() {
        remoteVideo.setVideoOff()
    }

    fun setRemoteVideoPause(pause: Boolean) {
        remoteVideo.setVideoPause(pause)
    }

    fun setRotation(rotation: Int) {
        option.setRotation(rotation)
        localVideo.setRotation(rotation)
    }

    /**
     * Each side gets its own WeakReference to the same screen, so neither side keeps the screen
     * alive.
     */
    fun setVideoScreen(screen: IVideoScreen) {
        remoteVideo.setVideoScreen(WeakReference(screen))
        localVideo.setVideoScreen(WeakReference(screen))
    }

    fun startLocalVideo() {
        localVideo.start()
    }

    fun startRemoteVideo() {
        remoteVideo.start()
    }

    fun stop() {
        stopRemoteVideo()
        stopLocalVideo()
    }

    fun stopLocalVideo() {
        localVideo.stop()
    }

    fun stopRemoteVideo() {
        remoteVideo.stop()
    }

    fun toggleCamera(isFacingCamera: Boolean) {
        option.setFacingCamera(isFacingCamera)
        localVideo.toggleCamera(isFacingCamera)
    }
}
