/*
 * Acts as one process-wide hub for the chat screen. It keeps weak references to the open
 * conversation view and its related activities. It opens a conversation from a conversation
 * object, a jid, a bundle or an intent, and it forwards stored messages by rebuilding each one as
 * a new outgoing send of its own type. Chat background bitmaps are cached by path together with a
 * use count, while the default background is loaded and then read back under a lock. Incoming
 * messages pass through showNotification, which marks the chat read when it is on screen, and
 * otherwise shows a notification and, when quick chat allows, a pop-up. Most calls that touch the
 * view go through conversationScreenRef and do nothing once that reference is null or cleared.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.text.Html
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.FileWorker.FileTransferModel
import com.zalrebex.project.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.project.core.FileWorker.ImageTransferModel
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.FileWorker.VideoTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.color.managers.Color
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.MsgNotification
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.getDp
import com.zalrebex.project.interfaces.BackgroundLoadCallBack
import com.zalrebex.project.items.conversationAdapterItems.ContactItem
import com.zalrebex.project.items.conversationAdapterItems.FileItem
import com.zalrebex.project.items.conversationAdapterItems.GifItem
import com.zalrebex.project.items.conversationAdapterItems.ImageVideoItem
import com.zalrebex.project.items.conversationAdapterItems.LocationItem
import com.zalrebex.project.items.conversationAdapterItems.StickerItem
import com.zalrebex.project.items.conversationAdapterItems.TextItem
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.project.screens.contacts.ContactInfoFragmentView
import com.zalrebex.project.screens.phone.ScreenDialerActivity
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.ForwardMessageFragment
import com.zalrebex.project.screens.sms.MapLocationPicker
import com.zalrebex.project.screens.sms.TakePhotoActivity
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

/**
 * As an object, this has a single instance for the whole process. Every screen that uses it reads
 * the same fields, so a value set by one caller changes what the next call does. For example,
 * isFromShareActivity or the pending conversation affects the next openConversation.
 */
object ConversationManager : IConversationManager {
    /** Set when a message is sent or received during a call, so the list is refreshed after it. */
    @JvmField
    var needUpdate = false

    private val TAG: String = ConversationManager::class.java.canonicalName
    /**
     * This is the weak reference to the conversation view. getCurrentConversation trusts it only
     * while the fragment is added. Nothing in this object assigns it, and closeConversation clears
     * it together with activity and conversationActivity.
     */
    var conversationScreenRef: WeakReference<ConversationView>? = null
    /**
     * isConversationActivityInTop needs this to be non-null in addition to a current conversation.
     */
    var activity: WeakReference<FragmentActivity>? = null
    var actualList: ArrayList<ContactNumber>? = null
    var contactInfoActivity: WeakReference<ContactInfoActivity>? = null
    /**
     * openConversation sets this to the hosting activity when it adds a new conversation view.
     * closeConversation clears it.
     */
    var conversationActivity: WeakReference<FragmentActivity>? = null
    var conversationForTransferToFragment: Conversation?
        set(value) {
            _conversationForTransferToFragment = value
        }
        // hands the pending conversation over once and clears it
        get() {
            val conversation = _conversationForTransferToFragment
            _conversationForTransferToFragment = null
            return conversation
        }
    /**
     * This is the backing field for conversationForTransferToFragment. openConversation writes it
     * just before it creates a new ConversationView, and reads go only through the resetting
     * getter.
     */
    private var _conversationForTransferToFragment: Conversation? = null
    /**
     * This holds the default background bitmap. loadDefaultBackground writes it together with
     * defBgPath under bgLocker, and it stays null until that load succeeds.
     */
    private var defBg: Bitmap? = null
    /**
     * This stays empty until loadDefaultBackground has run.
     */
    private var defBgPath: String = ""
    /**
     * initConversationDrawablesItemsHelper creates this with a context.
     * deInitConversationDrawablesItemsHelper clears the helper's context before it drops the
     * helper.
     */
    var conversationDrawablesItemsHelper: ConversationDrawablesItemsHelper? = null

    var conversationIfNeededToUse: Conversation? = null

    var conversationScreen: WeakReference<ConversationScreen>? = null

    var forwardScreen: WeakReference<ForwardMessageFragment>? = null

    var galleryActivity: WeakReference<ZangiFileGalleryActivity>? = null

    var groupChatMembersForTransfer: List<ContactNumber>? = null

    var groupMembersActivity: WeakReference<GroupMembersActivity>? = null

    var incompleteText: String? = null

    /**
     * When this is true, openConversation skips the fragment transaction, opens through the screen
     * service and resets the flag to false, so it affects only one open. It also makes a request
     * for the already open chat go back instead of returning early.
     */
    var isFromShareActivity = false

    var isNeedUpdate = false
    var isOptimizedConversation = false
    var mapLocationPickerActivity: WeakReference<MapLocationPicker>? = null
    /**
     * openConversation sets this back to false when the requested conversation is already on
     * screen in the same activity.
     */
    var notShowAppBar = false
    /**
     * This guards defBg and defBgPath together, so a reader never sees a bitmap paired with the
     * path from a different load.
     */
    private val bgLocker = Any()

    // loaded chat backgrounds by path, with the number of conversations using each
    private val chatBackgrounds = HashMap<String, Pair<Bitmap?, Int>>()

    var openWithNotification = false

    /**
     * Every openConversation call overwrites this, including with null when no message id is
     * given.
     */
    var searchMsgId: Long? = null

    /**
     * openConversation sets this on the screen-service path, because that path puts only the jid
     * in the bundle.
     */
    var transferConversation: Conversation? = null
    var voiceRecordingEnabled = true
    /**
     * openConversation uses this both as the fragment tag and as the back-stack name when it
     * replaces the container.
     */
    var conversationViewTag: String = "conversationViewTag"
    /**
     * When the open view is reused, this is passed to updateUIWithConversation and then set back
     * to true. setIsFromConversation(false) therefore affects only the next reuse.
     */
    var isFromOpenConversation: Boolean = true
    var keepVoiceDraft: Boolean = false
    var hasVoiceDraft: Boolean = false

    /**
     * This starts as true, and the first createCasheScreen call clears it, so the warm-up there
     * runs at most once per process.
     */
    private var isCacheScreen = true

    /**
     * This is the reply target attached to forwarded gifs, stickers and locations, and each of
     * those sends clears it afterwards. getReplyId falls back to it when the bottom sheet holds no
     * reply.
     */
    var mReplyMessage: ZangiMessage? = null

    private var lastQuickChat: Long = -1L

    /**
     * forwardMessages calls this once, after every message in the batch has been handed to its
     * send path.
     */
    interface ConversationListener {
        fun onUpdate()
    }

    /**
     * Rebuilds one stored message as a new outgoing message to jid, choosing the send path by
     * message type. A null message or a null jid is logged and ignored, and types not listed here
     * return without sending. disableFwdLabel reaches the text, gif, contact, sticker and location
     * sends. unToggleForward only decides whether a video keeps the original msgId as its
     * forwardId.
     */
    private fun forwardMessage(jid:String?, zangiMessage:ZangiMessage?, disableFwdLabel:Boolean, unToggleForward: Boolean) {

        if (zangiMessage == null) {
            Log.e(TAG, "FORWARD -> forwardMessage/ zangiMessage is a null")
            return
        }

        if (jid == null) {
            Log.e(TAG, "FORWARD -> forwardMessage/ jid is a null")
            return
        }
        Log.i(TAG, "FORWARD -> forwardMessage/ jid is a $jid")

        when(zangiMessage.messageType) {
            MessageType.video -> {
                // The video is sent again from its stored file path, with the original text as the
                // caption, or an empty caption when that text is null.
                val videoTransferModel = VideoTransferModel()

                videoTransferModel.conversationId = jid
                videoTransferModel.caption = zangiMessage.msg ?: ""
                videoTransferModel.videoUrl = zangiMessage.filePath
                if (!unToggleForward) {
                    videoTransferModel.forwardId = zangiMessage.msgId
                }

                videoTransferModel.createMessageToDBAndSendFile()
            }
            MessageType.image -> {
                Log.e(TAG, "FORWARD -> MESSAGE_TYPE_VIDEO, MESSAGE_TYPE_IMAGE")

                // A gif is sent by the reference held in extra, with the gif and thumbnail paths
                // taken from that value and a zero size and rect. The pending reply is attached to
                // it and then cleared, and the method returns before the image path below.
                if (zangiMessage.isGif()) {
                    val extra = zangiMessage.extra

                    val result = GiphyResult(extra, Giphy.gifPath(extra), Giphy.gifThumbPath(extra), 0f, 0f, CGRect.RectZero)
                    Engine.getInstance().messagingService.sendGif(result, jid, disableFwdLabel, false, mReplyMessage)
                    mReplyMessage = null
                    return
                }

                // Other images are sent again from the stored file path, with the text as the
                // caption, in the same way as video.
                val thread = ImageTransferModel()

                thread.conversationId = jid
                thread.caption = zangiMessage.msg ?: ""
                thread.imageUrl = zangiMessage.filePath

                thread.createMessageToDBAndSendFile()
            }
            MessageType.file -> {
                Log.e(TAG, "FORWARD -> MESSAGE_TYPE_FILE")

                val fileTransferModelParametrs = FileTransferModelParametrs()
                fileTransferModelParametrs.fileName = zangiMessage.msg ?: ""
                fileTransferModelParametrs.fileType = zangiMessage.ext ?: ""
                fileTransferModelParametrs.fileSize = zangiMessage.fileSize
                // An incoming file is read from the incoming directory by its name and extension.
                // For example, name report and type pdf give INCOMING_DIR + report.pdf. An
                // outgoing file keeps its own filePath.
                fileTransferModelParametrs.fileUrl = if (zangiMessage.isIncoming) PathManager.INCOMING_DIR + fileTransferModelParametrs.fileName + "." + fileTransferModelParametrs.fileType else zangiMessage.filePath

                val mediaTransferModel = FileTransferModel()
                mediaTransferModel.fileParametrs = fileTransferModelParametrs
                mediaTransferModel.conversationId = jid
                mediaTransferModel.createMessageToDBAndSendFile()
            }
            MessageType.text -> {
                Log.e(TAG, "FORWARD -> MESSAGE_TYPE_TEXT")

                // The tag ranges come from the tag chooser of the conversation that is on screen,
                // not of the target jid. They are null when no conversation is open or that
                // conversation has no chooser.
                val conversation = getCurrentConversation()
                val tagChooseViewController = conversation?.let { GroupMemberTagChooseViewController.map[it] }
                val tags = tagChooseViewController?.getTagRanges()

                // getForwardMessageInfo carries the original smile and link flags along with the
                // text.
                BaseScreen.getMessagingService().sendMessagePacket(jid, zangiMessage.msg, zangiMessage.email, disableFwdLabel, getForwardMessageInfo(zangiMessage), null, tags, false)
            }
            MessageType.voice -> {
                val voiceParametrs = VoiceTransferModelParametrs()
                // The amplitude data is carried in msgInfo and the duration in msg, and both fall
                // back to an empty string.
                voiceParametrs.amplitudes = zangiMessage.msgInfo ?: ""
                // Each forward gets a new id built from the current time in milliseconds, so the
                // id does not repeat the original message id.
                voiceParametrs.msgId = "msgId" + System.currentTimeMillis()
                voiceParametrs.duration = zangiMessage.msg ?: ""
                // A voice message without a file path throws here. The exception leaves
                // forwardMessages, so the rest of that batch is not sent and its listener is not
                // called.
                voiceParametrs.path = zangiMessage.filePath ?: throw NullPointerException()

                val instance = VoiceTransferModel()
                instance.voiceParametrs = voiceParametrs
                instance.conversationId = jid

                instance.createMessageToDBAndSendFile()
            }
            MessageType.contact -> {
                Log.e(TAG, "FORWARD -> contact");
                BaseScreen.getMessagingService().sendContact(jid, zangiMessage, null, null, disableFwdLabel, null);
            }
            MessageType.sticker -> {
                Log.e(TAG, "FORWARD -> MESSAGE_TYPE_STICKER");
                BaseScreen.getMessagingService().sendSticker(jid, zangiMessage.msgInfo, disableFwdLabel, mReplyMessage);
                mReplyMessage = null;
            }
            MessageType.location -> {
                Log.e(TAG, "FORWARD -> MESSAGE_TYPE_LOCATION");
                BaseScreen.getMessagingService().sendLocation(jid, zangiMessage.msgInfo, disableFwdLabel, "", mReplyMessage);
                this.mReplyMessage = null;
            }

            else -> return
        }
    }

    /**
     * Copies the two flags from the message info and uses -1 for each one when the info is null.
     * For example, a message with no info yields hasSmile -1 and hasLink -1.
     */
    private fun getForwardMessageInfo(message: ZangiMessage): MutableMap<String, Int> {
        val info = mutableMapOf<String,Int>()
        info["hasSmile"] = message.zangiMessageInfo?.getHasSmile() ?: -1
        info["hasLink"] = message.zangiMessageInfo?.getHasLink() ?: -1
        return  info
    }


    /**
     * Decodes the bitmap on the background executor and stores it with a use count of 1, which
     * replaces any earlier entry for that path. It then applies the path to the matching current
     * conversation and passes the bitmap, which may be null, to back. The callback runs on the
     * executor thread, not on the main thread.
     */
    private fun loadChatBackgroundRunnable(jid: String?, backgroundPath:String, back: BackgroundLoadCallBack?) {
        MainApplication.mainExecutor.execute {
            val bgBitmap = ZangiFileUtils.getChatDefaultBackgroundBitmap(backgroundPath, false)
            chatBackgrounds.put(backgroundPath, Pair(bgBitmap,1))
            changeUserBackground(backgroundPath, jid)
            if (back != null) {
                back.onLoadComplite(bgBitmap)
            }
        }
    }

    /**
     * Every time the app goes to the background, the image cache and everything held by
     * CacheManager are emptied.
     */
    fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.BECOME_BACKGROUND) { notification ->
            ImageLoader.getImageCache().clearCache()
            CacheManager.removeAllCache()
        }
    }

    /**
     * Writes the path to the current conversation only when jid matches that conversation, then
     * asks the view on the main thread to check its background again. A null path does nothing,
     * while a null jid still triggers the check.
     */
    fun changeUserBackground(bgPath:String?, jid:String?) {
        if (bgPath == null) return
        if (jid != null && getCurrentConversation()?.conversationJid == jid) {
            getCurrentConversation()?.backgroundPath = bgPath
        }
        MainApplication.mainHandler.post {
            conversationScreenRef?.get()?.checkUserBackground()
        }
    }

    /**
     * Marks each conversation returned by getAllFailedConversations as transfer failed and saves
     * it. Entries that are already failed are skipped, so they are not written again.
     */
    fun checkIncompleteFilesChangeToFaild() {
        val conversaitons = ZangiEngine.getInstance().storageService.getAllFailedConversations()
        for (conversation in conversaitons) {
            if (conversation.isMessageTransferStatusFaild()) continue
            conversation.transferStatus = MessageTransferStatus.transferFailed
            Engine.getInstance().storageService.updateMessage(conversation)
        }
    }

    /**
     * Drops every cached chat background together with its use count, so later loads decode the
     * images again.
     */
    fun clearBackgroundPair() {
        chatBackgrounds.clear()
    }

    /**
     * Does nothing when no view is referenced or the view has no activity. Otherwise it presses
     * back on the host activity, removes the view in a separate transaction with a custom
     * animation, and clears the four references. After that, getCurrentConversation and the checks
     * built on it see no open chat.
     */
    fun closeConversation() {
        conversationScreenRef?.get()?.let { ref ->
            val activity = ref.activity ?: return
            val fm = activity.supportFragmentManager ?: return
            conversationScreenRef?.get()?.activity?.onBackPressed()
            val transaction = fm.beginTransaction() ?: return
            transaction.setCustomAnimations(R.anim.slide_left_open, 0)
            conversationScreenRef?.get()?.let { transaction.remove(it) }
            transaction.commit()
            conversationScreen = null
            conversationScreenRef = null
            this.activity = null
            conversationActivity = null
        }
    }

    /**
     * Creates, at most once, throwaway instances of the conversation view, adapter, title view,
     * screen and each message item type, and reads each shared drawable from DrawableManager. The
     * instances are discarded right away. The bottom sheet is created separately through the main
     * handler.
     */
    fun createCasheScreen() {
        if (isCacheScreen) {
            isCacheScreen = false
            ConversationView()
            ConversationAdapter(MainApplication.mainContext, null, null, true)
            ConversationTitleView(MainApplication.mainContext,true)
            ConversationScreen(MainApplication.mainContext, false, true)

            TextItem(MainApplication.mainContext, true)
            StickerItem(MainApplication.mainContext, true)
            GifItem(MainApplication.mainContext, true)
            ImageVideoItem(MainApplication.mainContext, true)
            VoiceItem(MainApplication.mainContext, true)
            LocationItem(MainApplication.mainContext, true)
            ContactItem(MainApplication.mainContext, true)
            FileItem(MainApplication.mainContext, true)

            MainApplication.mainHandler.post {
                BottomSheet(MainApplication.mainContext, false, false, 0, null)
            }
            DrawableManager.emotionsButtonDrawable
            DrawableManager.bottomSheetOpenMenuContainerDrawable
            DrawableManager.forwardIcon
            DrawableManager.bottomSheetShapeDrawable
            DrawableManager.statusViewBackground
            DrawableManager.bottomSheetCenterContainerDrawable
            DrawableManager.timeLayoutDrawable
        }
    }

    /**
     * The helper's context is cleared before the reference is dropped, so the helper no longer
     * points at that context.
     */
    fun deInitConversationDrawablesItemsHelper() {
        if (conversationDrawablesItemsHelper != null) conversationDrawablesItemsHelper?.setContext(null)
        conversationDrawablesItemsHelper = null
    }

    /**
     * Finishes or backs out of each screen that can sit above the chat: the dialer, contact info,
     * the gallery browsers, shared media, photo capture, the empty activity and group info. The
     * null checks skip any screen that has no live instance.
     */
    fun finishActivity() {
        ScreenDialerActivity.sInstance?.get()?.finish()
        ContactInfoFragmentView.sInstance.get()?.back()
        ApplicationGalleryBrowser.sInstance?.finish()
        ContactInfoActivity.sInstance?.get()?.finish()
        SharedMediaActivity.sInstance?.finish()
        TakePhotoActivity.getInstance()?.finish()
        EmptyActivity.sInstance?.get()?.finish()
        ZangiFileGalleryActivity.finishInstance()
        GroupInfoFragmentView.sInstance?.get()?.activity?.finish()
    }

    /**
     * Copies the list first, then forwards the messages in order on the calling thread and calls
     * the listener once at the end. If one message throws, the loop stops, later messages are not
     * sent and the listener is not called.
     */
    fun forwardMessages(jid:String, zangiMessages:List<ZangiMessage>, disableFwdLabel:Boolean, listener: ConversationListener?, unToggleForward:Boolean) {
        Log.i(TAG, "FORWARD -> forwardMessage START")
        val mlist = ArrayList<ZangiMessage>()
        mlist.addAll(zangiMessages)

        Log.i(TAG, "FORWARD -> forwardMessage is Async Task")
        for (item in mlist) {
            forwardMessage(jid, item, disableFwdLabel, unToggleForward)
        }
        mlist.clear()
        if(listener != null) {
            listener.onUpdate()
        }
    }

    /**
     * Returns the cached bitmap for the path. It returns null when the path was never loaded or
     * its bitmap failed to decode, and it never starts a load.
     */
    fun getChatBackgroundByBackgroundPath(backgroundPath:String): Bitmap? {
        var back: Bitmap? = null
        val chatBg = chatBackgrounds.get(backgroundPath)
        if (chatBg != null) {
            back = chatBg.first
        }
        return back
    }

    /**
     * The JvmName keeps this property's getter from clashing on the JVM with the
     * getCurrentConversation method below. The same applies to the two background properties
     * further down.
     */
    val currentConversation: Conversation?
        @JvmName("currentConversationProp") get() = getCurrentConversation()

    /**
     * Returns the referenced view's conversation only while that fragment is added, and returns
     * null when the reference is cleared or the view is detached. getCurrentJid,
     * isConversationActivityInTop and most checks in this object rely on this result.
     */
    fun getCurrentConversation(): Conversation? {
        if (conversationScreenRef != null && conversationScreenRef!!.get() != null && (conversationScreenRef!!.get() as Fragment).isAdded) {
            return if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                conversationScreenRef!!.get()!!.conversation
            } else {
                null
            }
        }
        return null
    }

    /**
     * Returns null when no conversation view is added or when its conversation has no jid.
     */
    fun getCurrentJid(): String? {
        return getCurrentConversation()?.conversationJid
    }

    val defaultBackground: Bitmap?
        @JvmName("defaultBackgroundProp") get() = getDefaultBackground()

    val defaultBackgroundPath: String
        @JvmName("defaultBackgroundPathProp") get() = getDefaultBackgroundPath()

    /**
     * The first call loads the background on the calling thread, and later calls read the bitmap
     * under bgLocker. When the load yields null, every later call tries to load again.
     */
    fun getDefaultBackground(): Bitmap? {
        if (defBg == null) {
            loadDefaultBackground()
        }
        var defBg:Bitmap? = null
        synchronized(bgLocker) {
            defBg = this.defBg
        }

        return defBg
    }

    /**
     * The path is read under bgLocker and stays empty until loadDefaultBackground has run.
     */
    fun getDefaultBackgroundPath():String {
        var path = ""
        synchronized(bgLocker) {
            path = defBgPath
        }
        return path
    }

    /**
     * Prefers the reply that is set in the open view's bottom sheet and falls back to
     * mReplyMessage. It returns null when neither is set.
     */
    override fun getReplyId(): String? {
        val conversationAdapter = conversationScreenRef?.get()
        val bottomSheet = conversationAdapter?.bottomSheet
        return bottomSheet?.mReplyMessage?.msgId ?: mReplyMessage?.msgId
    }

    /**
     * Returns a default UIColor when no view context exists. Otherwise it returns the sent-voice
     * color for waves that are not playing.
     */
    fun getVoiceWaveNoPlayColor(): UIColor {
        val context = ConversationManager.conversationScreenRef?.get()?.getContext()
            ?: return UIColor()
        return Color.instance.getSendedVoiceNoPlayColor(context)
    }

    /**
     * Works like getVoiceWaveNoPlayColor, but returns the color used while the wave is playing.
     */
    fun getVoiceWavePlayColor(): UIColor {
        val context = ConversationManager.conversationScreenRef?.get()?.getContext()
            ?: return UIColor()
        return Color.instance.getSendedVoicePlayColor(context)
    }

    /**
     * Replaces any existing helper with a new one built for context. The old helper's context is
     * not cleared here, unlike in deInitConversationDrawablesItemsHelper.
     */
    fun initConversationDrawablesItemsHelper(context: Context) {
        if (conversationDrawablesItemsHelper != null) conversationDrawablesItemsHelper = null
        conversationDrawablesItemsHelper = ConversationDrawablesItemsHelper(context)
    }

    /**
     * Refreshes the message in the open view on the main thread. Nothing happens if no view is
     * referenced by the time the post runs.
     */
    fun inviteMessageResponse(zangiMessage: ZangiMessage) {
        MainApplication.mainHandler.post {
            conversationScreenRef?.get()?.updateItem(zangiMessage)
        }
    }

    /**
     * Returns true only when an activity reference is held and a conversation view is added with a
     * conversation.
     */
    fun isConversationActivityInTop(): Boolean {
        return activity != null && getCurrentConversation() != null
    }

    /**
     * Answers whether a message for jid would be seen right now. It returns false when no chat is
     * open, the screen is off or the app is in the background. During a visible video call it also
     * returns false unless the call's chat panel is showing. Otherwise it returns true only when
     * jid equals the open chat's jid and the view reports itself visible.
     */
    override fun isConversationOpened(jid: String): Boolean {

        if (getCurrentJid() == null || jid == null || !SystemServiceManager.isDeviceScreenOn() || RegistrationService.onBackground) {
            return false
        }
        if (CallingFragmentActivity.getInstance()?.isVideoScreenVisible == true && CallingFragmentActivity.getInstance() != null && !ScreenVideoCall.chatFragmentIsVisible) {
            return false
        } else if (getCurrentJid() == jid) {
            return conversationScreenRef?.get()?.isFragmentVisible() == true
        }
        return false
    }

    /**
     * Reads the calling screen's flag for its chat button state.
     */
    fun isInVideoCall(): Boolean {
        return CallingFragmentActivity.chatScreenButtonsState
    }

    /**
     * This and the next toolbar call pass straight to the open view and have no effect when no
     * view is referenced.
     */
    fun isShowToolBarCopyButton(ignore:Boolean) {
        conversationScreenRef?.get()?.isShowCopyButton(ignore)
    }

    fun isShowToolBarInfoButton(ignore:Boolean) {
        conversationScreenRef?.get()?.isShowInfoButton(ignore)
    }

    /**
     * Starts a load only when the path is not cached yet. For a path that is already cached, the
     * use count stays unchanged and back is not called. A null backgroundPath is loaded under the
     * empty string.
     */
    fun loadChatBackground(conversation: Conversation, back: BackgroundLoadCallBack?) {
        val backgroundPath = conversation.backgroundPath

        if (!chatBackgrounds.containsKey(backgroundPath)) {
            loadChatBackgroundRunnable(conversation.conversationJid, backgroundPath ?: "", back)
        }
    }
    
    /**
     * Takes the path from stored settings, falling back to the configured value and then to
     * a007.jpg. It decodes the image on the calling thread and then writes the bitmap and the path
     * together under bgLocker.
     */
    fun loadDefaultBackground() {
        val defaultBackgroundPath = Engine.getInstance().storageService.getStringSetting("DEFAULT_BACKGROUND_PATH", Engine.getInstance().configurationService.getString("DEFAULT_BACKGROUND_PATH", "a007.jpg"))
        val defaultBitmap = ZangiFileUtils.getChatDefaultBackgroundBitmap(defaultBackgroundPath, false)
        synchronized(bgLocker) {
            defBg = defaultBitmap
            defBgPath = defaultBackgroundPath
        }
    }

    /**
     * Queues loadDefaultBackground on the background executor, but only when auto login is on. An
     * exception from submitting the task is logged and ignored.
     */
    fun loadDefaultBackgroundRunnable() {
        if (LoginManager.autoLogin) {
            try {
                MainApplication.mainExecutor.execute {
                    loadDefaultBackground()
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.message)
            }
        }
    }

    /**
     * Runs closer right away unless a voice message is being recorded. While recording, it shows a
     * dialog, and closer runs only from that dialog's listener, after the recorder has been reset
     * and stopped.
     */
    fun navigate(context: Context?, closer: () -> Unit) {

        if (VoiceManager.isRecording()) {
            AlertDialogUtils.showAlertWithMessage(context, R.string.app_name, R.string.record_end_in_conversation, R.string.cancel, R.string.popup_discard_button, null, DialogInterface.OnClickListener { _, _ ->
                VoiceManager.voiceRecorderManager.resset()
                VoiceManager.stopManager()
                closer()
            }, true)
        } else {
            closer()
        }
    }

    /**
     * Passes the number to the open view's callBack and does nothing when no view is referenced.
     */
    fun onCallBackEvent(number:String) {
        if (conversationScreenRef?.get() != null) conversationScreenRef!!.get()!!.callBack(number)
    }

    /**
     * Lets the forward screen, if it is still alive, refresh itself after the contacts change.
     */
    fun onContactsChanged() {
        forwardScreen?.get()?.onContactsChanged()
    }

    /**
     * Shows the conversation in fragmentActivity, using container id or the drawer layout by
     * default. A live view in the same activity is reused, and a different activity gets a new
     * view through a back-stack transaction. A null activity, or a pending share open, goes
     * through the screen service with the jid in the bundle.
     */
    fun openConversation(conversation: Conversation?, fragmentActivity: FragmentActivity? = null, id: Int? = null, searchMsgId: Long? = null, isOutgoing:Boolean = false, optimized: Boolean = false) {
        // set when the given container holds no fragment laid out in it
        var detailFragmentMissing = false

        // Only a calling activity with an explicit container is checked. A container with no
        // fragment, or with a fragment that was not inflated from the layout, counts as missing,
        // and that forces the new-view path below.
        if (fragmentActivity != null && fragmentActivity is CallingFragmentActivity && id != null) {
            val detailFragment = fragmentActivity.supportFragmentManager?.findFragmentById(id)
            if (detailFragment == null || !detailFragment.isInLayout) {
                detailFragmentMissing = true
            }
        }
        // When the same chat is already shown in this activity, the method returns at once, unless
        // the open is from share or an image browser is open, in which case the view first goes
        // back. A null conversation counts as the same chat when the open chat's jid is also null.
        if (getCurrentConversation() != null && (conversation?.conversationJid ?: null) == getCurrentConversation()?.conversationJid && !detailFragmentMissing && fragmentActivity != null && fragmentActivity == conversationScreenRef?.get()?.activity) {
            if (!isFromShareActivity && conversationScreenRef?.get()?.imageBrowserIsOpen(fragmentActivity) != true) {
                notShowAppBar = false
                return
            }
            conversationScreenRef?.get()?.back()
        }
        val frId = id ?: R.id.drawer_layout

        // A conversation that already exists is marked complete, while a new one keeps the flag
        // its caller set.
        if (conversation != null && !conversation.isNew) {
            conversation.isComplete = true
        }
        this.searchMsgId = searchMsgId

        if (fragmentActivity != null && !isFromShareActivity ) {
            // In the same activity with the container in place, the live view is reused. An open
            // image browser is closed first, and then the view is refilled with the new
            // conversation.
            if (fragmentActivity == conversationScreenRef?.get()?.activity && !detailFragmentMissing) {
                if (conversationScreenRef?.get()?.imageBrowserIsOpen(fragmentActivity) == true) {
                    conversationScreenRef?.get()?.back()
                }

                conversationScreenRef?.get()?.updateUIWithConversation(conversation, isFromOpenConversation)
                isFromOpenConversation = true

            } else {
                // Both flags are passed in the fragment arguments. The conversation itself is
                // handed over through conversationForTransferToFragment, because it is not put in
                // the bundle.
                val data = Bundle()
                data.putBoolean("com.voltamovement.org.voltasecurecommunications.is_outgoing_sms", isOutgoing)
                data.putBoolean("com.voltamovement.org.voltasecurecommunications.conv_without_animator", optimized)

                conversationActivity = WeakReference(fragmentActivity)
                conversationForTransferToFragment = conversation
                val conversationWindow = ConversationView()
                conversationWindow.setArguments(data)
                val transaction = fragmentActivity.supportFragmentManager.beginTransaction() ?:return
                // On the home activity, only the pop-exit animation is set, so the chat appears
                // with no animation and animates only when it is popped.
                if (fragmentActivity is HomeActivity) transaction.setCustomAnimations(0, 0, 0, R.anim.close_conversation_anim)
                // replace drops whatever sits in the container, and adding it to the back stack
                // under the same tag lets back restore that content.
                transaction.replace(frId, conversationWindow, conversationViewTag)
                transaction.addToBackStack(conversationViewTag)
                transaction.commit()
            }

        } else {
            // The share flag is used up here, so the next open follows the normal path again.
            isFromShareActivity = false
            transferConversation = conversation
            val data = Bundle()
            data.putBoolean("com.voltamovement.org.voltasecurecommunications.is_outgoing_sms", isOutgoing)
            data.putString("com.voltamovement.org.voltasecurecommunications.c_jid", conversation?.conversationJid)

            Engine.getInstance().screenService.showFragment(ConversationView::class.java, data)
        }
    }

    /**
     * Reads the jid from an unread-message notification in the extras, or else from the chat-jid
     * string extra. Nothing opens without a jid, but any current dialog is still dismissed.
     */
    fun openConversationWithBundle(extras:Bundle?, fragmentActivity: FragmentActivity? = null, id: Int? = null) {
        if (extras == null) return
        val data = extras.getParcelable<Parcelable>(Constants.NOTIFY_UNREAD_MSG) as? MsgNotification?
        val jid = if (data != null) data.jid else extras.getString("com.voltamovement.org.voltasecurecommunications.c_jid", null)
        val displayName = extras.getString(Constants.CALLING_ACTION_DISPLAY_NAME, null)

        if (jid != null) {
            val currentConversation = Engine.getInstance().storageService.getConversationItemByChat(jid)

            // With a live view, a stored conversation opens directly, and an unknown group is
            // built from the notification data. Any other jid goes through
            // openConversationWithJid. Each branch dismisses the current dialog and returns.
            if (conversationScreenRef != null && conversationScreenRef!!.get() != null) {
                if (currentConversation != null) {
                    currentConversation.isComplete = true
                    openConversation(currentConversation, fragmentActivity, id)
                    AlertDialogUtils.dismissCurrentDialog()
                    return

                } else if (data?.isGroup == true) {
                    val conv = Conversation()
                    conv.isComplete = true
                    conv.setGroup(data.isGroup)
                    conv.conversationJid = data.jid
                    openConversation(conv, fragmentActivity, id)
                    AlertDialogUtils.dismissCurrentDialog()
                    return
                }

                openConversationWithJid(jid, data?.displayEmail, fragmentActivity, displayName = displayName)
                AlertDialogUtils.dismissCurrentDialog()
                return
            }

            // Without a live view, the jid is looked up as given and, when it starts with +, again
            // with every + removed. For example, +15550100 is retried as 15550100.
            val storedConversation = Engine.getInstance().storageService.getConversationItemByChat(jid) ?: if (jid.startsWith("+")) Engine.getInstance().storageService.getConversationItemByChat(jid.replace("+", "")) else null

            var item = storedConversation
            val userJid = ZangiEngineUtils.getNumberFromJidWithPlus(jid)
            // When no chat is stored, a new one is built from the first matching contact with the
            // jid in plus form. Without a contact, it becomes a bare complete chat that uses the
            // jid as given.
            if (storedConversation == null) {
                item = Conversation()
                val contact = ZangiEngine.getInstance().getStorageService().getContactNumber(jid, null)?.firstContact
                if (contact != null) {
                    item.createSingleChatWithContact(contact, userJid)
                } else {
                    item.isComplete = true
                    item.conversationJid = jid
                }
            } else {
                item = storedConversation
            }
            // Chats that came from the server are flagged as system messages before they are
            // opened.
            if (item!!.isFromServer) item.isSystemMessage = true
            openConversation(item, fragmentActivity, id)
        }
        AlertDialogUtils.dismissCurrentDialog()
    }

    /**
     * Ignored when the intent or its extras are null. Otherwise the extras go to
     * openConversationWithBundle, with the same activity and container.
     */
    fun openConversationWithIntent(intent: Intent?, fragmentActivity: FragmentActivity? = null, id: Int? = null) {
        if (intent != null && intent.extras != null) {
            val extras = intent.extras
            openConversationWithBundle(extras, fragmentActivity, id)
        }
    }

    /**
     * Finds or builds the conversation for jid and opens it, and a null jid opens with a null
     * conversation. The stored lookup removes every + from jid first. An unknown group gets a bare
     * group chat. An unknown single chat uses the first matching contact, or else the number from
     * getE164WithoutPlus, falling back to jid as given when that returns null.
     */
    fun openConversationWithJid(jid: String?, displayEmail:String?, fragmentActivity: FragmentActivity? = null, isGroup:Boolean = false, callType: String? = null, displayName:String? = null, id: Int? = null, optimized: Boolean = false) {
        val conversationItem: Conversation? = if (jid != null) {
                val itemByChat = Engine.getInstance().storageService?.getConversationItemByChat(jid.replace("+",""))
                if (itemByChat != null) {
                    itemByChat.isComplete = true
                    itemByChat
                } else if (isGroup) {
                    val conv = Conversation()
                    conv.isComplete = true
                    conv.setGroup(isGroup)
                    conv.displayEmail = displayEmail
                    conv.conversationJid = jid
                    conv
                } else {
                    val conv = Conversation()
                    val contact = ZangiEngine.getInstance().getStorageService().getContactNumber(jid, null)?.firstContact
                    if (contact == null) {
                        conv.createSingleChat(ZangiEngineUtils.getE164WithoutPlus(jid, ZangiEngineUtils.getZipCode(), false) ?: jid)
                    } else {
                        conv.createSingleChatWithContact(contact, jid)
                    }

                    conv.displayEmail = displayEmail
                    conv.isComplete = true

                    conv
                }
        } else null

        openConversation(conversationItem, fragmentActivity, id, optimized = optimized)
    }

    /**
     * Logs the change and passes it to the open view. A null jid is ignored.
     */
    fun profileChanged(jid: String?) {
        if (jid == null) return
        Log.i(TAG, "PROFILE -> profileChanged + " + jid)
        conversationScreenRef?.get()?.profileChanged(jid)
    }

    /**
     * Posts the record state to the open view on the main thread, so callers on other threads can
     * use it.
     */
    fun recordStateChanged(type: MediaRecordAndPlay.MediaState) {
        MainApplication.mainHandler.post {
            conversationScreenRef?.get()?.recordStateChanged(type)
        }
    }

    /**
     * Removes the path's entry whatever its use count is.
     */
    fun removeExistBg(backgroundPath:String) {
        if (chatBackgrounds.containsKey(backgroundPath)) {
            chatBackgrounds.remove(backgroundPath)
        }
    }

    /**
     * Drops the thumbnail cached under msgId, if an image cache exists.
     */
    override fun removeThumbImageCache(msgId: String) {
        if (msgId == null) return

        Log.d(TAG, "CACHE_onReceive msgId = $msgId")

        ImageLoader.getImageCache()?.let {
            it.removeFromCache(msgId)
            Log.d(TAG, "CACHE_onReceive removeFromCache msgId = $msgId")
        }
    }

    /**
     * Passes the selection count to the open view's toolbar counter.
     */
    fun selectedMessagesCountChanged(selectedMessagesCount:Int) {
        conversationScreenRef?.get()?.setCount(selectedMessagesCount)
    }

    /**
     * Asks the open view to send the picked coordinates. Nothing is sent when no view is
     * referenced.
     */
    fun sendLocation(latitude:Double, longitude:Double) {
        conversationScreenRef?.get()?.sendLocation(latitude,longitude)
    }

    /**
     * Sets the flag that is passed to updateUIWithConversation on the next reuse of the open view.
     * openConversation sets it back to true after that call.
     */
    fun setIsFromConversation(isFrom:Boolean) {
        this.isFromOpenConversation = isFrom
    }

    override fun setLastMessageToConversation(message: String, conversation: Conversation) {
        val msgText = StringBuilder()
        SmileGetterItem.parseEmojisResult(message, msgText)
        if (conversation != null) {
            conversation.lastMessage = msgText.toString()
        }

        val context = MainApplication.mainContext
        val htmlText = Html.fromHtml(msgText.toString(),
                SmileGetterItem(context.resources, false), null)
        UIUtils.setCentredSpan(msgText.length, htmlText)

        if (htmlText.isEmpty()) {
            if (conversation != null) {
                conversation.lastMessageSpanable = conversation.lastMessage
            }
            return
        }

        // This view is never shown. It is built and measured only so that its paint can supply the
        // font metrics used for emoji sizing below.
        val lastMsg = TextView(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
        lastMsg.layoutParams = params
        lastMsg.maxLines = 1
        lastMsg.text = ""
        lastMsg.ellipsize = TextUtils.TruncateAt.END
        lastMsg.setPadding(0, 0, 0, 0)
        lastMsg.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        lastMsg.setTextSize(15f)
        lastMsg.setHighlightColor(ContextCompat.getColor(context, R.color.app_main_color))
        lastMsg.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        lastMsg.setPadding(0, 0, getDp(18), 0)

        if (conversation != null) {
            conversation.lastMessageSpanable = Emoji.replaceEmoji(htmlText, lastMsg.paint.fontMetricsInt, ProjectUtils.dpToPx(18), false)
        }

    }

    override fun showNetworkChangeAlert() {
        Engine.getInstance().getNetworkKickAlarm(MainApplication.mainContext.getString(R.string.you_have_been_removed_from_your_joined_network))
    }

    /**
     * Handles an incoming message. If its chat is open and visible, it is only marked read.
     * Otherwise, unless the chat is muted, a notification is shown, with the voice icon when the
     * text equals the audio-message string. The quick-chat pop-up follows only when quick chat is
     * enabled, this chat's notifications are on, no phone call is ringing or active, and the saved
     * quick-chat jid allows it.
     */
    override fun showNotification(msgNotification:MsgNotification, message: ZangiMessage) {

        if (isConversationOpened(msgNotification.jid)) {
            Engine.getInstance().storageService.setChatReaded(msgNotification.jid)
            return
        }

        val mute = ZangiEngine.getInstance().getZangiMuteService().getMute(msgNotification.jid)
        // realMessage is set before the mute check, so it is attached even when the chat is muted.
        msgNotification.realMessage = message
        if (mute != null && mute.isMuted == true) {
            return
        }

        if (msgNotification.message == MainApplication.mainContext.getString(R.string.send_audio_message)) {
            Engine.getInstance().showSMSNotif(R.drawable.voice_icn_notification, msgNotification)
        } else {
            Engine.getInstance().showSMSNotif(R.drawable.message_icon_notifi, msgNotification)
        }

        val notificationManager = com.zalrebex.project.managers.NotificationManager()
        // A missing per-chat notification setting counts as enabled.
        val notificationFlag = notificationManager.getNotificationStatus("NOTIFICATION" + msgNotification.jid)
                ?: true

        // Each early exit from here down still runs createCasheScreen, as the end of the method
        // does.
        if (!SoundVibrateHelperUtils.getSettings(Constants.QUICK_CHAT_ENABLE, false) || !notificationFlag) {
            createCasheScreen()
            return
        }

        // While a phone call is ringing or active, the pop-up is skipped.
        val telephonyManager = MainApplication.mainContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager?

        if (telephonyManager != null && (telephonyManager.callState == TelephonyManager.CALL_STATE_RINGING || telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK)){
            createCasheScreen()
            return
        }

        var currentJid = ""
        val savedJid = Engine.getInstance().configurationService.getString(Constants.CURRENTJID_FROM_QUICK_CHAT, "")
        Log.i("QUICK_CHAT_ACTIVITY", savedJid)
        // The saved value is kept as currentJid; one longer than one character is also cleared
        // from configuration.
        if (savedJid.count() > 1) {
            currentJid = savedJid
            Engine.getInstance().configurationService.putString(Constants.CURRENTJID_FROM_QUICK_CHAT, "", true)
        } else {
            currentJid = savedJid
        }

        // A saved jid longer than one character that names another chat blocks the pop-up. For
        // example, a saved jid of chat A stops a pop-up for a message from chat B, while an empty
        // saved jid lets the pop-up through.
        if (message != null && (currentJid.count() > 1 && currentJid != message.chat)) {
            createCasheScreen()
            return
        }

        // The quick-chat pop-up shows this message over whatever is on screen.
        Engine.getInstance().screenService.showFragment(com.zalrebex.project.screens.sms.ZangiMessageDialog::class.java,
                Intent().putExtra(Constants.QUICK_SMS_VALUE, message.msgId), null, false)

        // Runs after the pop-up has been requested, just as on the paths that skip it.
        createCasheScreen()
    }

    override fun showNotificationsList(data: HashMap<MsgNotification, List<ZangiMessage>>) {
        Engine.getInstance().showOffLineNotifications(data)
    }

    fun showToolbarSearchView(v:View) {
        conversationScreenRef?.get()?.showToolbarSearchView(v)
    }

    /**
     * Uses the current conversation's own backgroundPath as the new path, and does nothing when no
     * conversation is open.
     */
    fun updateBackgroundPath(backgroundOldPath:String, newPath:String?) {
        if (getCurrentConversation() != null) {
            updateChatBackground(getCurrentConversation() ?: throw NullPointerException(), backgroundOldPath, null)
        }
    }

    /**
     * Moves one use from oldPath to the conversation's path. The old entry's count drops by one,
     * so a count of 2 becomes 1 and stays cached, while a count of 1 is removed. The new path
     * gains one use and is applied at once when cached, or is loaded when not, and back is called
     * only on the load path. A null path is treated as an empty string.
     */
    fun updateChatBackground(conversation: Conversation, oldPath: String, back: BackgroundLoadCallBack?) {
        val backgroundPath = conversation.backgroundPath ?: ""

        val chatBg = chatBackgrounds.get(oldPath)
        if (chatBg != null) {
            if (chatBg.second != 1) {
                chatBackgrounds.put(oldPath, Pair(chatBg.first,chatBg.second - 1))
            } else {
                chatBackgrounds.remove(oldPath)
            }
        }

        val newChatBg = chatBackgrounds.get(backgroundPath)
        if (newChatBg != null) {
            chatBackgrounds.put(backgroundPath, Pair(newChatBg.first,newChatBg.second + 1))
            changeUserBackground(backgroundPath, conversation.conversationJid)
        } else {
            loadChatBackgroundRunnable(conversation.conversationJid, conversation.backgroundPath ?: "", back)
        }
    }

    override fun updateNotificationFromDeleteMsg(msg: ZangiMessage) {
        Engine.getInstance().updateNotificationFromDeleteMsg(msg)
    }

    override fun updateNotificationFromEditedMessage(msg: ZangiMessage) {
        Engine.getInstance().updateNotificationFromEditedMessage(msg)
    }

    /** The bars above the input changed, so the sheet is measured and laid out again. */
    fun updateAddressBar(bottomSheet: BottomSheet) {
        bottomSheet.requestLayout()
    }

    /**
     * Posts startRecording to the open view on the main thread.
     */
    fun voiceStartPlay() {
        MainApplication.mainHandler.post {
            conversationScreenRef?.get()?.startRecording()
        }
    }

    /**
     * This overload takes no jid. It returns true whenever a conversation view is added with a
     * jid, whether or not that view is visible.
     */
    override fun isConversationOpened(): Boolean {
        return getCurrentJid() != null
    }

    /**
     * Same as the listener version, but with no listener.
     */
    fun forwardMessages(jid:String, zangiMessages:List<ZangiMessage>, disableFwdLabel:Boolean, unToggleForward:Boolean) {
        forwardMessages(jid,zangiMessages,disableFwdLabel,null,unToggleForward)
    }

    /**
     * Finishes the same overlying screens as finishActivity(), except contact info, and also
     * scrolls home to the chat screen.
     */
    fun finishActivity(disableAnimation: Boolean) {
        ScreenDialerActivity.sInstance?.get()?.finish()
        ApplicationGalleryBrowser.sInstance?.finish()
        SharedMediaActivity.sInstance?.finish()
        TakePhotoActivity.getInstance()?.finish()
        EmptyActivity.sInstance?.get()?.finish()
        ZangiFileGalleryActivity.finishInstance()
        GroupInfoFragmentView.sInstance?.get()?.activity?.finish()
        HomeActivity.getInstance()?.scrollToChatScreen()


        // When animation is disabled and the contact info activity holds a fragment, that fragment
        // is closed with no transition animation. Otherwise the activity is simply finished.
        val instance = ContactInfoActivity.sInstance?.get()?.fragment
        if (instance != null && disableAnimation) {
            ContactInfoActivity.sInstance?.get()?.overridePendingTransition(0, R.anim.empty_anim)
            ContactInfoActivity.sInstance?.get()?.withoutAnimator = disableAnimation
            ContactInfoActivity.sInstance?.get()?.fragment?.closeFragmentWithAnimator()
        } else {
           ContactInfoActivity.sInstance?.get()?.finish()
        }
    }
}
