package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.FileWorker.ImageTransferModel
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import java.io.File
import java.util.Arrays

// This part of ConversationView deals with sending messages, files, voice recordings and
// invitations through the presenter and the bottom sheet.
// Used here, declared in other parts:
//   private fun getMessageInfo(s: String): Map<String, Int>
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
        IConversationView, ConversationScreen.ConversationScreenDelegate,
        ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler,
        VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate,
        GifPreviewFragment.GifPreviewFragmentDelegate,
        ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
        ImageBrowser.BrowserCloseListener,
        BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {
    private var conversation: Conversation? = null
    private var isOutgoinSMS = false
    var presenter: IConversationPresenter? = null
    private var bottomSheet: BottomSheet? = null

    private fun sendMessage1() {
        val text = bottomSheet?.messageInput?.text?.toString()?.trim() ?: ""
        // Tag ranges exist only when members were tagged in this conversation. Otherwise null is
        // sent.
        val tagMap = GroupMemberTagChooseViewController.map[conversation]
        var tagRanges: String? = null
        if (tagMap != null) {
            tagRanges = tagMap.tagRanges
        }
        // Requires conversation to be set; the !! throws otherwise.
        presenter?.sendMessage(conversation!!.conversationJid, text,
                conversation!!.displayEmail, conversation!!.isGroup,
                getMessageInfo(text),
                bottomSheet?.mReplyMessage, tagRanges, isOutgoinSMS)
        // The input and its tag are cleared after sending so the next message starts empty and
        // untagged.
        if (bottomSheet != null) {
            bottomSheet!!.setText("")
            if (bottomSheet!!.messageInput != null) bottomSheet!!.messageInput!!.tag = ""
        }
    }

    private fun sendSMStoGSM(to: String, smsText: String, msgId: String) {
        val _positiveBtnListener = DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
        val postiveListener = DialogInterface.OnClickListener { dialog, which -> sendMessageGSM(to, smsText, msgId) }
        val sendAsNotSystem = DialogInterface.OnClickListener { dialog, which ->
            InviteController.showInviteShareMessage(to, null, true, this, null)
        }
        // Three buttons: send posts the text as an SMS, invite opens the invite share, and cancel
        // only dismisses.
        AlertDialogUtils.showAlertWithMessage(activity,
                R.string.titel_not_zangi_number, R.string.send_GSM_message, R.string.send, R.string.invite_btn, R.string.cancel, postiveListener, sendAsNotSystem, _positiveBtnListener, true)
    }

    private fun sendSeveralMessagesMY(modelList: List<ImageVideoTransferModel>) {
        var firstMessage: ZangiMessage? = null
        val groupMessages = ArrayList<ZangiMessage>()
        for (i in modelList.indices) {
            val model = modelList[i]
            val messageType = model.messageType
            when (messageType) {
                MessageType.image -> {
                    // Only index 0 becomes the carrier message. If item 0 is skipped, or the list
                    // has one item, nothing is sent at the end.
                    if (i == 0) {
                        firstMessage = ZangiMessagingService.generateImageMessage(conversation!!.conversationJid, AppUserManager.userEmail,
                                (model as ImageTransferModel).imageUrl, "",
                                conversation!!.isGroup)
                    } else {
                        val chatMessage = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup,
                                MessageType.image.value, model.fileRemotePath, conversation!!.conversationJid, i)
                        presenter?.configureFile(chatMessage, (model as ImageTransferModel).imageUrl, context!!)
                        groupMessages.add(chatMessage)
                    }
                }
                MessageType.video -> {
                    val videoURI = File((model as ImageTransferModel).imageUrl)
                    // 314572800 bytes is 300 × 1024 × 1024, so only premium users can send a video
                    // of 300 MiB or more. Oversized items are skipped and the rest of the batch
                    // still goes. File.length() returns 0 for a missing file, so a missing file
                    // passes this check.
                    if (videoURI.length() >= 314572800 && !(PremiumManager.isPremium())) {
                        // Posted to the main looper so the alert is shown on the UI thread,
                        // whichever thread runs this loop.
                        Handler(Looper.getMainLooper()).post {
                            showCustomAlertText(getString(R.string.file_size_is_too_big))
                        }
                        continue
                    }
                    if (i == 0) {
                        firstMessage = ZangiMessagingService.generateVideoMessage(conversation!!.conversationJid,
                                AppUserManager.userEmail, model.imageUrl, "", conversation!!.isGroup)
                    } else {
                        val chatMessage = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.video.value, model.imageUrl, conversation!!.conversationJid, i)
                        chatMessage.galleryVideoId = model.galleryId
                        presenter?.configureFile(chatMessage, model.imageUrl, context!!)
                        groupMessages.add(chatMessage)
                    }
                }
            }
        }
        // Sending needs both the first message and at least one grouped message. The grouped
        // messages ride on the first one, so one sendFile call carries the whole batch.
        if (firstMessage != null && !groupMessages.isEmpty()) {
            firstMessage.groupMessagesSet = groupMessages
            presenter?.sendFile(firstMessage, firstMessage.filePath, context!!, bottomSheet?.mReplyMessage)
            bottomSheet?.deleteReplyView()
        }
    }

    private fun sendSingleMessage(modelList: List<ImageVideoTransferModel>) {
        for (imageVideoModel in modelList) {
            // The reply id is read again on each pass, after deleteReplyView has already run for
            // the earlier models.
            imageVideoModel.replyId = bottomSheet?.mReplyMessage?.msgId
            imageVideoModel.createMessageToDBAndSendFile()
            bottomSheet?.deleteReplyView()
        }
    }

    private fun sendFile(chatMessage: ZangiMessage?) {
        if (conversation != null && chatMessage != null) {
            presenter?.sendFile(chatMessage, null, context!!, bottomSheet?.mReplyMessage)
        }
    }

    private fun sendSeveralMessages(chatList: List<ObjectType>) {
        var firstMessage: ZangiMessage? = null
        val groupMessages = ArrayList<ZangiMessage>()
        for (i in chatList.indices) {
            val chat = chatList[i]
            // Entries without a type are left out, but their index is still used for the positions
            // of later entries.
            if (chat.type == null) continue
            when (chat.type) {
                ObjTypesEnum.PHOTO -> {
                    if (i == 0) {
                        val photo = chat as PhotoEntry
                        firstMessage = ZangiMessagingService.generateImageMessage(conversation!!.conversationJid,
                                AppUserManager.userEmail,
                                photo.path, "", conversation!!.isGroup)
                        continue
                    } else {
                        val photo = chat as PhotoEntry
                        val chatMessage = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.image.value, photo.path, conversation!!.conversationJid, i)
                        presenter?.configureFile(chatMessage, photo.path, context!!)

                        groupMessages.add(chatMessage)
                    }
                }
                ObjTypesEnum.VIDEO -> {
                    val videoEntry = chat as VideoEntry
                    val videoURI = File(videoEntry.path)
                    // Same 300 MiB limit for non-premium users as in sendSeveralMessagesMY. The
                    // skipped video keeps its index, so the group positions passed later can have
                    // gaps.
                    if (videoURI.length() >= 314572800 && !(PremiumManager.isPremium())) {
                        Handler(Looper.getMainLooper()).post {
                            showCustomAlertText(getString(R.string.file_size_is_too_big))
                        }
                        continue
                    }
                    if (i == 0) {
                        firstMessage = ZangiMessagingService.generateVideoMessage(conversation!!.conversationJid,
                                AppUserManager.userEmail,
                                videoEntry.path, "", conversation!!.isGroup)
                        continue
                    } else {
                        val chatMessage = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.video.value, videoEntry.path, conversation!!.conversationJid, i)
                        chatMessage.galleryVideoId = videoEntry.videoId
                        presenter?.configureFile(chatMessage, videoEntry.path, context!!)
                        groupMessages.add(chatMessage)
                    }
                }
            }
        }
        if (firstMessage != null && !groupMessages.isEmpty()) {
            firstMessage.groupMessagesSet = groupMessages
            presenter?.sendFile(firstMessage, firstMessage.filePath, context!!, bottomSheet?.mReplyMessage)
            bottomSheet?.deleteReplyView()
        }
    }

    private fun sendAudioMessage(path: String, duration: Int, msgId: String?) {
        // Recordings with zero or negative duration are dropped, as are recordings made with no
        // open conversation.
        if (duration <= 0) return
        val localConversation = conversation ?: return
        // 50 waveform samples are stored as text such as "[3, 7, 2]".
        val waveForm = Arrays.toString(BaseScreen.getRecordService().getWaveList(50))
        val messageParameter = VoiceTransferModelParametrs()
        messageParameter.path = path
        messageParameter.duration = duration.toString()
        // A given id "42" becomes "msgId42". Without one, the millisecond clock is used after the
        // prefix.
        messageParameter.msgId = if (msgId == null) "msgId" + System.currentTimeMillis() else "msgId$msgId"
        messageParameter.amplitudes = waveForm
        val audioModel = VoiceTransferModel()
        audioModel.voiceParametrs = messageParameter
        audioModel.conversationId = localConversation.conversationId
        // The reply id comes from the bottom sheet of the screen held by ConversationManager, not
        // from this view's bottomSheet.
        audioModel.replyId = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.mReplyMessage?.msgId
        audioModel.createMessageToDBAndSendFile()
    }

    private fun sendInviteBySMS(to: String) {
        InviteController.showInviteShareMessage(to, null, false,
                this, null)
    }

    private fun sendMessageGSM(to: String, body: String, messageId: String) {
        // Runs on MainApplication.mainExecutor instead of AsyncTask's default serial executor.
        // onPostExecute still runs on the UI thread.
        object : AsyncTask<String, String, ServiceResult<String>>() {
            override fun onPreExecute() {
                super.onPreExecute()
            }

            override fun doInBackground(vararg params: String): ServiceResult<String> {
                return ZangiHTTPServices.getInstance().sendSms(to, body, false)
            }

            override fun onPostExecute(response: ServiceResult<String>?) {
                super.onPostExecute(response)
                // A null result means the request gave nothing usable, and a generic error is
                // shown.
                if (response == null) {
                    showInfoMessage(R.string.error_message)
                    return
                }
                if (response.body != null) {
                    val resp = response.body as String
                    // Only the exact body "OK" counts as success and broadcasts delivery. Any
                    // other body is treated as an error.
                    if (resp == "OK") {
                        activity?.sendBroadcast(Intent("com.voltamovement.org.voltasecurecommunications.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showInfoMessage(R.string.error_message)
                    }
                } else {
                    val resp = response.message
                    // With no body, the server message is compared against this exact text to tell
                    // a low balance apart from other failures.
                    if (resp == "Not enough credit") {
                        noBalanceAlert(R.string.not_enough_credit, R.string.titel_zangi)
                    } else {
                        showInfoMessage(R.string.error_message)
                    }
                }
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }

}
