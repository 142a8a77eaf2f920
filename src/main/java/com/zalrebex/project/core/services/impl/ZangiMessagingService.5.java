package com.zalrebex.project.core.services.impl;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.Signaling.SignalingGroupInfo;
import com.zalrebex.project.core.Signaling.SignalingMessage;
import com.zalrebex.project.core.ZFramework.ZFileManager;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageConversationType;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NetUtils;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import d.b.e_2;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Messaging service that receives, stores and routes chat messages and reports media file progress
 * to the open conversation screen. Incoming messages are processed one at a time under
 * messageSync.
 */
public class ZangiMessagingService extends BaseService
    implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {

  private static final String TAG;

  /**
   * Image bytes for quick chat keyed by message id; a lookup with no entry returns null.
   */
  HashMap<String, byte[]> imageMessageDatas = new HashMap<>();
  HashMap<String, String> sincProfileMaps = new HashMap<>();
  private final Object messageSync = new Object();
  ObjectMapper objMapper;
  private boolean mShowNotification = false;
  IConversationManager conversationManager;
  private IStorageService mStorageService;
  IConversationPresenter presenter;
  private IZangiFileTransferService<ZangiMessage, String> messageFileTransferServiceImpl;

  /**
   * Media file lifecycle states reported through mediaFileConvert.
   */
  public enum MediaFileState {
    COMPRESSING,
    COMPRESSED,
    UPLOADING,
    DOWNLOADING,
    UPLOADED,
    DOWNLOADED,
    COMPRESS_FAILED,
    DOWNLOAD_FAILED,
    UPLOAD_FAILED
  }

    /**
     * Already failed messages return early, so storage and the chat row are updated once per
     * failure.
     */
    public void fileLoadingFailed(ZangiMessage file) {
        if (file.isMessageTransferStatusFaild()) {
            return;
        }
        Log.e(TAG, "File loading fail "+file.getMsgId());
        file.setTransferStatus(MessageTransferStatus.transferFailed);
        getStorageService().updateMessageTransferStatus(file);
        updateChat(file, file.getChat());
    }

    @Override
    public void generateAndStoreContactJoinMessage(String number, String contactName) {
        ZangiMessage temp = new ZangiMessage();
        temp.setTo(number);
        // To, chat and from are all the joined number, so the notice lands in that contact's own
        // conversation.
        temp.setChat(number);
        temp.setFrom(number);
        temp.setPersonal(false);
        temp.setMsgInfo("");
        temp.setMsg(contactName);
        temp.setIncoming(true);
        temp.setGroup(false);
        temp.setMessageType(MessageType.contact_join);

        long nowMili = System.currentTimeMillis();
        temp.setTime(nowMili);
        // The id comes from the clock: time 1234 gives "msgId1234". Two messages created in the
        // same millisecond get the same id.
        temp.setMsgId("msgId" + String.valueOf(nowMili));

        receivedMessage(temp);
        Log.info("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", temp.toString());
    }

    @Override
    public void generateAndStoreInviteResultMessage(ZangiMessage zm) {
        ZangiMessage temp = new ZangiMessage();
        temp.setTo(zm.getChat());
        temp.setChat(zm.getChat());
        temp.setFrom(zm.getFrom());
        temp.setPersonal(false);
        Context context = MainApplication.Companion.getMainContext();
        Resources res = context.getResources();
        // The bonus from the source message fills the format argument of the localized invite
        // result text.
        temp.setMsg(String.format(res.getString(e_2.invite_result_text), zm.getSystemMessageInfo().getBonus()));
        temp.setIncoming(true);
        temp.setGroup(false);
        temp.setMessageType(MessageType.text);

        long nowMili = System.currentTimeMillis();
        temp.setTime(nowMili);
        temp.setMsgId("msgId" + String.valueOf(nowMili));

        // Stored without decryption and added to the chat directly, not through receivedMessage.
        storeIncomingMessage(temp, CryptType.DO_NOT_DECRYPT);
        addToChat(temp);
        Log.info("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", temp.toString());
    }

    @Override
    public AwsEventCallback getAwsCallbackById(ZangiMessage _zangiMessage) {
        return messageFileTransferServiceImpl.getTransferListenerFromMap(_zangiMessage.getFileTransferId());
    }



    @Override
    public IConversationManager getConversationManager() {
        return conversationManager;
    }

    @Override
    public Conversation getCurrChat() {
        if (presenter == null) {
            return null;
        }
        return presenter.getCurrentConversation();
    }



    @Override
    public IConversationPresenter getPresenter() {
        return presenter;
    }

    @Override
    public byte[] getQuickCHatImageByteData(String msgId) {
        byte[] data = null;
        if (imageMessageDatas != null) {
            data = imageMessageDatas.get(msgId);
        }
        return data;
    }

    @Override
    public HashMap<String, String> getSyncProfileMaps() {
        return sincProfileMaps;
    }

    @Override
    public IZangiFileTransferService getTransferService() {
        return messageFileTransferServiceImpl;
    }

    void groupChangeAvatarResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeChangeGroupAvatarState();
            // Clears the pending avatar change state once the server answers and persists the
            // group state.
            mStorageService.updatetGroupState(group);
        }
    }

    void groupChangeNameResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.NAME_CHANGED);
            mStorageService.updatetGroupState(group);
        }
    }

    void groupInfoRecived(SignalingGroupInfo event) {
        recivedGroupInfo(event, true);
    }

    void groupInviteResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            // Invite and join results both clear MEMBER_ADDED.
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
            mStorageService.updatetGroupState(group);
        }
    }

    void groupJoinResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
            mStorageService.updatetGroupState(group);
        }
    }

    void groupKickResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();

        List<ChatMember> memberList = group.getAllMembers();
        // Members already marked DELETED are removed from storage once the kick is confirmed.
        for (final ChatMember member : memberList) {
            if (member.getMemberType() == MemberRole.DELETED)
                mStorageService.deleteGroupMemberById(member);
        }
    }

    void groupLeaveResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_REMOVED);
            mStorageService.updatetGroupState(group);
        }
    }

    public Boolean isConversationOpened(ZangiMessage msg) {
        if (conversationManager == null) {
            return false;
        }
        // A null message is looked up under a single-space chat id.
        String chat = " ";
        if (msg != null) chat = msg.getChat();
        return conversationManager.isConversationOpened(chat);
    }

    /**
     * Applies each EDITE_MSG entry to the first other entry whose id equals its rel: text and info
     * are copied and the target is flagged edited. The list is changed in place and edit entries
     * stay in it. Later edits in list order overwrite earlier ones. For example, [A(id 1), E(rel
     * 1, "new")] leaves A with "new" and two entries.
     */
    public ArrayList<SignalingMessage> margeOriginalAndEditedMessage(ArrayList<SignalingMessage> list) {
        if (list == null || list.size() == 0) {
            return list;
        }
        int counter = 0;
        while (counter < list.size()) {
            SignalingMessage rel = list.get(counter);
            if (rel.getRel() != null && rel.getMsgType() != null && rel.getMsgType().equals("EDITE_MSG")) {
                for (int a = 0; a < list.size(); a++) {
                    if (counter == a) {
                        continue;
                    }
                    SignalingMessage msg = list.get(a);
                    if (rel.getRel().equals(msg.getMsgId())) {
                        msg.setEdit(true);
                        msg.setMsg(rel.getMsg());
                        msg.setMsgInfo(rel.getMsgInfo());
                        break;
                    }
                }
            }
            counter++;
        }
        return list;
    }

    /**
     * Same merge without setting the edit flag. Returns a new list with the edit entries removed,
     * so [A, E] becomes [A].
     */
    public List<ZangiMessage> margeOriginalAndEditedMessageIfNeeded(List<ZangiMessage> list) {
        if (list == null || list.size() == 0) {
            return list;
        }
        int counter = 0;
        while (counter < list.size()) {
            ZangiMessage rel = list.get(counter);
            if (rel.getRel() != null && rel.getMsgType() != null && rel.getMsgType().equals("EDITE_MSG")) {
                for (int a = 0; a < list.size(); a++) {
                    if (counter == a) {
                        continue;
                    }
                    ZangiMessage msg = list.get(a);
                    if (rel.getRel().equals(msg.getMsgId())) {
                        msg.setMsg(rel.getMsg());
                        msg.setMsgInfo(rel.getMsgInfo());
                        break;
                    }
                }
            }
            counter++;
        }
        List<ZangiMessage> resultList = new ArrayList<>();
        for (ZangiMessage msg : list) {
            if (msg.getRel() != null && msg.getMsgType() != null && msg.getMsgType().equals("EDITE_MSG")) {
                continue;
            }
            resultList.add(msg);
        }
        return resultList;
    }

    @Override
    public void mediaFileConvert(MediaFileState state, int progress, String msgId, long logId) {
        // Progress reaches the presenter and the compress notification only while a presenter
        // exists.
        if (presenter != null) {
            presenter.mediaFileConverte(state, progress, msgId, logId);
            Intent intent = new Intent();
            intent.putExtra("progress", progress);
            intent.putExtra("msgId", msgId);
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MEDIA_FILE_COMPRESS, intent);

        }

    }

    /**
     * Handles one incoming message. Returns true only when a notification should be shown; every
     * early exit returns false. The whole body holds messageSync so the duplicate check and the
     * store cannot interleave with another incoming message.
     */
    boolean messageRecived(ZangiMessage temp) {
        Boolean isGroupChat;
        synchronized (messageSync) {
          // A message with no type is kept but shown as plain text with a fixed "not supported"
          // body.
          if (temp.getMsgType() == null) {
            temp.setMsgInfo("");
            temp.setMsgType(MessageType.text.toString());
            temp.setMsg("This message not supported :(");
          }

          isGroupChat = MessageConversationType.GROUP_CHAT.equals(temp.getConversationType());
          ZangiMessage zi = getStorageService().getMessageById(temp.getMsgId(), true);
          // A message already stored is never stored twice. A failed copy that is not a delete
          // gets one more decrypt and download attempt, but still returns false, so there is no
          // second notification.
          if (zi != null) {
            if (zi.isMessageTransferStatusFaild() && zi.getMessageType() != MessageType.delete){
              decryptMessageAndDownloadFileIfNeeded(zi,temp);
            }
            return false;
          }
          Boolean isNotification = true;
          // No notification only when the screen is on, the app is in the foreground,
          // mShowNotification is off, no call is active and this chat is open. Even then, a chat
          // other than the current jid still notifies.
          if (SystemServiceManager.INSTANCE.isDeviceScreenOn() && !ZangiEngine.getInstance().isBackGroundMode() && !mShowNotification) { //DEVICE SCREEN OPENED
            if (!AVSession.hasActiveSession() && isConversationOpened(temp)) {
              isNotification = false;
            }
          }

          if (!isNotification) {
            isNotification = !temp.getChat().equals(getCurrJid());
          }

          Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);
          if (!temp.isMyMessageFromOtherDevice()) {
              temp.setIncoming(true);
          }
          // A message that fails decryption stops here and is not stored.
          if (!tryToDecrypt(temp)) {
            return false;
          }
          Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE = " + temp.getMsgId());

          if (isGroupChat) {
            String chat = temp.getChat();
            String groupId = chat;
            // Group messages with no sender are dropped. So are own messages already stored under
            // the same id, and leave events for a group with no local conversation.
            if (temp.getFrom() == null) {
              return false;
            }
            if (temp.getFrom().contains(getUsername()) && temp.getMsgId() != null && getStorageService().getMessageById(temp.getMsgId()) != null) {
              return false;
            }
            Conversation conversationItem = mStorageService.getConversationItemByChat(groupId);
            if (temp.getMessageType() == MessageType.leave && conversationItem == null) {
              return false;
            }
          }
          temp.setGroup(isGroupChat);
          // The reply target is cloned and stored as a separate reply record. repId is then
          // repointed to the clone's id rather than the original's.
          if (temp.getRepId() != null && !temp.getRepId().isEmpty()) {
            ZangiMessage message = getStorageService().getMessageById(temp.getRepId());
            if (message != null) {
              ZangiMessage zangiMessage = cloneMessage(message);
              getStorageService().addReplyMessage(zangiMessage);
              temp.setReplyMessage(zangiMessage);
              temp.setRepId(zangiMessage.getMsgId());
            }
          }
          switch (temp.getMessageType()) {
            case voice:
              // without amplitude data a placeholder waveform is shown
              if (temp.getMsgInfo().getBytes().length < 2) {
                temp.setByteData(ZangiEngineUtils.getFictiveAmplitudesArray());
              } else {
                temp.setByteData(ZangiEngineUtils.jsonToByteArray(temp.getMsgInfo()));
              }
              break;
            case contact:
              if (temp.getContactMessageInfo() != null && temp.getContactMessageInfo().size() > 0) {
                // prefer the number of the first contact that uses the app
                String contactNumber = "";
                for (int i = 0; i < temp.getContactMessageInfo().size(); i++) {
                  ContactMessageInfo info = (ContactMessageInfo) temp.getContactMessageInfo().get(i);
                  if (!info.getZangi()) {
                    continue;
                  }
                  contactNumber = info.getFullNumber();
                  if (contactNumber == null || contactNumber.equals("")) {
                    contactNumber = info.getNumber();
                  }
                  break;
                }
                // Number fallback order: the first contact that uses the app (full number, then
                // short number), then the first contact's full number, then its short number.
                ContactMessageInfo firstInfo = (ContactMessageInfo) temp.getContactMessageInfo().get(0);
                if (contactNumber == null || contactNumber.equals("")) {
                  contactNumber = firstInfo.getFullNumber();
                }
                if (contactNumber == null || contactNumber.equals("")) {
                  contactNumber = firstInfo.getNumber();
                }
                String contactName = temp.getMsg();
                // A name that merely contains the number is treated as no name. For example, a
                // name of "+123" with number "123" is dropped.
                if (contactNumber != null && contactName != null && contactName.contains(contactNumber)) {
                  contactName = null;
                }
                // The shared name is saved and a server profile requested only when no local
                // profile exists, so an existing profile name is not overwritten.
                if (ZangiEngine.getInstance().getStorageService().getUserProfile(contactNumber) == null && contactNumber != null
                        && contactName != null && !contactName.equals("")) {
                  ZangiEngine.getInstance().getZangiProfileService().saveProfileName(contactNumber, contactName);
                  ZangiEngine.getInstance().getZangiProfileService().getUserProfileFromServer(contactNumber);
                }
              }
              break;
            case file:
              if ((temp.getMsg() == null || temp.getMsg().equals("")) && temp.getZangiFileInfo() != null) {
                temp.setMsg(temp.getZangiFileInfo().getFileName());
              }
              break;
            default:
              break;
          }
          setMessageLiveDuration(temp);
          createMessageInfoAndSaveToDb(temp);
          Conversation zc = null;
            // Messages whose decryption failed are stored marked for later decryption instead of
            // as plain content.
            if (temp.getTransferStatus() == MessageTransferStatus.transferFaildByEncryption) {
                zc = storeIncomingMessage(temp, CryptType.NEED_TO_DECRYPT);
            } else {
                zc = storeIncomingMessage(temp, CryptType.DO_NOT_DECRYPT);
            }
          // A null conversation is only logged; processing continues.
          if (zc == null) {
            Log.e(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
          }
          processGroupMessage(temp);

          if (temp.getMessageType() == MessageType.location) {
            // Saving the map image and showing the message run on the main executor after this
            // method has released the lock.
            Runnable locationMessageRunnable = new Runnable() {
              @Override
              public void run() {
                getStorageService().saveLocationImage(temp);
                receivedMessage(temp);
              }
            };
            MainApplication.Companion.getMainExecutor().execute(locationMessageRunnable);
          } else {
            if (temp.isThumbnailMessage()) {
              // The thumbnail arrived after its full message, so it is deleted and dropped without
              // touching unread counts or badges.
              ZangiMessage relMsg = getStorageService().getMessageById(temp.getRel());
              if (relMsg != null) {
                getStorageService().deleteMessage(temp.getMsgId());
                return false;
              }
              if (!ZangiStringUtils.isNullOrEmpty(temp.getMsgInfo())) {
                temp.createThumbnailFromBase64(temp.getMsgInfo(), temp);
              } else {
                temp.createThumbnailFromByteData(temp.getByteData(), temp);
              }
              receivedMessage(temp);
            } else if (temp.isFileMessage()) {
              Boolean hasThumbnail = false;
              // A thumbnail received earlier is deleted and later swapped for this message in the
              // view instead of being added as a new row.
              ZangiMessage thMessage = findThumbnail(temp);
              if (thMessage != null) {
                hasThumbnail = true;
                getStorageService().deleteMessage(thMessage.getMsgId());
              }
              switch (temp.getMessageType()) {
                case voice:
                  break;
                case file:
                  temp.setMsg(ZFileManager.INSTANCE.getFileName(PathManager.INSTANCE.getMessagePath(temp), temp.getMsg()));
                  break;
                case contact:
                  break;
                case location:
                  break;
                case leave:
                  break;
                case image:
                case video:
                  if (!hasThumbnail) {
                    if (!ZangiStringUtils.isNullOrEmpty(temp.getMsgInfo())) {
                      // msgInfo holds either the media dimensions or a base64 thumbnail
                      Boolean result = true;
                      HashMap<String, String> imageDimensions = null;
                      try {
                        // msgInfo is first read as a map of dimensions. If that fails or lacks
                        // width or height, it is taken as a base64 thumbnail. For example,
                        // {"width":"1920.0","height":"1080.0"} gives ints 1920 and 1080.
                        imageDimensions = objMapper.readValue(temp.getMsgInfo(), new TypeReference<HashMap<String, String>>() {
                        });
                        if (imageDimensions != null && imageDimensions.get("width") != null && imageDimensions.get("height") != null) {
                          int width = (int) Float.parseFloat(imageDimensions.get("width"));
                          int height = (int) Float.parseFloat(imageDimensions.get("height"));
                          int resolution = ZangiFileUtils.getAspectRatio(width, height);
                          // -1 means no ratio could be derived, so nothing is stored.
                          if (resolution != -1) {
                            temp.setAspectRatio(resolution);
                            getStorageService().updateAspectRatio(temp);
                          }
                          result = false;
                        }
                      } catch (IOException e) {
                        e.printStackTrace();
                      }

                      if (result) {
                        temp.createThumbnailFromBase64(temp.getMsgInfo(), temp);

                        temp.setAspectRatio(temp.getAspectRatio());
                      }
                    } else {
                      temp.createThumbnailFromByteData(temp.getByteData(), temp);
                      temp.setAspectRatio(temp.getAspectRatio());
                    }
                  }
                  break;
                default:
                  break;

              }
              getStorageService().updateMessage(temp);
              if (!hasThumbnail) {
                receivedMessage(temp);
              } else {
                replaceMessage(thMessage, temp);
              }
              Log.i(TAG, "!!!!!Network type" + ZangiEngine.getInstance().getNetworkService().getActiveNetworkType());
              // Low-data mode cancels every media download except voice.
              if (NetUtils.isLowDataEnabled() && temp.getMessageType() != MessageType.voice) {
                fileCancelDownloadLowData(temp);
                Log.e(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
              } else if (!memoryFullOrNot(MainApplication.Companion.getMainContext(), temp)) {
                if (getPresenter() != null) {
                  getPresenter().memoryIsFull();
                }
                fileLoadingFailed(temp);
                Log.e(TAG, "faild -> 11");
                Log.e(TAG, "!!!!!Memory issue, NOT DOWNLOADING");
              } else if (!temp.isMessageTransferStatusFaild()) {
                // Voice data already carried in the message is shown directly; otherwise the file
                // is downloaded.
                if (!setVoiceFileDataToMessageIfNeeded(temp)) {
                  downloadFile(temp);
                } else {
                  getStorageService().updateMessage(temp);
                  receivedMessage(temp);
                }

              }
            } else {
              receivedMessage(temp);
            }
          }
          // Own messages sent from another device add no unread count or badge. Silent messages
          // skip the badge too.
          if (!temp.isMyMessageFromOtherDevice()) {
            updateConversationUnreadMessageCount(temp);
          }

          if (!temp.isSilent() && !temp.isMyMessageFromOtherDevice()) {
            BadgeManager.INSTANCE.calculateMessageBadges();
          }
          return isNotification;
        }
    }

    @Override
    public void networkChange() {
        // Network change handling is skipped while a call session is active.
        if (AVSession.hasActiveSession()) {
            return;
        }
        Runnable networkChange = new Runnable() {
            @Override
            public void run() {
                _lambda$networkChange$0();
            }
        };
        // The runnable runs on the main executor, so checkGroups may run before it finishes.
        MainApplication.Companion.getMainExecutor().execute(networkChange);
        checkGroups();
    }
}
