/*
 * Callback that receives the link-detection result for one message and saves it. It makes sure the
 * message has a ZangiMessageInfo record, then saves either "no link" or the preview fields: title,
 * description, canonical URL, video flags and image aspect ratio and path. Once storage is updated
 * it reloads the message by id on the UI thread and hands it to the view's updateLinkItem with the
 * stored position. hasLink is -1 while no outcome has been saved, 0 for plain text and 1 once a
 * preview result is complete; an in-progress result saves its state and refreshes without reaching
 * 1.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.text.TextUtils
import com.zalrebex.project.Engine
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.UrlDetectItem

internal class LoadLinkInfoHandler(
        private val view: ConversationItemView,
        private val message: ZangiMessage,
        private val pos: Int) : Function1<UrlDetectItem, Unit> {

     override fun invoke(item: UrlDetectItem) {
         val msgId = message.msgId
         var info = message.zangiMessageInfo
         // A missing info record is created with -1 in each field, stored, attached to the
         // message, and the message is saved again so it stays linked to the new record.
         if (info == null) {
             info = ZangiMessageInfo()
             info.hasSmile = -1
             info.hasLink = -1
             info.msgId = msgId
             info.setlWidth(-1f)
             info.width = -1f
             BaseScreen.getStorageService().addMessageInfo(info)
             message.zangiMessageInfo = info
             BaseScreen.getStorageService().updateMessage(message)
         } else {
             info.hasLink = -1
         }
         // Plain text gets hasLink 0 and is saved; no preview fields are written and no view
         // refresh is posted.
         if (!item.isLink) {
             info.hasLink = 0
             BaseScreen.getStorageService().updateMessageInfo(info)
         } else {

             // TextUtils.isEmpty is true for null and for "", so a missing canonical URL, title or
             // description is stored as the view's none placeholder.
             if (TextUtils.isEmpty(item.cannonicalUrl)) {
                 message.cannonicalUrl = view.none
             } else {
                 message.cannonicalUrl = item.cannonicalUrl
             }

             if (TextUtils.isEmpty(item.title)) {
                 message.title = view.none
             } else {
                 message.title = item.title ?: ""
             }

             if (TextUtils.isEmpty(item.desctiprion)) {
                 message.description = view.none
             } else {
                 message.description = item.desctiprion
             }
             message.isVideoUrl = item.isVideoUrl
             message.isYouTubeVideoUrl = item.isYoutubeVideoUrl

             // Each preview field is saved through its own storage call.
             BaseScreen.getStorageService().updateDescription(message)
             BaseScreen.getStorageService().updateTitle(message)
             BaseScreen.getStorageService().updateCannonicalUrl(message)
             BaseScreen.getStorageService().updateIsVideoUrl(message)


             // With an image, the aspect ratio is stored and imageUrl is set to LINK_IMAGE_DIR
             // plus the message id plus ".jpg", so message id "abc" gives LINK_IMAGE_DIR +
             // "abc.jpg".
             if (item.image != null) {
                 val aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(item.image)
                 message.aspectRatio = aspectRatio
                 BaseScreen.getStorageService().updateAspectRatio(message)
                 message.imageUrl = PathManager.LINK_IMAGE_DIR + message.msgId + ".jpg"
                 Engine.getInstance().storageService.updateImageUrl(message)
             } else {
                 // While loading, the current state is saved and the item refreshed on the UI
                 // thread. The method returns without setting hasLink to 1.
                 if (item.isInProgress.get()) {
                     Engine.getInstance().storageService.updateImageUrl(message)
                     BaseScreen.getStorageService().updateMessageInfo(info)
                     view.mActivity?.runOnUiThread {
                         val newMessageForReload = Engine.getInstance().storageService.getMessageById(message.msgId)
                         if (newMessageForReload != null) {
                             view.updateLinkItem(newMessageForReload, pos)
                         }
                     }
                     return
                 }

                 // A failed load puts the view's failure text into all three text fields; without
                 // an error or an image, only the message status is updated.
                 if (item.error != null) {
                     message.description = view.faild
                     message.title = view.faild
                     message.cannonicalUrl = view.faild
                     Engine.getInstance().storageService.updateImageUrl(message)
                 } else {
                     Engine.getInstance().storageService.updateMessageStatus(message)
                 }
             }

             // Reached for every link result except one that is still in progress; if the reload
             // by id finds nothing, the view is not refreshed.
             info.hasLink = 1
             BaseScreen.getStorageService().updateMessageInfo(info)
             view.mActivity?.runOnUiThread {
                 val newMessageForReload = Engine.getInstance().storageService.getMessageById(message.msgId)
                 if (newMessageForReload != null) {
                     view.updateLinkItem(newMessageForReload, pos)
                 }
             }
         }
    }
}
