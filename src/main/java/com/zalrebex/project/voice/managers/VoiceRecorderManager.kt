/*
 * Owns at most one VoiceRecorder, which writes to the message path for the id given to prepare. It
 * forwards power and time updates to a weakly held delegate. The expected order is prepare(id),
 * then prepareToRecord, which creates the recorder, enables metering and prepares it, then record.
 * The recorder is kept until prepare or stopManager discards it; resset only stops it.
 */
package com.zalrebex.project.voice.managers

import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.voice.VoiceRecorder
import com.zalrebex.project.voice.delegates.VoiceRecorderDelegate
import com.zalrebex.project.voice.delegates.VoiceRecorderManagerDelegate
import java.lang.ref.WeakReference

class VoiceRecorderManager: VoiceRecorderDelegate {
    private val TAG = VoiceRecorderManager::class.java.canonicalName
    private var playerId = ""
    private var recorder: VoiceRecorder? = null
    var delegate: WeakReference<VoiceRecorderManagerDelegate>? = null

    val recordFilePath: String
        get() = PathManager.getMessagePath(playerId, PathType.voice)

    /**
     * Gives an empty array when no recorder exists.
     */
    val recordFFTlist get() = recorder?.fFTList?.toFloatArray() ?: floatArrayOf()

    val recordFileUrl: String
        get() {
            return recordFilePath
        }

    val recorderTime: Long
        get() {
            return recorder?.getCurrentTime() ?: 0
        }

    private fun createRecorderIfNeeded() {
        // An existing recorder is reused, so the file path only changes after prepare has
        // discarded it.
        if (recorder != null) return
        try {
            recorder = VoiceRecorder(recordFileUrl)
        } catch (e: Exception) {
            Log.e(TAG, "${e.localizedMessage}")
        }
        recorder?.delegate = WeakReference(this)
    }

    fun prepareToRecord() {
        createRecorderIfNeeded()
        recorder?.isMeteringEnabled = true
        if (recorder != null && recorder?.isRecording == false) {
            recorder?.prepareToRecord()
        }
    }

    fun record() {
        // The not-recording check runs inside the block, when it executes on the global thread.
        onGlobalThread {
            if (recorder != null && recorder?.isRecording == false) {
                recorder?.record()
            }
        }
    }

    val isRecording: Boolean
        get() {
            return recorder?.isRecording ?: false
        }

    fun prepare(id: String) {
        playerId = id
        // The old recorder is stopped before being dropped, so the next prepareToRecord opens a
        // file for the new id.
        recorder?.stop()
        recorder = null
    }

    fun stopRecorder() {
        recorder?.stop()
    }

    fun resset() {
        // The recorder instance survives this call while the id is cleared, so recordFilePath no
        // longer matches the file it writes.
        recorder?.stop()
        playerId = ""
    }

    fun removeRecordFile() {
        // The path comes from the current playerId, so this must run before resset or stopManager
        // clears it.
        ZFileManager.removeFile(recordFileUrl)
    }

    fun stopManager() {
        stopRecorder()
        recorder?.stop()
        recorder = null
        playerId = ""
    }

    override fun onNewAveragePower(averagePower: Float, peakPower: Float) {
        delegate?.get()?.onNewAveragePower(averagePower, peakPower)
    }

    override fun onRecordTimeChanged(time: Long) {
        delegate?.get()?.onRecordTimeChanged(time)
    }
}
