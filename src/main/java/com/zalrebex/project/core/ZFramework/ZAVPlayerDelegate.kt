package com.zalrebex.project.core.ZFramework

/** Told by ZAVPlayer about playback progress and its end. */
interface ZAVPlayerDelegate {
    fun audioPlayerDidFinishPlaying(player: ZAVPlayer, finished: Boolean)
    fun onPlayTimeChanged(time: Long)
}
