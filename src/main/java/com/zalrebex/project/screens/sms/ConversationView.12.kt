package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.show
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageAnimation
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AndroidUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.google.android.material.appbar.AppBarLayout

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
    ConversationScreen.ConversationScreenDelegate,
    ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {

    val TAG: String = ConversationView::class.java.canonicalName

    private var _count = 0
    val count: Int
        get() = _count

    private var appBar: AppBarLayout? = null
    var bottomSheet: BottomSheet? = null
    var conversation: Conversation? = null
    internal var conversationAdapter: ConversationAdapter? = null
    var conversationScreen: ConversationScreen? = null
    var conversationTitleView: ConversationTitleView? = null
    internal var imageBrowser: ImageBrowser? = null
    var isForceDeleteReplyView = false
    internal var presenter: IConversationPresenter? = null
    private var recordTimer: CountDownTimer? = null
    private var toolBarRLayout: RelativeLayout? = null

	override fun gifPreviewDestroyed() {
        appBar?.show()
    }

    override fun getGifLayout(): GifLinearLayout? {
        return conversationScreen!!.gifsLinearLayout
    }

    // The keypad counts as open when it covers more than 15% of the root view's height.
    val keypadIsOpen: Boolean
        get() {
            val conversationScreen = this.conversationScreen
            var isOpen = false
            if (conversationScreen != null) {
                val rect = Rect()
                conversationScreen.getWindowVisibleDisplayFrame(rect)
                val height = conversationScreen.rootView.height
                // Worked example: root height 2000 px and visible frame bottom 1200 px leaves 800
                // px covered, which exceeds 300 px (15%), so the keypad counts as open. With no
                // conversationScreen the result is always false.
                if ((height - rect.bottom).toDouble() > height.toDouble() * 0.15) {
                    isOpen = true
                }
            }
            return isOpen
        }

    override fun hasInputText(): Boolean {
        val length = bottomSheet?.messageInput?.text?.length ?: 0
        return length > 0
    }

    protected fun hideCallBackProgress() {
        conversationScreen?.callBackProgressLayout?.visibility = View.GONE
        HomeActivity.tabLayout.isEnabled = true
        enableDisableView(conversationScreen, true)
    }

    override fun groupEvent(conversation: Conversation, action: String) {
        // Group callbacks may arrive off the main thread, so the UI update is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post(object : Runnable {

            override fun run() {
                if (this@ConversationView.conversation == null) {
                    return
                }
                // Events for any other conversation are dropped by comparing conversationFildId.
                // Actions not listed below are ignored.
                if (this@ConversationView.conversation?.conversationFildId != conversation.conversationFildId) {
                    return
                }
                when (action) {
                    "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_JOIN_ROOM" -> {
                        updateGroupChatUi(conversation)
                    }
                    "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER" -> {
                        updateGroupChatUi(conversation)
                    }
                    "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM" -> {
                        updateGroupChatUi(conversation)
                    }
                }
            }
        })
    }

    fun isShowInfoButton(off: Boolean) {
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(off, ConversationViewExtendBarTags.INFO_BUTTON.value)
    }

    fun isShowReplyButton(off: Boolean) {
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(off, ConversationViewExtendBarTags.REPLY_BUTTON.value)
    }

    fun isShowCopyButton(off: Boolean) {
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(off, ConversationViewExtendBarTags.COPY_BUTTON.value)
    }

    override fun leavedFromConversation() {
        if (conversation != null && conversation!!.zangiGroup != null && conversation!!.zangiGroup!!.actualMembers != null) {
            // Hides the kick layout when the current user is listed with the OWNER role and shows
            // it otherwise. Nothing changes when the group or its member list is null.
            if (conversation!!.zangiGroup!!.actualMembers!!.contains(ChatMember(username, MemberRole.OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
    }

    override fun kickBottomonClick() {
        val alert = AlertDialogUtils.getAlertDialog(context)
        alert.setMessage(getString(R.string.deleted_from_group_text))
        alert.setCancelable(true)
        alert.setNegativeButton(getString(R.string.cancel).toUpperCase(), DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        alert.setPositiveButton(getString(R.string.deleted_from_group_button_action_text).toUpperCase(), DialogInterface.OnClickListener { dialog, which ->
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_DELETED, conversation?.conversationJid)
            isDeleteContact("Converstionview")
            presenter?.deleteConversation(conversation)
            onBack()
        })
        val alertDialog = alert.create()
        alertDialog.show()
        val window = alertDialog.window
        // Sized after show(): the width comes from AlertDialogUtils and the height wraps the
        // content.
        window!!.setLayout(AlertDialogUtils.getAlertSize(), LinearLayout.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(alertDialog)
    }

    override fun isChangeWithAnimation(flag: Boolean) {
        conversationTitleView?.let {
            it.isChangeWithAnimation = flag
        }
    }

    override fun memoryIsFull() {
        Handler(Looper.getMainLooper()).post(MemoryIsFullRunnable(this))
    }

    internal class MemoryIsFullRunnable(var fragment: ConversationView) : Runnable {

        override fun run() {
            // The fragment may be detached by the time this runs, so the alert is skipped without
            // an activity.
            val activity = fragment.activity ?: return

            // Set before yesClick so the returned action sees the forced reply deletion. The
            // action runs only if yesClick returns one.
            fragment.isForceDeleteReplyView = true
            fragment.yesClick("recoverMessage")?.invoke()

            AndroidUtils.showMemoryFullAlert(activity)
        }
    }

    override fun messageDeleted(msgId: String) {
        // The message is looked up by id before the task starts. The task runs on the shared
        // mainExecutor, not AsyncTask's default serial executor.
        val task: AsyncTask<ZangiMessage, Void, ZangiMessage> = RecalculateMessageWidthTask(this)
        task.executeOnExecutor(MainApplication.mainExecutor, presenter?.getMessageById(msgId))
    }

    override fun messageEdited(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // Cached width and smiley entries for this id are dropped before updateItem, so
                // the edited text is measured again.
                conversationAdapter?.dynamicWidthMap?.remove(message.msgId)
                conversationAdapter?.smiliesMap?.remove(message.msgId)
                conversationAdapter?.updateItem(message)
                conversationAdapter?.notifyDataSetChanged()
            }
        })
    }

    fun hideToolbarSearchView(v: View?) {
        v?.visibility = View.GONE
        // toolBarRLayout must already be set here, or this throws.
        toolBarRLayout!!.removeView(v)
    }

    fun isFragmentVisible(): Boolean {
        val mainActivity = activity ?: return false

        val manager = mainActivity.supportFragmentManager ?: return false

        // With an empty back stack there is no top entry, so the view is treated as not visible.
        if (manager.backStackEntryCount == 0) {
            return false
        }

        val fragmentName = manager.getBackStackEntryAt(manager.backStackEntryCount - 1)

        // True only when the top back stack entry's tag resolves to this fragment and isInFront is
        // set.
        if (manager.findFragmentByTag(fragmentName.name) == this && isInFront) {
            return true
        }

        return false
    }

    fun imageBrowserIsOpen(activity: FragmentActivity?): Boolean {
        // With more than one entry and an open image browser, the browser is closed without
        // animation, its reference is cleared and the back press counts as handled.
        if (activity != null && activity.supportFragmentManager.backStackEntryCount > 1 && imageBrowser != null) {
            if (imageBrowser != null) {
                ImageAnimation.closeImageBrowser(imageBrowser!!, false)
                closeImageBrowser()
            }
            imageBrowser = null
            return true
        }
        // Otherwise one entry is popped, but only while the state is not saved, since popping
        // after onSaveInstanceState throws. Errors from the pop are swallowed and the result stays
        // false.
        if (activity != null && activity.supportFragmentManager.backStackEntryCount > 1 && !activity.supportFragmentManager.isStateSaved) {
            try {
                activity.supportFragmentManager.popBackStackImmediate()
            } catch (e: Exception) {
            }

        }

        return false
    }

    fun hideLockView(isAudioRecord: Boolean) {
        getLottieAnimationView()?.visibility = View.GONE
        getLottieAnimationView()?.cancelAnimation()
        getLottieAnimationView()?.setAnimationProgress(0f)
        // The no-argument Handler uses the calling thread's looper, so this must run on a looper
        // thread. Clipping is restored 200 ms after the lock view hides.
        Handler().postDelayed(object : Runnable {

            override fun run() {
                bottomSheet?.clipChildren = true
            }
        }, 200)
    }

    fun hideRecorderVisualizerView() {
        // The timer is cancelled and cleared so it cannot fire later, then voice recording is
        // enabled again.
        recordTimer?.cancel()

        recordTimer = null
        ConversationManager.setVoiceRecordingEnabled(true)
    }

    override fun hideConversationTitleContactAvatar() {
        conversationTitleView?.setShowOrHideContactAvatar(false)
    }

    override fun mediaFileConverte(state: ZangiMessagingService.MediaFileState, progress: Int, msgId: String, parentId: Long) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                conversationAdapter?.updateVideoCompressionItem(msgId, state, progress, parentId)
            }
        })
    }

    var isBlocked = false

    var isInSearchMode = false
    var xStart = 0f
    var yStart = 0f
    var scrollStart = false
    var youtubeVideoPlayingMode = false



    /**
     * Half the extended bar height in pixels, read once from the application context when the
     * fragment is constructed. For example, a 112 px bar gives 56f.
     */
    val DELTA_FOR_SCROLL_START = (MainApplication.mainContext.resources.getDimensionPixelSize(R.dimen.extended_bar_height) / 2).toFloat()
    val MAX_DELTA_FOR_SCROLL_Y = (MainApplication.mainContext.resources.getDimensionPixelSize(R.dimen.appbar_height)).toFloat()

    private var recordState: ChatSensor.RECORD_STATE? = null

    override fun getRecordState(): ChatSensor.RECORD_STATE? {
        return recordState
    }

    override fun hideKeyPadFromBottomSheet(v: View?) {
        hideKeyPad(v)
    }

    override fun isConversationInSearchMode(): Boolean {
        return isInSearchMode
    }

    override fun infoLinkClick() {
        val url = getString(R.string.security_link)
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        // The link opens only if some activity resolves it, which avoids
        // ActivityNotFoundException.
        if (i.resolveActivity(MainApplication.mainContext.packageManager) != null) {
            startActivity(i)
        }
    }

    private lateinit var alphaAnimationHideDateFooter: AlphaAnimation

    fun initAlphaAnimationDateFooter() {
        // Fades from opaque to transparent over 500 ms after an 800 ms delay, so the footer stays
        // visible about 1.3 s before it is set to GONE. This must run before the lateinit
        // animation is used.
        alphaAnimationHideDateFooter = AlphaAnimation(1f, 0f)
        alphaAnimationHideDateFooter.duration = 500.toLong()
        alphaAnimationHideDateFooter.startOffset = 800
        alphaAnimationHideDateFooter.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                conversationScreen?.let {
                    it.dateFooterView?.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}
        })
    }

    /**
     * value is the tag passed to the extended bar and does not follow declaration order
     * (INFO_BUTTON is 2, FORWARD_BUTTON is 3). Use value, never ordinal.
     */
    enum class ConversationViewExtendBarTags private constructor(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private var isInFront = false
    var leftHandedMode = false
    var inVisibleMenuFromImageBrowser = false
    var isRtl = false
}
