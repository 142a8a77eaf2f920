/*
 * Runs the camera side of a call around a ZangiProxyVideoProducer created in prepare, keeping on
 * and pause flags and telling ProjectWrapper and a weakly held screen about changes. Starting sets
 * the on flag at once and tells ProjectWrapper, then builds and starts the preview on the main
 * thread. Stopping ends the producer callbacks and hides local video on the screen. prepare and
 * start share the object's lock and the processingStartVideo flag, so a start that races with
 * prepare is not lost.
 */
package com.zalrebex.project.core.signal

import android.widget.RelativeLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.media.MyProxyVideoProducerPreview
import com.zalrebex.project.core.media.ZangiProxyVideoProducer
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.core.wrapper.ProxyVideoProducer
import java.lang.ref.WeakReference

class VideoSessionLocal {
    private var isVideoOn = false
    private var isVideoPause = false
    /**
     * Set while start waits for the lock, so a prepare that holds the lock at that moment starts
     * video itself.
     */
    private var processingStartVideo = false
    private var localVideo: ZangiProxyVideoProducer? = null
    private var preview: MyProxyVideoProducerPreview? = null
    private var videoScreen: WeakReference<IVideoScreen>? = null

    private fun _prepare() {
        val localVideo = ZangiProxyVideoProducer(ProxyVideoProducer())
        this.localVideo = localVideo
    }

    private fun _start() {
        isVideoOn = true
        // UI work is posted to the main thread and rechecks isVideoOn there, because stop may turn
        // video off before the block runs.
        mainThread {
            if (isVideoOn) {
                createPreview()
                startPreview()
                videoScreen?.get()?.localVideoOn()
            }
        }

        ProjectWrapper.videoOn(true)
    }

    private fun createPreview() {
        // An existing preview is reused; a new one fills its RelativeLayout parent and is centered
        // in it.
        if (this.preview != null) {
            return
        }

        this.preview = MyProxyVideoProducerPreview(MainApplication.Companion.callContext)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        this.preview?.layoutParams = params
    }

    private fun startCallback() {
        localVideo?.startCallback()
    }

    private fun startPreview() {
        localVideo?.startPreview(this.preview)
        startCallback()
    }

    private fun stopCallback() {
        localVideo?.stopCallback()
    }

    fun camRotation(isFacingCamera: Boolean): Int {
        return localVideo?.getNativeCameraHardRotation(isFacingCamera) ?: 0
    }

    fun destroy() {
        // Clears the pending-start flag even when there is no producer; otherwise it turns video
        // off, drops the preview, stops the producer's callbacks and releases the producer.
        processingStartVideo = false
        if (this.localVideo == null) {
            return
        }

        isVideoOn = false
        preview = null
        stopCallback()
        localVideo = null
    }

    fun getHeight(): Int {
        return localVideo?.getPreviewHeight() ?: 0
    }

    fun getVideoPreview(): MyProxyVideoProducerPreview? {
        return this.preview
    }

    fun getVideoScreen(): WeakReference<IVideoScreen>? {
        return this.videoScreen
    }

    fun getWidth(): Int {
        return localVideo?.getPreviewWidth() ?: 0
    }

    fun isFrontFacingCameraEnabled(): Boolean {
        return localVideo?.isFrontFacingCameraEnabled() ?: false
    }

    fun isVideoOn(): Boolean {
        return this.isVideoOn
    }

    fun isVideoPause(): Boolean {
        return this.isVideoPause
    }

    fun pauseVideo(isPaused: Boolean) {
        localVideo?.setOnPause(isPaused)
    }

    fun prepare() {
        synchronized(this) {
            _prepare()
            // Example: start sets processingStartVideo and then blocks on the lock held here; this
            // branch starts the video, and start later sees isVideoOn and only clears the flag.
            if (processingStartVideo && !isVideoOn) {
                _start()
            }
        }
    }

    fun prepareCallback() {
        localVideo?.prepareCallback()
    }

    fun setRotation(rotation: Int) {
        localVideo?.setRotation(rotation)
    }

    fun setVideoOn(isVideoOn: Boolean) {
        this.isVideoOn = isVideoOn
    }

    fun setVideoPause(pause: Boolean) {
        // While video is off, the pause flag is forced to false and nothing is notified; a
        // repeated value is ignored.
        if (!isVideoOn) {
            this.isVideoPause = false
            return
        }

        if (this.isVideoPause == pause) {
            return
        }

        this.isVideoPause = pause
        ProjectWrapper.onVideoPause(pause)
        localVideo?.setOnPause(pause)
    }

    fun setVideoScreen(videoScreen: WeakReference<IVideoScreen>?) {
        this.videoScreen = videoScreen
    }

    fun start() {
        if (isVideoOn) {
            return
        }

        processingStartVideo = true

        synchronized(this) {
            // Without a producer the request is dropped rather than queued, since the flag is
            // cleared here.
            if (localVideo == null || isVideoOn) {
                processingStartVideo = false
            } else {
                _start()
                processingStartVideo = false
            }
        }

    }

    fun stop() {
        // Cleared before the on check, so a later prepare won't start video for an earlier
        // request.
        processingStartVideo = false

        if (!isVideoOn) {
            return
        }
        isVideoOn = false
        stopCallback()
        ProjectWrapper.videoOn(false)

        mainThread {
            videoScreen?.get()?.localVideoOff()
        }
    }

    fun toggleCamera(isFacingCamera: Boolean) {
        localVideo?.toggleCamera(isFacingCamera)
    }
}
