/*
 * Builds the subviews of a voice-recording bar on demand and caches them behind the delegate
 * interface. Each subview is created on first access, given a frame from uiFrame, added to the
 * host view held weakly in view, and then returned from its backing field. Button and lock taps
 * call handler methods on the host view, so they only act while the host is alive. Frames come
 * from a VoiceRecordViewFrame that gets a weak back reference at construction, and layoutSubviews
 * reapplies them to views that already exist, chosen by VoiceManager.state.
 */
package com.zalrebex.project.voice.ui

import android.content.Context
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.ZFramework.Font
import com.zalrebex.project.core.ZFramework.FontManager
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.ZFramework.ZLabel
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.color.managers.Color
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.R
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.frames.VoiceRecordViewFrame
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

class VoiceRecordViewUI: VoiceRecordViewUIDelegate {
    /**
     * Held weakly so this object does not keep the host alive. Every use goes through get() with
     * safe calls, so once the reference is cleared, adding views and tap handlers silently do
     * nothing.
     */
    var view: WeakReference<VoiceRecordView?>? = null
    var uiFrame: VoiceRecordViewFrame = VoiceRecordViewFrame()
    var sliderLabelUI: VoiceAnimationLabel? = null
    /**
     * Unlike the other backing fields this one is public. microphoneImageViewUI builds a new
     * button whenever it is null.
     */
    var _microphoneImageView: VoiceRecButton? = null
    private var _cancelRecordButton: ZButton? = null
    private var _containerView: ZView? = null
    private var _slideView: ZView? = null
    private var _deleteAudioButton: ZButton? = null
    private var _voiceMoveView: ZView? = null
    private var _lockView: VoiceLockView? = null
    private var _timeLabel: ZLabel? = null
    var id: String = ""

    constructor() {
        // Gives the frame object a weak reference back to this instance, so neither object holds
        // the other strongly.
        this.uiFrame.ui = WeakReference(this)
    }

    private fun createSliderLabel() {
        // Starts from a default CGRect. sizeToFit below sizes the label to its text, and slideView
        // sets its final frame afterwards.
        val rect = CGRect()
        // Force-unwraps _slideView, so this may only run after _slideView is assigned; otherwise
        // it throws.
        this.sliderLabelUI = VoiceAnimationLabel(rect, this.context)
        this.sliderLabelUI?.textColor = Color.instance.conversationTextViewPlaceholderColor
        // Uses an empty string when no resources are available.
        this.sliderLabelUI?.text = this.context.resources?.getString(R.string.slide_to_cancel) ?: ""
        this.sliderLabelUI?.font = Font(FontManager.fontDisplayRegular(), 15F)
        this.sliderLabelUI?.sizeToFit()
        _slideView!!.addView(sliderLabelUI!!)
    }

    override val containerView: ZView
        get() {
            // Built only once. If the host is missing on first access, the container is created
            // but never attached later, so read it only after view is set.
            if (_containerView == null) {
                _containerView = ZView(context)
                // Colours use the conversation screen's context when one exists, otherwise the
                // application context.
                _containerView?.setBackgroundColor(Color.instance.getMessageInputEditTextColor((ConversationManager.conversationScreenRef?.get()?.context ?: MainApplication.mainContext)))
                _containerView?.frame = uiFrame.containerViewFrame

                this.view?.get()?.addView(_containerView!!)
                this.view?.get()?.sendSubview(_containerView!!)
            }
            return _containerView!!
        }

    val context: Context
        get() {
            // Uses the host view's context, and the application context while no host is set or it
            // has been collected.
            return if (view?.get() != null) {
                view?.get()!!.context
            } else {
                MainApplication.mainContext
            }
        }

    val audioPlayerUI: VoiceAudioPlayerView? get() {
        return ConversationManager.conversationScreenRef?.get()?.bottomSheet?.audioPlayerView
    }

    val bounds: CGRect
        get() {
            return this.uiFrame.bounds
        }

    val frame: CGRect
        get() {
            return this.uiFrame.frame
        }

    val cancelRecordButtonUI: ZButton
        get() {
            // The button starts hidden. Its tap handler reaches the host through the weak
            // reference, so a tap after the host is gone does nothing.
            if (_cancelRecordButton == null) {
                _cancelRecordButton = ZButton(this.uiFrame.cancelRecordButtonFrame, this.context)
                _cancelRecordButton?.setTitle(this.context.resources.getString(R.string.cancel))
                _cancelRecordButton?.setTitleColor(Color.instance.myAppColor, UIControlState.normal)
                _cancelRecordButton?.addTarget {
                    view?.get()?.onCancelRecordButtonClick()
                }

                _cancelRecordButton?.isHidden = true
                this.view?.get()?.addView(_cancelRecordButton!!)
                this.view?.get()?.bringSubview(_cancelRecordButton!!)
            }

            return _cancelRecordButton!!
        }

    val timeLabelUI: ZLabel get() {
        // The label starts hidden and takes its frame from uiFrame.timeLabelFrame, with both
        // colours resolved through the same context fallback as the container.
        if (_timeLabel == null) {
            _timeLabel = ZLabel(this.context)
            _timeLabel?.textColor = Color.instance.getBlackTextColor(ConversationManager.conversationScreenRef?.get()?.context ?: MainApplication.mainContext)
            _timeLabel?.setClipsToBounds(true)
            _timeLabel?.font = Font(FontManager.fontDisplayRegular(),  15F)
            _timeLabel?.setBackgroundColor(Color.instance.getMessageInputEditTextColor(ConversationManager.conversationScreenRef?.get()?.context ?: MainApplication.mainContext))
            _timeLabel?.isHidden = true
            _timeLabel?.setFrame(uiFrame.timeLabelFrame)
            this.view?.get()?.addView(_timeLabel!!)
        }

        return _timeLabel!!
    }

    override val timeLabel: ZLabel
        get() {
            return timeLabelUI
        }

    fun getVoiceMoveView(): ZView {
        // Builds the view only when none is cached; getVoiceViewMoveView stores the result itself.
        if (_voiceMoveView == null) {
            _voiceMoveView = getVoiceViewMoveView()
        }

        return _voiceMoveView!!
    }

    val microphoneImageViewUI: VoiceRecButton
        get() {
            if (_microphoneImageView == null) {
                _microphoneImageView = VoiceRecButton(this.context)
                _microphoneImageView?.setImage(UIImage(R.drawable.keyboard_mic_active))
                _microphoneImageView?.isHidden = true
                // The frame is not set on the button here. Positioning is left to uiFrame through
                // setMicraphoneImageViewFrame.
                this.uiFrame.setMicraphoneImageViewFrame()
                this.view?.get()?.addView(_microphoneImageView!!)

            }

            return _microphoneImageView!!
        }

    override val slideView: ZView
        get() {
            if (_slideView == null) {
                // _slideView must be assigned before createSliderLabel runs, because that method
                // adds the label into it.
                _slideView = ZView(this.context)
                _slideView?.isHidden = true
                this.createSliderLabel()

                _slideView?.setFrame(this.uiFrame.slideViewFrame)
                // The frames are applied after the label exists, so the sizeToFit size is replaced
                // by uiFrame.sliderLabelFrame.
                sliderLabelUI?.setFrame(this.uiFrame.sliderLabelFrame)
                this.view?.get()?.addView(_slideView!!)
                this.view?.get()?.sendSubview(_slideView!!)
                // Reading containerView here creates the container if needed. Its sendSubview call
                // comes after the slide view's, which fixes the order of the two.
                this.view?.get()?.sendSubview(containerView)
            }

            return _slideView!!
        }

    override val sliderLabel: VoiceAnimationLabel?
        get() {
            return this.sliderLabelUI
        }

    override val cancelRecordButton: ZButton
        get() {
            return this.cancelRecordButtonUI
        }

    override val mainView: ZView?
        get() {
            return view?.get()
        }

    override val audioPlayer: VoiceAudioPlayerView?
        get() {
            return audioPlayerUI
        }

    override val toggleTrashView: ConversationToolbarLeftButton?
        get() {
            // Returns null when no conversation screen or bottom sheet is reachable.
            return getToggleTrashViewUI()
        }

    fun getVoiceViewMoveView(): ZView {
        // Each call builds and adds a new view and replaces the cached one. getVoiceMoveView calls
        // it only when nothing is cached, and layoutSubviews goes through that cached path.
        _voiceMoveView = ZView(context)
        _voiceMoveView?.setFrame(uiFrame.voiceMoveViewFrame)
        this.view?.get()?.addView(_voiceMoveView!!)
        return _voiceMoveView!!
    }

    override val deleteAudioButton: ZButton
        get() {
            return deleteAudioButtonUI
        }

    val deleteAudioButtonUI: ZButton get() {
        if (_deleteAudioButton == null) {
            val image = UIImage(R.drawable.delete_voice)
            // Created with an empty rect; the real frame comes from uiFrame.deleteAudioButtonFrame
            // just below.
            _deleteAudioButton = ZButton(CGRect(), context)
            _deleteAudioButton?.setImage(image, UIControlState.normal)
            _deleteAudioButton?.setFrame(uiFrame.deleteAudioButtonFrame)
            _deleteAudioButton?.addTarget {
                view?.get()?.onDeleteAudioButton()
            }
            // Starts hidden, like the other controls. A tap forwards to the host's
            // onDeleteAudioButton.
            _deleteAudioButton!!.isHidden = true
            this.view?.get()?.addView(_deleteAudioButton!!)
        }

        return _deleteAudioButton!!
    }

    override val lockView: VoiceLockView
        get() {
            return this.lockViewUI
        }


    val containerViewUI: ZView
        get() {
            return this.containerView
        }

    val slideViewUI: ZView
        get() {
            return this.slideView
        }

    override val microphoneImageView: VoiceRecButton
        get() {
            return this.microphoneImageViewUI
        }

    fun getToggleTrashViewUI(): ConversationToolbarLeftButton? {
        return ConversationManager.conversationScreenRef?.get()?.bottomSheet?.plusButton
    }

    val lockViewUI: VoiceLockView
        get() {
            if (_lockView == null) {
                _lockView = VoiceLockView(this.context)
                _lockView?.setFrame(uiFrame.lockViewFrame)
                // A tap on the lock forwards to the host's onStopRecordButtonClick.
                _lockView?.addTarget {
                    view?.get()?.onStopRecordButtonClick()
                }
                this.view?.get()?.addView(_lockView!!)
                this.view?.get()?.sendSubview(_lockView!!)
            }

            return _lockView!!
        }

    fun layoutSubviews() {
        // Always reframes the move view, creating it on the first layout. Only views already held
        // in backing fields are reframed, so layout never creates the lock, container or delete
        // views. For example, in the none state with the delete button never read,
        // _deleteAudioButton is null and its line is skipped.
        getVoiceMoveView().setFrame(this.uiFrame.voiceMoveViewFrame)
        // Only the player and none states are handled. In any other state, layout touches only the
        // move view.
        if (VoiceManager.state == VoiceManagerState.player) {
            _lockView?.setFrame(this.uiFrame.lockViewFrame)
            this.uiFrame.setMicraphoneImageViewFrame()
        } else if (VoiceManager.state == VoiceManagerState.none) {
            _containerView?.setFrame(uiFrame.containerViewFrame)
            _lockView?.setFrame(uiFrame.lockViewFrame)
            _deleteAudioButton?.setFrame(uiFrame.deleteAudioButtonFrame)
        }
    }
}
