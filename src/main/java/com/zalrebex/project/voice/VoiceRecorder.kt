/*
 * Records microphone audio to a file and reports progress to a weakly held delegate. The
 * constructor configures a MediaRecorder for mono AAC audio in MPEG-4 at 48000 Hz, and
 * prepareToRecord must be called before record. When permission, session and call checks pass,
 * record starts capture on the main thread and schedules a ZTimer whose firings call timerFired.
 * Each firing sends the elapsed time and, when metering applies, a 0–100 volume with a step count.
 * Each volume read also appends a 0–1 fraction to fFTList; stop releases the recorder and cancels
 * the timer.
 */
package com.zalrebex.project.voice

import android.media.MediaRecorder
import android.util.Pair
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.ZFramework.ZTimer
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.widget.VisualizerView
import com.zalrebex.project.voice.delegates.VoiceRecorderDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference
import java.util.ArrayList

class VoiceRecorder(url: String) {
    private val TAG = VoiceRecorder::class.java.canonicalName

    /**
     * Because the delegate is held weakly, callbacks are skipped if it has been collected.
     */
    var delegate: WeakReference<VoiceRecorderDelegate>? = null
    var isRecording = false
        private set
    var isMeteringEnabled = false
    var recordFileUrl: String? = null
        private set

    private var recorder: MediaRecorder? = null
    private var recordTimer: ZTimer? = null

    private var startTime: Long = 0
    var averagePowerMaxSteps = 50.0f
    /**
     * Counts metering ticks since the last stop, capped at averagePowerMaxSteps: after 60 ticks it
     * stays at 50.
     */
    private var averagePowerStep: Float = 0.toFloat()
    private val recordFFTlist = ArrayList<Float>()
    /**
     * MAX_REPORTABLE_AMP is divided by this value, so an amplitude at a quarter of that maximum
     * maps to a volume of 25.
     */
    private val RANGE : Byte = 100

    val fFTList: List<Float>
        get() = recordFFTlist

    init {
        try {
            createRecorder(url)
        } catch (ex: Exception) {
            throw ex
        }
    }

    private fun createRecorder(fileUrl: String) {
        try {

            // MediaRecorder needs the source set before the output format, and the format before
            // the encoder and output file; otherwise it throws IllegalStateException.
            recorder = MediaRecorder()
            recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder?.setAudioSamplingRate(48000)
            recorder?.setAudioChannels(1)
            recorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder?.setAudioEncodingBitRate(48000)
            recorder?.setOutputFile(fileUrl)
            recordFileUrl = fileUrl
        } catch (ex: Exception) {
            throw ex
        }

    }

    private val nowTime: Long
        get() = System.currentTimeMillis()

    private fun incrementAveragePowerStep() {
        averagePowerStep += 1.0f
        if (averagePowerStep > averagePowerMaxSteps) {
            averagePowerStep = averagePowerMaxSteps
        }
    }

    private fun invalidateTimer() {
        if (recordTimer != null) {
            recordTimer!!.invalidate()
        }
        recordTimer = null
    }

    private fun notifyAveragePower() {
        incrementAveragePowerStep()
        val power = recorderVolume

            if (delegate != null) {
                val voiceRecorderDelegate = delegate!!.get()
                if (voiceRecorderDelegate != null) {
                    voiceRecorderDelegate.onNewAveragePower(power, averagePowerStep)
                }
            }
    }

    fun prepareToRecord() {
        try {
            // Preparing must come after all configuration and before start.
            if (recorder != null) recorder!!.prepare()
        } catch (ex: Exception) {
            throw ex
        }

    }

    fun record() {
        // Without record-audio permission, recording silently does not begin; the result callback
        // ignores its result.
        if (!ZangiPermissionUtils.hasPermission(MainApplication.mainContext, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, false, object : ZangiPermissionUtils.OnPermissionResult {
                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, isCancel: Boolean) {
                }
            })){
            return
        }
        if (AVSession.hasActiveSession()) {
            return
        }
        val sInstance = ZangiEngine.getInstance()
        if (sInstance.zangiMediaRoutingService.isInGSMCall) {
            return
        }

        // The clock starts here, before capture begins on the main thread.
        startTime = System.currentTimeMillis()

        mainThread{
            try {
                isRecording = true
                if (recorder != null) recorder!!.start()
                startRecordTimer()
            } catch (ex: Exception) {
                // Resetting startTime makes getCurrentTime report 0 after a failed start.
                isRecording = false
                startTime = 0
                Log.e(TAG, ex.getLocalizedMessage())
            }
        }

    }

    fun stop() {
        startTime = 0
        averagePowerStep = 0f

        try {
            isRecording = false
            // A failing stop is only logged, so release and timer cleanup still run.
            if (recorder != null) recorder!!.stop()
        } catch (ex: Exception) {
            Log.e(TAG, ex.getLocalizedMessage())
        }
        recorder?.release()

        invalidateTimer()
    }

    private fun startRecordTimer() {
        recordTimer = ZTimer.schedule(0.1, true) { timerFired() }
    }

    fun getCurrentTime(): Long {
        // Returns milliseconds since record was called: started at 1000 and read at 3500 gives
        // 2500, and 0 when idle.
        return if (startTime == 0L) 0 else nowTime - startTime
    }

    val recorderVolume: Float
        get() {
            var volume = 0.0f
            try {
                // MediaRecorder reports the peak amplitude since the previous call, so every read
                // resets the window.
                val currentValue = if (recorder != null) recorder!!.maxAmplitude else 0.0f
                volume = currentValue.toFloat() / (VisualizerView.MAX_REPORTABLE_AMP / RANGE)
                // Clamps the result to the range 0–100.
                if (volume > 100) {
                    volume = 100f
                } else if (volume < 0) {
                    volume = 0f
                }
            } catch (e: IllegalStateException) {
                // recorder is not in a state to report amplitude; volume stays 0
            }

            // Every read appends to the list, even a 0 from an idle or failed recorder; a volume
            // of 40 stores 0.4.
            val recordPercentageFFT = volume/100
            recordFFTlist.add(recordPercentageFFT)
            return volume
        }

    fun timerFired() {
        delegate?.get()?.onRecordTimeChanged(getCurrentTime())
        // Volume is sampled only when metering is enabled and VoiceManager is not in the none
        // state.
        if (isMeteringEnabled && VoiceManager.state != VoiceManagerState.none) {
            notifyAveragePower()
        }
    }

}
