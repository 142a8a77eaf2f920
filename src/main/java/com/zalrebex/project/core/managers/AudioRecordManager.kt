/*
 * Holds the AudioRecord and AudioTrack registered by callers and tears down all call audio in one
 * step. It stops and releases both, and stops the busy, ring, ringback and on-hold sounds. It then
 * ends media routing, releases every active AV session and cancels vibration.
 */
package com.zalrebex.project.core.managers

import android.content.Context
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Vibrator
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log

object AudioRecordManager {

    /**
     * Set only through setAudioRecords and cleared to null by each releaseAudioTracks call, so a
     * new record must be registered before the next release can act on it.
     */
    private var mAudioRecord: AudioRecord? = null
    private var mAudioTrack: AudioTrack? = null

    fun releaseAudioTracks() {
        if (mAudioRecord != null && mAudioRecord!!.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord?.stop()
        }
        if (mAudioRecord != null && mAudioRecord!!.recordingState == AudioTrack.PLAYSTATE_STOPPED) {
            mAudioRecord?.release()
        }
        mAudioRecord = null
        // Stops the track unless it is already stopped. A null track makes both this call and the
        // release below do nothing.
        if (mAudioTrack == null || mAudioTrack!!.playState != AudioTrack.PLAYSTATE_STOPPED) {
            mAudioTrack?.stop()
        }
        mAudioTrack?.release()
        mAudioTrack = null

        ZangiEngine.getInstance().zangiMediaRoutingService.stopBusyTone()
        ZangiEngine.getInstance().zangiMediaRoutingService.stopRingTone()
        ZangiEngine.getInstance().soundService.stopRingBackTone()
        ZangiEngine.getInstance().zangiMediaRoutingService.stopOnHoldSound()
        ZangiEngine.getInstance().zangiMediaRoutingService.routTerminated()
        AVSession.releaseAllActiveSessions()
        val vibrator = MainApplication.mainContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.cancel()
        Log.d(SystemServiceManager.TAG, "SESSIONS RELEASED")
    }

    fun setAudioRecords(_mAudioRecord: AudioRecord) {
        mAudioRecord = _mAudioRecord
    }

    fun setAudioTracks(_mAudioTrack: AudioTrack) {
        mAudioTrack = _mAudioTrack
    }

}
