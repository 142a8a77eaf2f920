/*
 * Wraps a MediaPlayer built synchronously from a URL and reports progress and completion to a
 * weakly referenced delegate. play starts a repeating timer that pushes the current position
 * through onPlayTimeChanged, and pause and stop cancel that timer. Natural completion reports
 * success true through the completion listener. stop reports false, but only when it interrupts
 * active playback. changeUrl tears the player down and rebuilds it. Creation errors are logged
 * rather than thrown.
 */
package com.zalrebex.project.core.ZFramework

import android.media.AudioManager
import android.media.MediaPlayer

import com.zalrebex.project.core.utils.Log

import java.lang.ref.WeakReference

class ZAVPlayer(url: String) {
    private var avPlayer: MediaPlayer? = null
    private var playTimer: ZTimer? = null

    private var isPlayerPause = false
    var pausedTime: Int? = null
    var delegate: WeakReference<ZAVPlayerDelegate>? = null
    var url: String? = null

    init {
        try {
            createPlayer(url)
        } catch (e: Exception) {
            Log.e("ZAVPlayer", e.localizedMessage)
        }
    }

    private fun createPlayer(url: String) {
        avPlayer = MediaPlayer()
        avPlayer?.let { player ->
            player.setDataSource(url)
            player.setVolume(1.0f, 1.0f)
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            // prepare blocks until the source is ready and throws on failure, which skips the
            // listener and url assignment below.
            player.prepare()

            player.seekTo(0)

            player.setOnCompletionListener {
                audioPlayerDidFinishPlaying(true)
            }

            // Assigned only after a successful prepare, so after a failure url keeps its previous
            // value.
            this.url = url
        }
    }

    private fun invalidatePlayTime() {
        playTimer?.invalidate()
        playTimer = null
    }

    private fun startPlayTimer() {
        if (playTimer == null) {
            // A timer is created only if none is running, so repeated play calls don't stack
            // timers.
            playTimer = ZTimer.schedule(0.01, true) { playTimerFired() }
        }
    }

    fun audioPlayerDidFinishPlaying(success: Boolean) {
        delegate?.get()?.audioPlayerDidFinishPlaying(this, success)
    }

    fun changeUrl(url: String?) {
        if (null == url) {
            Log.e("ZAVPlayer", "Can't change url of player, because url is null")
            return
        }
        // Stopping first cancels the timer and sends the delegate a false finish if audio was
        // playing.
        stop()
        avPlayer?.reset()
        avPlayer?.release()
        avPlayer = null
        try {
            createPlayer(url)
        } catch (e: Exception) {
            Log.e("ZAVPlayer", e.localizedMessage)
        }
    }

    /**
     * MediaPlayer positions are in milliseconds; the result is 0 when there is no player.
     */
    fun getCurrentTime(): Long {
        return avPlayer?.currentPosition?.toLong() ?: 0L
    }

    fun setCurrentTime(value: Long) {
        avPlayer?.seekTo(value.toInt())
        delegate?.get()?.onPlayTimeChanged(value)
    }

    fun getDuration(): Long {
        return avPlayer?.duration?.toLong() ?: 0L
    }

    fun isPause(): Boolean {
        return isPlayerPause
    }

    fun isPlaying(): Boolean {
        return avPlayer?.isPlaying ?: false
    }

    fun pause() {
        // Captured before pausing; it is null when there is no player.
        pausedTime = avPlayer?.currentPosition
        avPlayer?.pause()
        isPlayerPause = true

        invalidatePlayTime()
    }

    fun play(time: Int? = null) {
        pausedTime = null

        startPlayTimer()

        time?.let {
            avPlayer?.seekTo(it)
        }

        avPlayer?.start()

        isPlayerPause = false
    }

    fun playTimerFired() {
        delegate?.get()?.onPlayTimeChanged(getCurrentTime())
    }

    fun stop() {
        pausedTime = null

        if (avPlayer?.isPlaying == true) {
            avPlayer?.stop()
            try {
                // A stopped MediaPlayer must be prepared again before it can restart, so the
                // player is re-prepared and rewound to 0 here.
                avPlayer?.prepare()
                avPlayer?.seekTo(0)
            } catch (e: Exception) {
                Log.e("ZAVPlayer", e.localizedMessage)
            }
            audioPlayerDidFinishPlaying(false)
        }

        invalidatePlayTime()
        isPlayerPause = false
    }
}
