package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.FileWorker.VoiceTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.hide
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.google.android.material.appbar.AppBarLayout
import java.io.Serializable

/**
 * Screen for one conversation; it acts as the delegate for the toolbar, bottom sheet, voice
 * recording, GIF preview, contacts picker and image browser.
 */
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
        ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
        MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate,
        GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
        ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate,
        LastActivityModel, ZKeyboardHeightObserver,
        VoiceManagerDelegate {

    private var appBar: AppBarLayout? = null
    private var toolBarRLayout: RelativeLayout? = null
    var conversationTitleView: ConversationTitleView? = null
    internal var presenter: IConversationPresenter? = null
    internal var conversationAdapter: ConversationAdapter? = null
    var scrollStart: Boolean = false
    var conversationScreen: ConversationScreen? = null
    var xStart: Float = 0.toFloat()
    var yStart: Float = 0.toFloat()
    var appBarHeight: Int = 0
    var conversation: Conversation? = null
    /**
     * Reacts only when the event is the very GroupCall.CREATE_GROUP_CALL instance (identity, not
     * equality); that object goes back to the caller under "members" and the activity finishes.
     * Any other event is ignored.
     */
    private val mClickCallBacksObj = object : ClickCallBacksObj {
        override fun clickEvent(callEntityModel: Any, any: Any?) {
            if (callEntityModel === GroupCall.CREATE_GROUP_CALL) {
                val intent = Intent(ContactsActivityGroupCall.CREATE_CALL)
                intent.putExtra("members", callEntityModel as Serializable)
                val activity = this@ConversationView.activity
                activity?.setResult(Platform.CALLBACK, intent)
                contactsListFragment = null
                this@ConversationView.activity?.finish()
            }
        }
    }
    private var searchView: View? = null
    private var _count: Int = 0

    var bottomSheet: BottomSheet? = null

    private var contactIsExist: Boolean = false

    var isInSearchMode: Boolean = false
    var chatSensor: ChatSensor? = null
    var leftHandedMode: Boolean = false
    var youtubeVideoPlayingMode = false
    var inVisibleMenuFromImageBrowser = false
    var isRtl = false
    var isBlocked = false
    private var mScrollMsgID: Long = 0

    fun sendLocation(latitude: Double, longitude: Double) {
        var message: ZangiMessage? = null
        if (presenter != null) {
            // Coordinates travel as one string joined by "*", e.g. 40.18 and 44.51 become
            // "40.18*44.51".
            val numbers = latitude.toString() + "*" + longitude.toString()
            message = presenter!!.sendLocation(numbers, conversation!!.isGroup, "", ConversationManager.mReplyMessage)
        }
        // The pending reply is cleared even when no presenter sent anything, so it never carries
        // over to the next message.
        ConversationManager.mReplyMessage = null
        conversationAdapter?.addItem(message)
    }

    /**
     * Action codes: -1 SMS to a GSM number, 0 text or edit, 1 file, 2 audio, 3 sticker, 4
     * location. Each code reads only its own arguments, and any other value does nothing.
     */
    fun sendMessageFromChatScreen(action: Int, message: ZangiMessage?, filePath: String, duration: Int, msgId: String, key: String, latitude: Double, longitude: Double) {
        if (action == -1) {
            sendSMStoGSM(ZangiEngineUtils.getNumberFromJid(message!!.to), message.msg!!, message.msgId!!)
        } else if (action == 0) {
            // Elvis binds tighter than ">", so a missing sheet or input counts as length 0. Text
            // over 15000 characters is refused with a toast.
            if (bottomSheet?.messageInput?.length() ?: 0 > 15000) {
                Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            } else {
                // An edit needs both edit mode and an edited message; otherwise the text goes out
                // as a new message.
                if (bottomSheet?.isEditMode == true && bottomSheet?.editedMessage != null) {
                    sendEditedMessage(bottomSheet?.editedMessage!!, bottomSheet?.messageInput?.text.toString())
                } else {
                    sendMessage1()
                }
            }
        } else if (action == 1) {
            sendFile(message)
        } else if (action == 2) {
            sendAudioMessage(filePath, duration, msgId)
        } else if (action == 3) {
            sendSticker(key)
        } else if (action == 4) {
            sendLocation(latitude, longitude)
        }
    }

    override fun sendMessageSeen() {
        if (conversation?.conversationJid != null) {
            presenter?.sendMessagesSeen(conversation!!.conversationJid!!)
        }
    }

    override fun sendStickerMessage(name: String) {
        // The remaining arguments are placeholders that action 3 ignores.
        sendMessageFromChatScreen(3, null, "", 0, "", name, 0.0, 0.0)
    }

    override fun sendTextMessage() {
        sendMessage1()
    }

    override fun sendVoice(voiceParamtrs: VoiceTransferModelParametrs) {
        val model = VoiceTransferModel()
        model.voiceParametrs = voiceParamtrs
        model.conversationId = conversation!!.conversationId
        // The reply id comes from the screen's bottom sheet, not from
        // ConversationManager.mReplyMessage.
        model.replyId = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.mReplyMessage?.msgId
        model.createMessageToDBAndSendFile()
    }

    var isForceDeleteReplyView = false

    /**
     * A positive count swaps the title for the extended bar and a gray status bar; zero restores
     * them. Before appBar exists only the count is stored; the return leaves setCount, since run
     * is inline.
     */
    fun setCount(i: Int) {
        _count = i
        run {
            if (appBar == null) return
            if (_count > 0) {
                searchView?.visibility = View.GONE

                getExtandedBar().show()
                if (!contactIsExist) {
                    if (conversationScreen?.searchLayout?.visibility == View.VISIBLE) {
                        hideTvNumberOrEmailTopLine(View.GONE)
                    } else
                        hideTvNumberOrEmailTopLine(View.VISIBLE, true)
                }

                // "&&" binds before "||": reply needs exactly one item, plus either no zangiGroup
                // or the current user listed as OWNER in actualMembers.
                isShowReplyButton(getCount() == 1 && conversation?.zangiGroup == null || (getCount() == 1 && conversation?.zangiGroup?.actualMembers?.contains(ChatMember(username, MemberRole.OWNER)) == true))
                if (conversationTitleView?.visibility == View.VISIBLE) {
                    val animation = AnimationUtils.loadAnimation(context
                            ?: MainApplication.mainContext, R.anim.alpha_swipe)
                    getExtandedBar().startAnimation(animation)
                }
                // Lollipop and older use the hide() extension instead of setting GONE directly.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    conversationTitleView?.hide()
                } else {
                    conversationTitleView?.visibility = View.GONE
                }
                setStatusBarColor(R.color.status_bar_gray_color)
            } else {
                if (!contactIsExist && !isInSearchMode && conversation?.isPersonal != true)
                    hideTvNumberOrEmailTopLine(View.VISIBLE)
                getExtandedBar().hide()
                conversationTitleView?.visibility = View.VISIBLE
                // The search view comes back only while search mode is still on.
                if (searchView != null && searchView?.visibility == View.GONE && isInSearchMode)
                    searchView?.visibility = View.VISIBLE
                setStatusBarColor(R.color.status_bar_color)
            }
            getExtandedBar().setCount(_count.toString())
        }
    }

    override fun setInvisiblyConversationViewMenu(visibleType: Boolean) {
        inVisibleMenuFromImageBrowser = visibleType
    }

    override fun setOnlineStatus(status: ConversationTitleView.OnlineStatusEnum?, lastSeen: Any?) {
        // A null status or lastSeen leaves the shown status unchanged.
        if (status == null || lastSeen == null) {
            return
        }
        conversationTitleView?.setOnlineStatus(status, lastSeen)
    }

    fun setScrollMsgID(mScrollMsgID: Long) {
        this.mScrollMsgID = mScrollMsgID
    }

    override fun setTitle(title: String?) {
        // An empty or null title, or a detached screen, hides the title view.
        if (title == null || title.length == 0 || context == null) {
            conversationTitleView?.titleView?.visibility = View.GONE
            return
        }

        if (conversationTitleView != null) {
            conversationTitleView?.setConversationTitle(title)
            conversationTitleView?.titleView?.visibility = View.VISIBLE
        }
        // isRtl is refreshed only when a title is actually shown.
        isRtl = OrientationManager.isRtl()
    }

    private var contactsListFragment: ScreenTabContacts? = null

    fun showContactList() {
        // Each call builds a new contacts fragment that replaces the previous one. It is attached
        // only if the layout holds conversation_background.
        synchronized(this) {
            contactsListFragment = ScreenTabContacts()
            contactsListFragment!!.registerItemClicksCallBack(mClickCallBacksObj)
            contactsListFragment!!.setListener(this)
            if (conversation!!.isGroupCall) {
                contactsListFragment!!.setForWhichScreen(ScreenTabContacts.ForWhichScreen.GROUP_CALL, null)
            } else {
                contactsListFragment!!.setForWhichScreen(ScreenTabContacts.ForWhichScreen.CONTACTS_TAB_With_BUTTONS, null)
            }

            if (conversationScreen?.findViewById<LinearLayout>(R.id.conversation_background) != null) {
                activity?.let {
                    it.supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.conversation_background, contactsListFragment!!, BaseScreen.SCREEN_TYPE.TAB_CONTACTS.toString())
                            .commit()
                }
            }
        }
    }

    override fun showGifLayout() {
        conversationScreen?.showGifLayout()
    }

    override fun showKeyPadFromBottomSheet(layout: View) {
        showKeyPad(layout)
    }

    fun showLockView() {
        bottomSheet?.clipChildren = false
        lottieAnimationView?.visibility = View.VISIBLE
        UIUtils.translateYAnimation(lottieAnimationView, 100F, 0F, 100L).start()
    }

    fun showToolbarSearchView(searchView: View) {
        this.searchView = searchView
        // Removing first keeps the view from being added twice to this layout and puts it on top
        // of the other children.
        toolBarRLayout!!.removeView(searchView)
        searchView.visibility = View.VISIBLE
        toolBarRLayout!!.addView(searchView)
    }

    fun showVisualizerView() {
        // Voice recording stays disabled while the visualizer is shown.
        ConversationManager.voiceRecordingEnabled = false
        conversationScreen?.visualizerBackground
                ?.animate()
                ?.setDuration(100)
                ?.translationY(0.0f)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        // Made visible at start so the slide from its current offset to 0 is seen.
                        conversationScreen?.visualizerBackground?.visibility = View.VISIBLE
                    }
                })?.start()
    }

    override fun showWaitingNetwork(networkExists: Boolean?) {
        if (networkExists == null) return
        Log.i("ConversationTitleView", "connectionStatusChanged -> from " + "on show waiting for network function")
        // The flag is inverted: true here means no waiting-for-network state.
        conversationTitleView?.connectionStatusChanged(!networkExists)
    }

    override fun singleStickerDownloaded(isLike: Boolean, zangiMessage: ZangiMessage) {
        if (isLike) {
            // Only liked stickers refresh the item, always on the main thread whatever thread
            // calls this.
            Handler(Looper.getMainLooper()).post {
                updateItem(zangiMessage)
            }
        }
    }

    override fun startRecording() {
        conversationAdapter?.updatePlayItems()
    }
}
