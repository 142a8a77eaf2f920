/*
 * Declares the messaging contract: sending text, location, sticker, GIF, contact, file and
 * group-control messages, pausing, resuming and cancelling transfers, and exposing the
 * conversation manager, presenter and file transfer service. Some send methods return a
 * ZangiMessage and others return void, so only the former hand a message object back to the
 * caller. Two signatures use types from the impl package, one of them nested in the
 * ZangiMessagingService class.
 */
package com.zalrebex.project.core.services;

import android.graphics.Bitmap;

import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.LiveDuration;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.services.impl.IConversationManager;
import com.zalrebex.project.core.services.impl.IConversationPresenter;
import com.zalrebex.project.core.services.impl.ZangiMessagingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IZangiMessagingService extends IBaseService {

    void setBackgrounMode(boolean isBackground);

    void registrationEcent(RegistrationEventArgs args);

    void connect();

    void networkChange();

    void uploadGroupChatAvatars(Conversation chat, final boolean show);

    void downloadGroupChatAvatars(final Conversation chat);

    void removeAll();

    void updateConversationUnreadMessageCount(Conversation conv);

    void sendTyping(boolean isTyping, String to, int action);

    void sendDeleteGroup(String groupId);

    void sendChangeRoleAndLeave(String groupId);

    /**
     * Overloaded with the sendMessagePacket below: this one takes an existing message and a
     * recipient and returns an int, while the other takes text plus extras and returns a
     * ZangiMessage.
     */
    int sendMessagePacket(final ZangiMessage msg, final String to);

    /**
     * Same as the next overload with an extra address string first.
     */
    ZangiMessage sendLocation(String address, String to, boolean isGroup, String messageId, ZangiMessage reply);

    ZangiMessage sendLocation(String to, boolean isGroup, String messageId, ZangiMessage reply);

    /**
     * This overload takes a recipient and returns a ZangiMessage; the next one takes stickerInfo
     * with no recipient and returns void.
     */
    ZangiMessage sendSticker(String stickerId, String to, boolean isGroup, ZangiMessage reply);

    void sendSticker(String stickerInfo, boolean isGroup, ZangiMessage replyMessage);

    void singleStickerDownloaded(boolean result, ZangiMessage message);

    /**
     * mentions maps a String to an Integer, and isThumb is a boxed Boolean, so null passes the
     * type check.
     */
    ZangiMessage sendMessagePacket(String text, String to, String messageId, boolean isGroup, Map<String, Integer> mentions, ZangiMessage reply, String draftId, Boolean isThumb);

    void checkGroups();

    /**
     * cancel and pause each come in three overloads keyed by String item id, ZangiMessage or int
     * media id, all returning boolean; resume below has no int overload.
     */
    boolean cancel(String itemId);

    boolean cancel(ZangiMessage msg);

    boolean cancel(int media_id);

    boolean cancelUploadProcess(ZangiMessage message);

    boolean pause(String itemId);

    boolean pause(ZangiMessage msg);

    boolean pause(int media_id);

    void deleteGif(GiphyResult gif);

    void saveGif(GiphyResult gif);

    void profileChanged(String jid);

    void setConversationManager(IConversationManager conversationManager);

    IConversationManager getConversationManager();

    IConversationPresenter getPresenter();

    void setPresenter(IConversationPresenter presenter);

    void sendUserStatus();

    /**
     * Takes a state type nested in the ZangiMessagingService implementation class, so callers of
     * this interface depend on that class.
     */
    void mediaFileConvert(ZangiMessagingService.MediaFileState state, int fileType, String filePath, long size);


    /**
     * Looks up by ZangiMessage, the same key registerAwsCallback takes.
     */
    AwsEventCallback getAwsCallbackById(ZangiMessage msg);

    void downloadFile(ZangiMessage message);

    Conversation getCurrChat();

    void setShowNotification(boolean showNotification);

    void resume(ZangiMessage msg);

    IZangiFileTransferService getTransferService();

    void resume(String itemId);

    void registerAwsCallback(ZangiMessage message, AwsEventCallback callBack);

    void configureFile(final ZangiMessage message);

    void storeOutgoingMessage(ZangiMessage message, CryptType cryptType);

    void resendPendingMessages();

    /**
     * isGroup and isReply are boxed Booleans, unlike the primitive isGroup flags elsewhere here.
     */
    void sendGif(GiphyResult gif, String chatJid, Boolean isGroup, Boolean isReply, ZangiMessage replyMessage);

    void sendGroupRequest(String json);

    void sendChangeGroupAvatar(Conversation groupChat);

    void sendChangeGroupName(Conversation groupChat, String groupName);

    void sendDocumentFile(final ZangiMessage message, ZangiMessage reply);

    void sendJoinToGroup(Conversation conversation, ChatMember channelMember, Boolean isAdmin);

    void sendKickOrAddGroupUser(Conversation conversation, ChatMember member);

    void sendCreateGroup(Conversation groupChat);

    void sendLeaveGroup(Conversation conversation, boolean isLeave);

    void updateGroupInfo(String cid);

    void uploadFile(ZangiMessage message, String toJabberID, String action);

    void addToChat(ZangiMessage msg);

    Bitmap blureImage(Bitmap src, int range);

    void sendGSMMessge(String destination, String text, String thread);

    /**
     * Takes two ZangiMessage arguments, replyMessage and replyId, plus a primitive params flag.
     */
    ZangiMessage sendContact(String sendTo, ZangiMessage replyMessage, List<ContactMessageInfo> contactMessageInfoList, String id, boolean params, ZangiMessage replyId);

    ZangiMessage cloneMessage(ZangiMessage msg);

    void generateAndStoreInviteResultMessage(final ZangiMessage sourceMessage);

    void sendFile(final ZangiMessage message, ZangiMessage replyMessage);

    void sendBalanceTransfer(String from, String to, String amount);

    void sendDeletedMessages(List<ZangiMessage> zangiMessageList);

    LiveDuration createAndGetLiveDuration(final String jid);

    void generateAndStoreContactJoinMessage(String jid, String displayName);

    /**
     * Declares the concrete HashMap type rather than Map.
     */
    HashMap<String, String> getSyncProfileMaps();

    void removeMessageImagesByteList();

    byte[] getQuickCHatImageByteData(String imagePath);
}
