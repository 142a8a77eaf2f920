/*
 * Builds the conversation screen's toolbar: a contact avatar, a title, and a status line under the
 * title. The status line can switch between online, last-seen, group, typing, recording and
 * waiting-network texts. Unless isCall is set, construction builds the views, builds the fade
 * animations, and enables status updates only after a 1300 ms delay. setOnlineStatus is the main
 * entry point: it picks the text for a state, remembers it in lastStatus so PREV can restore it,
 * and decides whether the status line is shown. setStatus writes that text either directly or
 * through a fade-out/fade-in pair. Typing and recording indicators are created lazily in the
 * status row and report back through the delegate callbacks. Connection events arrive through
 * NotificationCenter observers registered on attach, and a dropped connection shows the
 * waiting-network text only after a 7-second grace period.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.RecordingObject
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.sms.RecordingAnimation
import com.zalrebex.project.screens.sms.TypingAnimation
import com.zalrebex.project.utils.SimpleTextView
import java.lang.ref.WeakReference
import java.util.GregorianCalendar

/**
 * With isCall true none of the child views are built and the delayed status callback is never
 * posted. In that case statusTextView stays uninitialized and titleView stays null, so only
 * members that check for this, such as changeConfiguration, can be used.
 */
class ConversationTitleView(context: Context?, isCall: Boolean) : Toolbar(context!!),
    TypingAnimation.TypingAnimationDelegate, RecordingAnimation.RecordingAnimationDelegate {
    var contactAvatar: AvatarImageView? = null
    var delegate: WeakReference<ConversationToolBarDelegate>? = null
    var titleView: SimpleTextView? = null
    lateinit var statusTextView: SimpleTextView
    val calendar = GregorianCalendar()
    /**
     * When false, setStatus writes text straight away instead of running the fade pair.
     */
    var isChangeWithAnimation = true
    private var bottomLayout: LinearLayout? = null
    /**
     * Holds the text last passed to setStatus outside the TYPING state. The fadeIn end listener
     * reads it, so it is the text shown once a fade completes.
     */
    var status: CharSequence? = null
        private set
    private var fadeIn: AlphaAnimation? = null
    private var fadeOut: AlphaAnimation? = null
    var titleLayout: LinearLayout? = null
    private var _typingView: TypingAnimation? = null
    private var _recordingView: RecordingAnimation? = null
    /**
     * Read by setStatus to choose between a direct write (TYPING) and a fade. setOnlineStatus
     * updates it only after its branch has run.
     */
    private var statusState = OnlineStatusEnum.TAB_FOR_INFO
    /**
     * The payload stored together with statusState while updates are held back. It is replayed
     * when the startup delay ends.
     */
    private var additional: Any = -1
    /**
     * Stays false until the 1300 ms startup callback runs; until then setOnlineStatus only records
     * requests.
     */
    private var isSetStatus = false
    /**
     * True while the waiting-network runnable is pending, so a second disconnect cannot post it
     * again.
     */
    private var isDuringDelay = false
    private var isNetwork = false
    /**
     * The last non-typing status text, restored by PREV. WAITING_NETWORK never writes it, so
     * restoring after an outage brings back the text from before the outage.
     */
    private var lastStatus: CharSequence? = null

    /**
     * GONE rather than INVISIBLE, so the title layout moves into the avatar's space when it is
     * hidden.
     */
    var isShowOrHideContactAvatar: Boolean = true
        set(value) {
            field = value
            contactAvatar?.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * PERSONAL has no branch of its own in setOnlineStatus. It leaves the text untouched, but it
     * still becomes statusState and the visibility rules are still re-evaluated.
     */
    enum class OnlineStatusEnum {
        ONLINE,
        TAB_FOR_INFO,
        LAST_VISIT,
        GROUP,
        SYSTEM_MESSAGE,
        TYPING,
        PREV,
        PERSONAL,
        WAITING_NETWORK,
        NOT_SHOW_STATUS
    }

    init {
        if (!isCall) {
            setBackgroundColor(
                ContextCompat.getColor(
                    context!!, R.color.app_tool_bar_main_color
                )
            )
            createContactAvatar()
            createTitleLayout()
            // statuses requested before this delay are stored and applied once it ends
            MainApplication.mainHandler.postDelayed({
                isSetStatus = true
                setOnlineStatus(statusState, additional)
            }, 1300)
            // Runs after createTitleLayout, so fadeIn and fadeOut are still null while the status
            // text is first set up. Both exist before the delayed callback fires.
            createAnimation()
        }
    }

    private fun createContactAvatar() {
        contactAvatar = AvatarImageView(context)
        val layoutParams = RelativeLayout.LayoutParams(
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0
        )
        layoutParams.safeMarginEnd = 10.getDp()
        contactAvatar?.layoutParams = layoutParams
        contactAvatar?.id = R.id.contact_row_image_avatar
        contactAvatar?.setAvatarSizeType(AvatarSizeType.SMALL)
        contactAvatar?.setDefaultImageResId(R.drawable.ic_default_contact_avatar)
        contactAvatar?.setObservers(true)
        // The delegate is held weakly, so if it has been collected the click does nothing.
        contactAvatar?.setOnClickListener {
            delegate?.get()?.onToolBarLayoutClick()
        }
        addView(contactAvatar)
    }

    interface ConversationToolBarDelegate {
        fun onToolBarLayoutClick()
    }

    /**
     * The first read creates the view and inserts it into bottomLayout. That layout must already
     * exist, or the !! in createRecordingView throws.
     */
    val recordingView: RecordingAnimation
        get() {
            if (_recordingView == null) {
                createRecordingView()
            }
            return _recordingView!!
        }

    /**
     * actionValue 1 starts the indicator; any other value stops it. A group recording shows the
     * recorder names, while a one-to-one recording shows a fixed string. Because statusState is
     * not TYPING here, the new text fades in.
     */
    fun onRecordingAction(actionValue: Int, recordingObject: RecordingObject? = null) {
        when (actionValue) {
            1 -> {
                recordingView.recordingEvent(
                    RecordingAnimation.RecordingState.START,
                    recordingObject
                )
                val status: String = if (recordingObject?.isGroup() == true) {
                    recordingView.recordingUsers
                } else {
                    val recordingAudioText = context.resources.getString(R.string.recording_audio_text)
                    recordingAudioText
                }
                setStatus(status)
            }

            else -> {
                // Uses the backing field so that stopping never creates a view just to stop it.
                _recordingView?.recordingEvent(RecordingAnimation.RecordingState.STOP, recordingObject)
            }
        }
    }

    val typingView: TypingAnimation
        get() {
            if (_typingView == null) {
                createTypingView()
            }
            return _typingView!!
        }

    /**
     * Reached from setOnlineStatus(TYPING) after statusState has already been set to TYPING. As a
     * result, setStatus writes the typing text directly with no fade and without changing the
     * status field.
     */
    fun onTypingAction(actionValue: Int, typingObject: TypingObject? = null) {
        when (actionValue) {
            1 -> {
                typingView.typingEvent(TypingAnimation.TypingState.START, typingObject)
                val status = if (typingObject?.isGroup == true) {
                    typingView.getTypingUsers()
                } else {
                    context.resources.getString(
                        R.string.subtitle_typing
                    )
                }
                setStatus(status)
            }

            else -> {
                // Every non-typing branch of setOnlineStatus calls this with 0, so any running
                // typing indicator is stopped before the text is replaced.
                _typingView?.typingEvent(TypingAnimation.TypingState.STOP, typingObject)
            }
        }
    }

    fun setOnlineStatus(_anEnum: OnlineStatusEnum, _additional: Any, typingObject: TypingObject? = null) {
        var status: CharSequence = ""
        if (!isSetStatus) {
            if (_anEnum != OnlineStatusEnum.PREV && _anEnum != OnlineStatusEnum.TYPING) {
                statusState = _anEnum
                additional = _additional
            }
            return
        }
        when (_anEnum) {
            OnlineStatusEnum.ONLINE -> {
                onTypingAction(0, typingObject)
                setStatus(context.getString(R.string.online))
                lastStatus = context.getString(R.string.online)
            }

            OnlineStatusEnum.GROUP -> {
                onTypingAction(0, typingObject)
                // GROUP and LAST_VISIT require a String in _additional; any other type fails this
                // cast.
                setStatus(_additional as String)
                lastStatus = _additional
            }

            OnlineStatusEnum.SYSTEM_MESSAGE -> {
                onTypingAction(0, typingObject)
                setStatus("")
                lastStatus = ""
            }

            OnlineStatusEnum.LAST_VISIT -> {
                onTypingAction(0, typingObject)
                setStatus(_additional as String)
                lastStatus = _additional
            }

            OnlineStatusEnum.TAB_FOR_INFO -> {
                onTypingAction(0, typingObject)
                setStatus(context.getString(R.string.tab_for_info_contact))
                lastStatus = context.getString(R.string.tab_for_info_contact)
            }

            OnlineStatusEnum.TYPING -> {
                statusState = _anEnum
                onTypingAction(1, typingObject)
            }

            // statusState still holds the previous value at this point. When leaving TYPING, the
            // restore therefore takes setStatus's direct path and appears instantly. If no text
            // was ever remembered, an empty text is used.
            OnlineStatusEnum.PREV -> {
                onTypingAction(0, typingObject)
                status = lastStatus ?: status
                setStatus(status)
            }

            // lastStatus is deliberately left unchanged, so a later PREV returns to the text shown
            // before the connection dropped.
            OnlineStatusEnum.WAITING_NETWORK -> {
                onTypingAction(0, typingObject)
                setStatus(context.resources.getString(R.string.waiting_network))
            }

            // Only hides the view; the text and the status field are kept.
            OnlineStatusEnum.NOT_SHOW_STATUS -> {
                statusTextView.visibility = View.GONE
            }

            else -> {}
        }
        // Assigned after the branch, so any setStatus call made inside a branch saw the previous
        // state.
        statusState = _anEnum
        val currentConversation = ConversationManager.currentConversation
        // For an ordinary conversation, the status shows only when the status field is non-empty
        // and the state is not NOT_SHOW_STATUS; for example, SYSTEM_MESSAGE stores an empty text
        // and hides it. For server, personal or system conversations, or when there is no current
        // conversation, the status shows only in GROUP. Typing text never updates the status
        // field, so during typing visibility follows the earlier text.
        if (currentConversation != null && !currentConversation.isFromServer && !currentConversation.isPersonal && !currentConversation.isSystemMessage) {
            if (this.status.isNullOrEmpty() || statusState == OnlineStatusEnum.NOT_SHOW_STATUS) {
                statusTextView.visibility = View.GONE
            } else {
                statusTextView.visibility = View.VISIBLE
            }
        } else {
            if (statusState == OnlineStatusEnum.GROUP) {
                statusTextView.visibility = View.VISIBLE
            } else {
                statusTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing when the view already shows this text. Outside TYPING the new text is stored,
     * and the fadeIn end listener writes it. If several calls arrive during one fade, only the
     * last text appears.
     */
    fun setStatus(status: CharSequence?) {
        if (statusTextView.text != status) {
            if (statusState == OnlineStatusEnum.TYPING) {
                statusTextView.clearAnimation()
                statusTextView.text = status
            } else {
                this.status = status
                if (isChangeWithAnimation) {
                    // the text is replaced when the fade-in animation ends
                    statusTextView.clearAnimation()
                    statusTextView.startAnimation(fadeIn)
                } else {
                    statusTextView.text = status
                }
            }
        }
    }

    /**
     * Stops any fade, restores the remembered text, and cancels a pending waiting-network check.
     * It then clears the flag so the next disconnect can schedule a new check.
     */
    fun cancelAnimation() {
        statusTextView.clearAnimation()
        setOnlineStatus(OnlineStatusEnum.PREV, -1)
        this.removeCallbacks(runnable)
        isDuringDelay = false
    }

    /**
     * The isInitialized check covers the isCall mode, where the status view is never created.
     */
    fun changeConfiguration() {
        if (this::statusTextView.isInitialized) {
            statusTextView.multiLine = false
            statusTextView.isElipSizeEnd = true
        }
        titleView?.multiLine = false
        titleView?.isElipSizeEnd = true
    }

    /**
     * Always makes the avatar visible. A null or system conversation gets a bundled bitmap. A
     * conversation with no contacts loads by conversation jid and group flag. Otherwise the first
     * contact's identifier is used.
     */
    fun configureAvatar(conversation: Conversation?) {
        contactAvatar?.visibility = VISIBLE
        if (conversation == null || conversation.isSystemMessage) {
            contactAvatar?.setBackgroundResource(0)
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)
            contactAvatar?.setBitmapToView(bitmap)
        } else if (conversation.contactNumber == null || conversation.contactNumber!!.contacts == null || conversation.contactNumber!!.contacts.size == 0) {
            contactAvatar?.loadAvatar(conversation.conversationJid, conversation.isGroup)
        } else {
            contactAvatar?.loadAvatar(
                conversation.contactNumber!!.contacts[0].identifire
            )
        }
    }

    /**
     * A reconnect restores the text immediately but leaves any pending check in place. For
     * example, with a drop at 0 s and a reconnect at 3 s, the runnable still fires at 7 s, sees
     * isNetwork true, and restores again. A second drop at 5 s posts nothing because isDuringDelay
     * is still set.
     */
    fun connectionStatusChanged(value: Boolean) {
        if (value) {
            isNetwork = value
            setOnlineStatus(OnlineStatusEnum.PREV, -1)
        } else {
            isNetwork = value
            if (titleLayout != null && titleLayout!!.visibility == VISIBLE && !isDuringDelay) {
                isDuringDelay = true
                this.postDelayed(runnable, 7000)
            }
        }
    }

    // shows the waiting-network status only if the connection is still down after the delay
    val runnable = Runnable {
        // Cleared first so that a disconnect after this point can schedule a fresh check.
        isDuringDelay = false
        Log.info("WAITING_NETWORK ", "connectionStatusChanged -> finish async task")
        if (!isNetwork) {
            Log.info("WAITING_NETWORK ", "connectionStatusChanged -> async task isConnected = false")
            setOnlineStatus(OnlineStatusEnum.WAITING_NETWORK, -1)
            contentInsetStartWithNavigation = 0
        } else {
            setOnlineStatus(OnlineStatusEnum.PREV, -1)
        }
    }

    /**
     * Observers exist only while the view is attached, so events never reach a detached toolbar.
     * The group image handler evicts the small-size avatar cache entry for the current
     * conversation's jid, so the next load fetches a fresh image.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED
        ) { o ->
            connectionStatusChanged(o as Boolean)
        }
        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationType.GROUP_IMAGE_CHANGED
        ) {
            val currentConversation = ConversationManager.currentConversation
            val jid = currentConversation?.conversationJid
            CacheManager.removeFromCache("$jid${AvatarManager.getAvatarSize(AvatarSizeType.SMALL)}")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes every observer registered by this view, including both added on attach.
        NotificationCenter.removeObserver(this)
    }

    /**
     * fadeIn dims the text from 1 to 0.2 over 250 ms, and fillAfter holds it dim. Its end listener
     * swaps in the status field and starts fadeOut back to full opacity. The text therefore
     * changes at the dimmest point, and a full change takes about 500 ms.
     */
    fun createAnimation() {
        val duration = 250
        fadeIn = AlphaAnimation(1F, 0.2F)
        fadeIn!!.interpolator = DecelerateInterpolator()
        fadeIn!!.duration = duration.toLong()
        fadeIn!!.fillAfter = true
        fadeOut = AlphaAnimation(0.2F, 1F)
        fadeOut!!.interpolator = AccelerateInterpolator()
        fadeOut!!.duration = duration.toLong()
        fadeIn!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation) {
                statusTextView.text = status
                statusTextView.clearAnimation()
                statusTextView.startAnimation(fadeOut)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    override fun startAnimatingRecording() {}

    /**
     * Restores the text shown before the recording started.
     */
    override fun stopAnimatingRecording() {
        setOnlineStatus(OnlineStatusEnum.PREV, -1)
    }

    /**
     * Replaces the status with the updated list of recorders while recording continues.
     */
    override fun recordingCountChanged() {
        setStatus(recordingView.recordingUsers)
    }

    override fun startAnimatingTyping() {}

    /**
     * Restores the text shown before the typing started.
     */
    override fun stopAnimatingTyping() {
        setOnlineStatus(OnlineStatusEnum.PREV, -1)
    }

    override fun typingCountChanged() {
        setStatus(typingView.getTypingUsers())
    }

    /**
     * The indicator is 35 dp wide and starts hidden. In RTL layouts it takes weight 1 and is
     * appended after the status text; otherwise it is inserted at index 0, before the status text.
     * Its delegate points back to this toolbar, so the typing callbacks below receive its events.
     */
    fun createTypingView() {
        val isRtl = OrientationManager.isRtl()
        _typingView = TypingAnimation(context)
        val pLayout1 = LinearLayout.LayoutParams(35.getDp(), LayoutParams.WRAP_CONTENT)
        pLayout1.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            pLayout1.weight = 1F
        }
        _typingView!!.setPadding(
            0,
            0,
            MainApplication.mainContext.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size)
                ?: 0,
            0
        )
        _typingView!!.adjustViewBounds = true
        _typingView!!.layoutParams = pLayout1
        _typingView!!.clearAnimation()
        _typingView!!.setAnimation("typing.json")
        _typingView!!.delegate = WeakReference(this)
        _typingView!!.visibility = GONE
        if (isRtl) {
            bottomLayout!!.addView(_typingView)
        } else {
            bottomLayout!!.addView(_typingView, 0)
        }
    }

    /**
     * Same placement as the typing view, but it fills the row's height, is centred, and crops its
     * frames to fill its bounds.
     */
    fun createRecordingView() {
        val isRtl = OrientationManager.isRtl()
        _recordingView = RecordingAnimation(context)
        val pLayout1 = LinearLayout.LayoutParams(35.getDp(), LayoutParams.MATCH_PARENT)
        pLayout1.gravity = Gravity.CENTER
        if (isRtl) {
            pLayout1.weight = 1F
        }
        _recordingView!!.setPadding(
            0,
            0,
            MainApplication.mainContext.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size)
                ?: 0,
            0
        )
        _recordingView!!.adjustViewBounds = true
        _recordingView!!.layoutParams = pLayout1
        _recordingView!!.scaleType = ImageView.ScaleType.CENTER_CROP
        _recordingView!!.clearAnimation()
        _recordingView!!.setAnimation("recording_white.json")
        _recordingView!!.delegate = WeakReference(this)
        _recordingView!!.visibility = GONE
        if (isRtl) {
            bottomLayout!!.addView(_recordingView)
        } else {
            bottomLayout!!.addView(_recordingView, 0)
        }
    }

    /**
     * titleLayout must already exist. The status text becomes the row's first child, and the
     * lazily created indicators are later placed before or after it.
     */
    fun createBottomLayout() {
        bottomLayout = LinearLayout(context)
        bottomLayout!!.orientation = LinearLayout.HORIZONTAL
        createStatusTextView()
        titleLayout!!.addView(bottomLayout)
    }

    /**
     * Sets the initial text on the view, in status and in lastStatus together, so a later PREV
     * restores it.
     */
    fun createStatusTextView() {
        statusTextView = SimpleTextView(context)
        val pLayout1 = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        // This margin is 5 raw pixels, not converted with getDp.
        pLayout1.topMargin = 5
        if (OrientationManager.isRtl()) {
            // In RTL layouts the status text takes weight 15 against the indicators' weight 1.
            pLayout1.weight = 15F
        }
        statusTextView.layoutParams = pLayout1
        statusTextView.textColor = ContextCompat.getColor( context, R.color.color_white )
        statusTextView.textSize = 13
        // The flag is consumed here, so only this one construction uses the member-count text. If
        // the flag is set and the conversation is not a group call, the text is 0 / 1000 followed
        // by the members word. With no conversation or a group call it is 0 / 3, and the line
        // starts hidden.
        if (Constants.IS_FAB_BUTTON_SELECTED || ConversationManager.currentConversation == null || ConversationManager.currentConversation!!.isGroupCall) {
            Constants.IS_FAB_BUTTON_SELECTED = false
            var convoCounts: String
            convoCounts = if (ConversationManager.currentConversation != null && !ConversationManager.currentConversation!!.isGroupCall) {
                String.format(
                    "%s / %s",
                    0,
                    "1000 " + context.resources.getString(R.string.members_lowercase_text)
                )
            } else {
                String.format(
                    "%s / %s",
                    0,
                    "3 " + context.resources.getString(R.string.members_lowercase_text)
                )
            }
            statusTextView.multiLine = false
            statusTextView.isElipSizeEnd = true
            statusTextView.visibility = View.GONE
            statusTextView.text = convoCounts
            setStatus(convoCounts)
            status = convoCounts
            lastStatus = status
        } else {
            statusTextView.text = context.getString(R.string.tab_for_info_contact)
            setStatus(context.getString(R.string.tab_for_info_contact))
            status = context.getString(R.string.tab_for_info_contact)
            lastStatus = status
        }
        bottomLayout!!.addView(statusTextView)
        contentInsetStartWithNavigation = 0
        val currentConversation = ConversationManager.currentConversation
        if (currentConversation != null) {
            // Server, personal and system conversations start with the status line hidden.
            if (currentConversation.isFromServer || currentConversation.isPersonal || currentConversation.isSystemMessage) {
                statusTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the title above the status row inside a vertical layout, then adds the layout to the
     * toolbar after the avatar. Clicks are ignored during a group call and are otherwise forwarded
     * to the delegate.
     */
    fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )
        titleLayout!!.setLayoutParams(layoutParams)
        titleLayout!!.gravity = Gravity.CENTER_VERTICAL
        titleLayout!!.setOnClickListener {
            if (ConversationManager.currentConversation != null && ConversationManager.currentConversation!!.isGroupCall) {
                return@setOnClickListener
            }
            delegate?.get()?.onToolBarLayoutClick()
        }
        titleLayout!!.setPadding(
            0,
            0,
            MainApplication.mainContext.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0,
            0
        )
        titleLayout!!.setOrientation(LinearLayout.VERTICAL)
        createTitleView()
        createBottomLayout()
        addView(titleLayout)
    }

    fun createTitleView() {
        val isRtl = OrientationManager.isRtl()
        titleView = SimpleTextView(context)
        val pLayout1 = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        titleView!!.textColor = ContextCompat.getColor( context, R.color.color_white )
        titleView!!.layoutParams = pLayout1
        titleView!!.textSize = 17
        titleView!!.multiLine = false
        titleView!!.isElipSizeEnd = true
        titleView!!.text = "  "
        val typeface =
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        titleView!!.typeface = typeface
        contentInsetStartWithNavigation = 0
        titleLayout!!.addView(titleView)
    }

    /**
     * A null title is stored as an empty text. Both accessors need titleView to exist, so they
     * cannot be used on a toolbar built with isCall.
     */
    var conversationTitle: CharSequence?
        get() = titleView!!.text
        set(conversationTitle) {
            titleView!!.text = conversationTitle ?: ""
        }
}
