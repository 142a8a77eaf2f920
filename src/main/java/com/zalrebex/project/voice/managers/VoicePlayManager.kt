/*
 * Plays back the voice message whose id was last given to prepare, through a single ZAVPlayer that
 * is built lazily and then retargeted on each play. prepare must come before play, because play
 * derives the file URL from playerId through audioUrl. Every read-only property falls back to a
 * default while no player exists, and fileDuration then reads the stored file instead. Finish and
 * time events from the player are forwarded to a weakly held delegate, which a released listener
 * simply stops receiving.
 */
package com.zalrebex.project.voice.managers

import com.zalrebex.project.core.ZFramework.ZAVPlayer
import com.zalrebex.project.core.ZFramework.ZAVPlayerDelegate
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.voice.delegates.VoicePlayManagerDelegate
import java.io.IOException
import java.lang.ref.WeakReference

class VoicePlayManager: ZAVPlayerDelegate {
    private val TAG = VoicePlayManager::class.java.canonicalName
    private var avPlayer: ZAVPlayer? = null
    private var playerId = ""
    var delegate: WeakReference<VoicePlayManagerDelegate>? = null

    fun prepare(id: String) {
        playerId = id
    }

    fun stop() {
        if (avPlayer?.isPlaying() == true) {
            avPlayer?.stop()
        }
    }

    /**
     * Dropping the player and clearing the id means the next play builds a fresh ZAVPlayer rather
     * than reusing the old one.
     */
    fun resset() {
        stop()
        avPlayer = null
        playerId = ""
    }

    /**
     * Each call either creates the player or switches its URL, so a new id set by prepare takes
     * effect here; the argument is passed through to the player unchanged.
     */
    fun play(integer: Int? = null) {
        createPlayerIfNeeded()
        avPlayer?.delegate = WeakReference(this)
        avPlayer?.play(integer)
    }

    fun pause() {
        avPlayer?.pause()
    }

    var currentTime: Long
        get() { return avPlayer?.getCurrentTime() ?: 0 }
        set(value) {
            avPlayer?.setCurrentTime(value)
        }

    val fileDuration: Long
        get() {
            // Without a player, duration comes from the raw message path, which has no ".m4a"
            // suffix added as in audioUrl.
            return avPlayer?.getDuration() ?: ZFileManager.getFileDuration(PathManager.getMessagePath(playerId, PathType.voice))
        }

    val pausedTime: Int?
        get() { return avPlayer?.pausedTime }

    val isPause: Boolean
        get() { return avPlayer?.isPause() ?: false }

    val isPlaying: Boolean
        get() { return avPlayer?.isPlaying() ?: false }

    val audioUrl: String
        get() {
            var url = PathManager.getMessagePath(playerId, PathType.voice)
            // The suffix is added only when missing, so "dir/abc" becomes "dir/abc.m4a" while
            // "dir/abc.m4a" is left as is.
            if (!url.endsWith(".m4a")) {
                url += ".m4a"
            }
            return url
        }

    private fun createPlayerIfNeeded() {
        try {
            val urlStr = audioUrl
            if (avPlayer == null) {
                avPlayer = ZAVPlayer(urlStr)
            } else {
                avPlayer?.changeUrl(urlStr)
            }
        } catch (e: IOException) {
            Log.e(TAG, "${e.localizedMessage}")
        }
    }

    override fun audioPlayerDidFinishPlaying(player: ZAVPlayer, finished: Boolean) {
        avPlayer?.stop()
        delegate?.get()?.playFinish()
    }

    override fun onPlayTimeChanged(time: Long) {
        delegate?.get()?.onPlayTimeChanged(time)
    }
}
