/*
 * Shows the other party's video through a ZangiProxyVideoConsumer that reports data and connection
 * events back here as its delegate. Arriving data calls start, which builds the renderer and shows
 * it on the main thread. When data stops, stop turns video off only after a globalDelay, and only
 * if no start came in meanwhile. A poor connection shows a waiting state and schedules a timer
 * with 5000 that turns video off unless start cancels it first. Pause changes go to the screen on
 * the main thread.
 */
package com.zalrebex.project.core.signal

import android.widget.RelativeLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.media.IZangiProxyVideoConsumer
import com.zalrebex.project.core.media.ZangiProxyVideoConsumer
import com.zalrebex.project.core.media.video.NativeGL20RendererYUV
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.core.utils.globalDelay
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.wrapper.ProxyVideoConsumer
import java.lang.ref.WeakReference
import java.util.TimerTask

class VideoSessionRemote : IZangiProxyVideoConsumer {

    private var isVideoOn = false
    private var isVideoPause = false
    /**
     * True between stop and its delayed completion; start clears it to cancel the pending close.
     */
    var prepareForClose = false
    private var remoteVideo: ZangiProxyVideoConsumer? = null
    private var preview: NativeGL20RendererYUV? = null
    private var videoOffTimer: ZangiTimer? = null
    private var videoScreen: WeakReference<IVideoScreen>? = null

    private fun createPreview() {
        // Uses the main context when no call context is set.
        this.preview = NativeGL20RendererYUV(MainApplication.Companion.callContext ?: MainApplication.Companion.mainContext)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        this.preview?.layoutParams = params
    }

    private fun getVideoTimer(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                setVideoOff()
                setVideoOn(false)
                invalidateVideoOffTimer()
            }
        }
    }

    private fun invalidateVideoOffTimer() {
        videoOffTimer?.cancel()
        videoOffTimer = null
    }

    /**
     * Nothing starts without a preview that has a context.
     */
    private fun startPreview() {
        this.preview?.let {
            it.context?.let { context ->
                remoteVideo?.startPreview(context, this.preview)
            }
        }
    }

    private fun waitingVideoData() {
        // Only one timer runs at a time, so repeated poor-connection reports while one is pending
        // neither reschedule it nor notify the screen again.
        if (videoOffTimer != null) {
            return
        }

        mainThread {
            videoScreen?.get()?.waitingVideoData()
        }

        videoOffTimer = ZangiTimer("Video off timer")
        videoOffTimer?.schedule(getVideoTimer(), 5000)
    }

    fun destroy() {
        if (remoteVideo == null) {
            return
        }

        // Runs only when a consumer exists: it cancels the timer, clears the flags and stops the
        // consumer's callbacks before dropping the consumer.
        invalidateVideoOffTimer()
        isVideoOn = false
        prepareForClose = false
        preview = null
        remoteVideo?.stopCallback()
        remoteVideo = null
    }

    fun getVideoPreview(): NativeGL20RendererYUV? {
        return this.preview
    }

    fun getVideoScreen(): WeakReference<IVideoScreen>? {
        return this.videoScreen
    }

    fun isVideoOn(): Boolean {
        return this.isVideoOn
    }

    fun isVideoPause(): Boolean {
        return this.isVideoPause
    }

    override fun onPoorConnection() {
        if (!isVideoOn) {
            return
        }

        waitingVideoData()
    }

    override fun onVideoDataNotRecive() {
        stop()
    }

    override fun onVideoDataRecive() {
        start()
    }

    fun prepare() {
        val remoteVideo = ZangiProxyVideoConsumer(ProxyVideoConsumer())
        this.remoteVideo = remoteVideo
        // The consumer gets a WeakReference to this session as its delegate for the data and
        // connection callbacks.
        remoteVideo.delegate = WeakReference(this)
        this.remoteVideo?.initMedia()
    }

    fun setVideoOff() {
        mainThread {
            videoScreen?.get()?.remoteVideoOff()
        }
        remoteVideo?.setVideoOff()
    }

    fun setVideoOn(isVideoOn: Boolean) {
        this.isVideoOn = isVideoOn
    }

    fun setVideoPause(pause: Boolean) {
        if (this.isVideoPause == pause) {
            return
        }

        this.isVideoPause = pause

        // The posted block reads the field when it runs, so after quick toggles each block shows
        // the latest value.
        mainThread {
            if (this.isVideoPause) {
                videoScreen?.get()?.videoPauseOn()
                return@mainThread
            }

            videoScreen?.get()?.videoPauseOff()
        }
    }

    fun setVideoScreen(videoScreen: WeakReference<IVideoScreen>?) {
        this.videoScreen = videoScreen
    }

    fun start() {
        // Always cancels a pending off timer; video that is already on only continues when a close
        // is pending, and clearing the flag cancels that close.
        invalidateVideoOffTimer()
        if (isVideoOn && !prepareForClose) {
            return
        }

        isVideoOn = true
        prepareForClose = false

        mainThread {
            // stop may have run between posting this block and running it.
            if (!isVideoOn() || prepareForClose) {
                return@mainThread
            }

            preview ?: run {
                createPreview()
            }
            startPreview()
            videoScreen?.get()?.remoteVideoOn()
        }
    }

    fun stop() {
        if (!isVideoOn || prepareForClose) {
            return
        }

        prepareForClose = true

        globalDelay({
            mainThread {
                // A start since stop has cleared the flag, so video stays on.
                if (!prepareForClose) {
                    return@mainThread
                }

                setVideoOn(false)
                prepareForClose = false
                videoScreen?.get()?.remoteVideoOff()
            }
        }, 3)

    }
}
