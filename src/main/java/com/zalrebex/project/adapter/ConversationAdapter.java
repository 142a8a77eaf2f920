package com.zalrebex.project.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.bottomPanel.GroupMemberTagModel;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.enums.SearchBy;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.model.MessageCalculation;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiMessagingService;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.project.core.utils.CacheManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener;
import com.zalrebex.project.interfaces.MessageClickHandler;
import com.zalrebex.project.items.conversationAdapterItems.BuildViewSystemInvite;
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemViewDelegate;
import com.zalrebex.project.items.conversationAdapterItems.EventItem;
import com.zalrebex.project.items.conversationAdapterItems.ImageVideoItem;
import com.zalrebex.project.items.conversationAdapterItems.IncomingMessagesContainer;
import com.zalrebex.project.items.conversationAdapterItems.UnreadInfoItem;
import com.zalrebex.project.screens.AvatarImageView;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.ConversationScreen;
import com.zalrebex.project.screens.ConversationSelectionManager;
import com.zalrebex.project.screens.ReplyedView;
import com.zalrebex.project.screens.settings.free.minutes.ScreenMyFreeMinutes;
import com.zalrebex.project.screens.sms.ForwardMessageActivity;
import com.zalrebex.project.screens.sms.GroupMsgStatusInfoScreen;
import com.zalrebex.project.screens.utils.ChatThumbnailLoader;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.AlertObject;
import com.zalrebex.project.utils.ConversationAdapterHelper;
import com.zalrebex.project.utils.DateTimeUtils;
import com.zalrebex.project.utils.UIUtils;
import com.zalrebex.project.voice.managers.VoiceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter for one conversation's message list. Items are kept in ascending ZangiMessage.compareTo
 * order, with the oldest first and the newest at the end. The list can also hold one synthetic
 * unread marker (unreadMsg). Mutations lock on the items list, except updateItem, updateItemStatus
 * and sortedAdd, which lock on the adapter.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ConversationAdapterHelper.AdapterHelperDelegate, ConversationItemViewDelegate {
   private static final String TAG;
   private Context mContext;
   private FragmentActivity mActivity;
   private List<ZangiMessage> items;
   private List<ZangiMessage> unreaditems;
   /**
    * -1 means the chat sound setting has not been read yet; 1 means on, 0 means off.
    */
   private int isTurnChatSounds;
   public ConversationAdapter.ConversationAdapterDelegate delegate;
   private SearchBy searchBy;
   private String searchKey;
   /**
    * The message whose binding hides the "new message" button.
    */
   private ZangiMessage unreedmessage;
   /**
    * Serialises emoji width calculation between the single-message and batch tasks.
    */
   private final Object smilesDynWidthSync;
   private boolean isUnreadMessage;
   /**
    * Formats days as yyyyMMdd for isSameDay.
    */
   static SimpleDateFormat fmt;
   private int black_20_percent_opacity;
   private boolean isRTL;
   private ConversationScreen conversationScreen;
   public ConversationAdapterHelper conversationAdapterHelper;
   private ConversationSelectionManager _selectionManager;
   /**
    * Synthetic row of type unread, inserted into items to mark where unread messages start.
    */
   private ZangiMessage unreadMsg;
   private int unreadMessagesCount;
   private boolean isEmailText;
   private MessageClickHandler messageClickHandler;
   private ChatThumbnailLoader thumbnailLoader;
   private android.view.View.OnClickListener infoClickListener;
   private LinkMovementMethodClickListener mLinkMovementMethodClickListener;
   /**
    * Time of the last accepted mailto tap, for the 1.5 second check.
    */
   private Long emailMessageItemClickTime;

   /**
    * Runs on the main executor under smilesDynWidthSync, so it never interleaves with a batch
    * calculation.
    */
   private void calculateEmojiAndWidth(final ZangiMessage zangiMessage) {
      MainApplication.Companion.getMainExecutor().submit(new Runnable() {
         public final void run() {
            synchronized(ConversationAdapter.this.smilesDynWidthSync) {
               ConversationAdapter.this.conversationAdapterHelper.calculateEmojiWidthIfNeeded(zangiMessage);
            }
         }
      });
   }

   private void calculateEmojisAndWidthsAsync(final List<ZangiMessage> zangiMessages) {
      if (zangiMessages != null && !zangiMessages.isEmpty()) {
         MainApplication.Companion.getMainExecutor().submit(new Runnable() {
            public final void run() {
               ConversationAdapter.this.calculateEmojisAndWidths(zangiMessages);
            }
         });
      }

   }

   /**
    * Walks from the last item back, so the newest messages are computed first.
    */
   private void calculateEmojisAndWidths(List<ZangiMessage> zangiMessages) {
      if (zangiMessages != null && !zangiMessages.isEmpty()) {
         synchronized(this.smilesDynWidthSync) {
            for(int index = zangiMessages.size() - 1; index >= 0; --index) {
               this.conversationAdapterHelper.calculateEmojiWidthIfNeeded(zangiMessages.get(index));
            }
         }
      }

   }

   /**
    * Collects string resource ids for the message menu in display order and passes them to
    * messageClickHandler. Nothing is shown without a handler, and a null message does nothing.
    */
   private void _menuDialogForTextMessage(String title, final Context mContext, final ZangiMessage message) {
      List<Integer> list = new ArrayList<>();
      if (message != null) {
         CharSequence[] selections;
         if (this.delegate.isValidConversation()) {
            if (MessageType.system != message.getMessageType()) {
               // For non-system messages, getFilePath must be non-null here. save_to_gallery is
               // offered only for images or videos still in the hidden incoming directory.
               if (message.getFilePath().contains(PathManager.INSTANCE.getINCOMING_DIR_HIDDEN()) && message.isImageOrVideoMessage()) {
                  list.add(R.string.save_to_gallery);
               }

               boolean kicked = this.isKicked();
               list.add(R.string.reply);
               if (this.canCopyMessage(message)) {
                  list.add(R.string.copy_title_message);
               }

               boolean isGroup = false;
               Conversation currentConversation = ConversationManager.INSTANCE.getCurrentConversation();
               if (currentConversation != null) {
                  isGroup = currentConversation.isGroup();
               }

               if (this.canShowInfo(message, isGroup)) {
                  list.add(R.string.msg_status_info);
               }

               list.add(R.string.delete);
               // Edit is limited to the user's own text messages and is hidden once the user is
               // kicked.
               if (!message.isIncoming() && !kicked && message.getMessageType() == MessageType.text) {
                  list.add(R.string.edit);
               }

               list.add(R.string.forward_title);
               if (MessageType.sticker != message.getMessageType()) {
                  list.add(R.string.share_media);
               }
            } else {
               // System messages offer only copy and delete.
               list.add(R.string.copy_title_message);
               list.add(R.string.delete);
            }

            int size = list.size();
            selections = new CharSequence[size];

            for(int index = 0; index < size; ++index) {
               selections[index] = mContext.getResources().getString(list.get(index).intValue());
            }

            if (this.messageClickHandler != null) {
               this.messageClickHandler.onMessageClick(list, message, null, null);
            }
         } else {
            // When the conversation is not valid, no message gets reply, edit, share or save.
            if (MessageType.system != message.getMessageType()) {
               list.add(R.string.copy_title_message);
               boolean isGroup = false;
               Conversation currentConversation = ConversationManager.INSTANCE.getCurrentConversation();
               if (currentConversation != null) {
                  isGroup = currentConversation.isGroup();
               }

               if (this.canShowInfo(message, isGroup)) {
                  list.add(R.string.msg_status_info);
               }

               list.add(R.string.delete);
               list.add(R.string.forward_title);
            } else {
               list.add(R.string.copy_title_message);
               list.add(R.string.delete);
            }

            int size = list.size();
            selections = new CharSequence[size];

            for(int index = 0; index < size; ++index) {
               selections[index] = mContext.getResources().getString(list.get(index).intValue());
            }

            if (this.messageClickHandler != null) {
               this.messageClickHandler.onMessageClick(list, message, null, null);
            }
         }
      }

   }

   private void itemClickListener(final ZangiMessage msg, ConversationItemViewHolder holder, int position) {
      // Taps are ignored while a voice message is recording, in server-backed conversations, and
      // while the delegate blocks clicks.
      if (VoiceManager.INSTANCE.isRecording()) {
         return;
      }

      ConversationManager manager = ConversationManager.INSTANCE;
      // && binds tighter than ||, so either condition alone returns.
      if (manager.getCurrentConversation() != null && manager.getCurrentConversation().isFromServer() || !this.delegate.canHandleClickListeners()) {
         return;
      }

      if (msg == null) {
         return;
      }

      // Incoming stickers go to stickerClickHandler first, which handles selection mode itself.
      // After that the order is: selection toggle, then closing the keyboard, then the menu.
      if (msg.getMessageType() == MessageType.sticker && msg.isIncoming()) {
         this.stickerClickHandler(msg, holder.itemView, position);
      } else if (this.isInSelectedMode()) {
         this.SelectedItemsOnClickFunctionality(position, holder.itemView);
      } else if (this.delegate.isKeyboardOrSmilesViewsOpen()) {
         this.delegate.hideKeyboard();
      } else {
         this.menuDialogForMessages(msg.getMsg(), this.mContext, msg);
      }
   }

   /**
    * Same order as itemClickListener for BaseViewHolder rows, but without the recording and server
    * checks. msg must be non-null.
    */
   private void oldItemClickListener(final ZangiMessage msg, BaseViewHolder holder, int position) {
      if (msg.getMessageType() == MessageType.sticker && msg.isIncoming()) {
         this.stickerClickHandler(msg, holder, position);
      } else {
         if (this.isInSelectedMode()) {
            this.SelectedItemsOnClickFunctionality(position, holder.layoutCloudView);
         } else if (this.delegate.isKeyboardOrSmilesViewsOpen()) {
            this.delegate.hideKeyboard();
         } else {
            this.menuDialogForMessages(msg.getMsg(), this.mContext, msg);
         }

      }
   }

   /**
    * Must run on a thread with a Looper, since new Handler() binds to the current thread's looper.
    * The menu is built 100 ms after hideOpened is called.
    */
   private void menuDialogForMessages(final String title, final Context mContext, final ZangiMessage message) {
      ConversationAdapter.ConversationAdapterDelegate delegate = this.delegate;
      if (delegate != null) {
         delegate.hideOpened();
      }

      (new Handler()).postDelayed(new Runnable() {
         public final void run() {
            ConversationAdapter.this._menuDialogForTextMessage(title, mContext, message);
         }
      }, 100L);
   }

   private boolean canCopyMessage(ZangiMessage message) {
      return message.getMessageType() == MessageType.text;
   }

   private void showMenuDialogForContact(final ZangiMessage message) {
      ConversationAdapter.ConversationAdapterDelegate delegate = this.delegate;
      if (delegate != null) {
         delegate.hideOpened();
      }

      this._showMenuDialogForContact(message);
   }

   /**
    * Runs on AsyncTask.THREAD_POOL_EXECUTOR because it reads storage and calls
    * checkNumberIsZangiSync; the menu callback is posted back to the main handler. There are three
    * menus: the text is the user's own identity, a registered user, or anyone else.
    */
   private void _showMenuDialogForContact(final ZangiMessage message) {
      AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
         public final void run() {
            // The message text is treated as a phone number, or as an email when the last link tap
            // set isEmailText.
            String e164WithoutPlus = ZangiEngineUtils.getE164WithoutPlus(message.getMsg(), ZangiEngineUtils.getZipCode(), false);
            ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(e164WithoutPlus, null);
            final Contact firstContact;
            if (contactNumber != null) {
               firstContact = contactNumber.getFirstContact();
            } else {
               firstContact = null;
            }

            boolean isContact = true;
            boolean isMe;
            boolean isZangi;
            final ContactNumber number;
            if (firstContact != null) {
               isMe = firstContact.isMe();
               isZangi = firstContact.isZangi();
               if (ConversationAdapter.this.isEmailText) {
                  message.setEmail(message.getMsg());
               }

               // number is filled only for text not found in contacts; a found contact is passed
               // as firstContact instead.
               number = null;
            } else {
               List<String> numbers = new ArrayList<>();
               List<String> emails = new ArrayList<>();
               if (ConversationAdapter.this.isEmailText) {
                  emails.add(message.getMsg());
               } else {
                  // An empty string is used when the text does not normalise, so the list still
                  // has one entry.
                  numbers.add(e164WithoutPlus == null ? "" : e164WithoutPlus);
               }

               String userName = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
               // The own-identity check compares the raw message text with the stored username.
               isMe = message.getMsg().equals(userName);
               number = ZangiEngineUtils.checkNumberIsZangiSync(emails, numbers, false);
               isZangi = number != null;
               isContact = false;
            }

            final List<Integer> list = new ArrayList<>();
            if (isMe) {
               list.add(R.string.message_from_message);
               list.add(R.string.copy_title_message);
               list.add(R.string.forward_title);
               list.add(R.string.delete);
            } else if (isZangi) {
               // add_contact is offered only for incoming text not already in contacts.
               if (!isContact && message.isIncoming()) {
                  list.add(R.string.add_contact);
               }

               list.add(R.string.call_from_message);
               if (Constants.IS_VIDEO_ENABLED) {
                  list.add(R.string.video_call);
               }

               list.add(R.string.message_from_message);
               // call_out is not offered for email text.
               if (Constants.IS_CALL_OUT_ENABLED && !ConversationAdapter.this.isEmailText) {
                  list.add(R.string.call_out);
               }

               if (Constants.IS_CALL_BACK_ENABLED) {
                  list.add(R.string.call_back_from_message);
               }

               list.add(R.string.copy_title_message);
               list.add(R.string.forward_title);
               list.add(R.string.delete);
            } else {
               if (!isContact && message.isIncoming()) {
                  list.add(R.string.add_contact);
               }

               if (!message.isIncoming()) {
                  list.add(R.string.invite);
               }

               if (Constants.IS_CALL_OUT_ENABLED && !ConversationAdapter.this.isEmailText) {
                  list.add(R.string.call_out);
               }

               if (Constants.IS_CALL_BACK_ENABLED) {
                  list.add(R.string.call_back_from_message);
               }

               list.add(R.string.copy_title_message);
               list.add(R.string.forward_title);
               list.add(R.string.delete);
            }

            MainApplication.Companion.getMainHandler().post(new Runnable() {
               public final void run() {
                  MessageClickHandler messageClickHandler = ConversationAdapter.this.messageClickHandler;
                  if (messageClickHandler != null) {
                     messageClickHandler.onMessageClick(list, message, firstContact, number);
                  }

               }
            });
         }
      });
   }

   /**
    * A visible kick bar (visibility 0) means the user was removed. Any failure reaching the screen
    * counts as not kicked.
    */
   private boolean isKicked() {
      boolean kicked = false;

      try {
         if (((ConversationScreen)ConversationManager.INSTANCE.getConversationScreen().get()).getMKickBottomLayout().getVisibility() == View.VISIBLE) {
            kicked = true;
         }
      } catch (Exception e) {
      }

      return kicked;
   }

   /**
    * An out-of-range position or other failure is logged and ignored.
    */
   public void onMenuReplyButtonClick(int position) {
      try {
         ZangiMessage message = this.getItems().get(position);
         this.delegate.onReplyMenuButtonClick(true, message);
         this.onMenuCloseButtonClick();
      } catch (Exception e) {
         Log.e(TAG, e.getMessage());
      }

   }

   /**
    * Replies to the first selected message; does nothing when nothing is selected.
    */
   public void onMenuReplyButtonClick() {
      if (!this.getSelectionManager().getSelectedMessages().isEmpty()) {
         ZangiMessage message = this.getSelectionManager().getSelectedMessages().get(0);
         this.delegate.onReplyMenuButtonClick(true, message);
         this.onMenuCloseButtonClick();
      }

   }

   /**
    * At least one message must be selected, or get(0) throws.
    */
   public void onMenuInfoButtonClick() {
      this.showGroupMsgInfoScreen(this.getSelectionManager().getSelectedMessages().get(0));
   }

   public void onMenuCloseButtonClick() {
      this.clearAndRefreshAllSelectedItems();
   }

   /**
    * Sorts the selection in place by compareTo and joins the texts one per line, dropping the last
    * newline. For example, "a" and "b" give "a\nb".
    */
   public void onMenuCopyButtonClick() {
      List<ZangiMessage> selectedMessages = this.getSelectionManager().getSelectedMessages();
      Collections.sort(selectedMessages);
      Iterator<ZangiMessage> iterator = selectedMessages.iterator();
      String text = "";

      while(iterator.hasNext()) {
         ZangiMessage message = iterator.next();
         text = new StringBuilder().append(text).append(message.getMsg()).append('\n').toString();
      }

      String copiedText = UIUtils.removeLastCharacter(text, '\n');
      CallHelper.CopyToClipboard(this.mActivity, "conversation_text", copiedText);
      this.clearAndRefreshAllSelectedItems();
   }

   /**
    * Forwards messageList, or the current selection when it is null; the list is sorted in place.
    * For file messages, if hasPermission with 1007 returns false, the method returns without
    * forwarding or clearing the selection. Incoming files are looked up as INCOMING_DIR + name +
    * "." + type, others by their stored path. A single missing file cancels the whole forward,
    * shows an alert and clears the selection.
    */
   public void onMenuForwardButtonClick(List<ZangiMessage> messageList) {
      List<ZangiMessage> selectedMessages;
      if (messageList == null) {
         selectedMessages = this.getSelectionManager().getSelectedMessages();
      } else {
         selectedMessages = messageList;
      }

      ArrayList<String> idsList = new ArrayList<>(selectedMessages.size());
      Collections.sort(selectedMessages);
      boolean hasMissingFile = false;

      for (ZangiMessage message : selectedMessages) {
         idsList.add(message.getMsgId());
         if (message.isFileMessage()) {
            if (!ZangiPermissionUtils.hasPermission(this.mActivity, 1007, true, (permissions, granted) -> {})) {
               return;
            }

            String filePath;
            if (message.getMessageType() == MessageType.file && message.isIncoming()) {
               filePath = PathManager.INSTANCE.getINCOMING_DIR() + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
            } else {
               filePath = null;
            }

            if (filePath == null) {
               filePath = message.getFilePath();
            }

            if (!(new File(filePath)).exists()) {
               hasMissingFile = true;
            }
         }
      }

      if (!hasMissingFile) {
         this.forwardMessages(idsList);
      } else {
         AlertDialogUtils.showAlertWithMessage(this.mContext, R.string.deleted_item_forward, true);
         this.getSelectionManager().clearSelectedMessages();
         this.notifyDataSetChanged();
      }
   }

   private void forwardMessages(ArrayList<String> _messagesIdsList) {
      Intent intent = new Intent(this.mContext, ForwardMessageActivity.class);
      intent.putStringArrayListExtra(Constants.FORWARD_MESSAGE_OBJECT_IDS_LIST, _messagesIdsList);
      intent.putExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
      this.mContext.startActivity(intent);
   }

   /**
    * If every selected message may be deleted everywhere, the user is asked; otherwise each one is
    * deleted locally. The selection stays during a video call.
    */
   public void onMenuDeleteButtonClick() {
      if (this.getSelectionManager().canDeleteEverywhereSelectedMessages()) {
         this.showSuggestionDeleteMessage(this.getSelectionManager().getSelectedMessages(), false);
      } else {
         for (ZangiMessage message : this.getSelectionManager().getSelectedMessages()) {
            this.deleteMessage(message);
         }

         if (!ConversationManager.INSTANCE.isInVideoCall()) {
            this.getSelectionManager().clearSelectedMessages();
         }

         this.delegate.stopAudioMessage();
      }

   }

   /**
    * Delete everywhere is offered only for the user's own messages that the selection manager
    * allows, and only outside personal conversations; a current conversation must exist here. When
    * called from the image browser, the browser is told before the local delete.
    */
   public void deleteSelectedMessage(ZangiMessage msgForDelete, boolean isFromImageBrowser) {
      List<ZangiMessage> list = new ArrayList<>();
      list.add(msgForDelete);
      String currentRegisteredUserId = ZangiEngineUtils.getCurrentRegisteredUserId();
      if (msgForDelete.getFrom() != null && msgForDelete.getFrom().equals(currentRegisteredUserId) && this.getSelectionManager().canDeleteEverywhere(msgForDelete) && !ConversationManager.INSTANCE.getCurrentConversation().isPersonal()) {
         this.showSuggestionDeleteMessage(list, isFromImageBrowser);
      } else {
         if (isFromImageBrowser) {
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, (new Intent()).putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
         }

         this.deleteMessage(msgForDelete);
      }

   }

   /**
    * Choices are recognised by comparing the tapped text with the localised delete_for_me and
    * delete_message_everywhere strings. The other callbacks do nothing.
    */
   private void showSuggestionDeleteMessage(final List<ZangiMessage> zangiMessagesList, final boolean isFromImageBrowser) {
      AlertDialogUtils.showDialogList(this.mContext, new Object(), AlertObject.FOR_WHICH_DIALOG_ENUM.DELETE_MESSAGE, new AlertObject.DialogListItemClickDelegate() {
         @Override
         public void dialogItemClick(String _itemStr) {
            if (ConversationAdapter.this.mContext.getString(R.string.delete_for_me).equals(_itemStr)) {
               for (ZangiMessage message : zangiMessagesList) {
                  // Deleting a voice message stops playback; other types broadcast FILE_DELETED
                  // first.
                  if (message.getMessageType() == MessageType.voice) {
                     ConversationAdapter.this.delegate.stopAudioMessage();
                  } else {
                     NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.FILE_DELETED, message);
                  }

                  ConversationAdapter.this.deleteMessage(message);
               }

               if (!ConversationManager.INSTANCE.isInVideoCall()) {
                  ConversationAdapter.this.getSelectionManager().clearSelectedMessages();
               }

               if (isFromImageBrowser) {
                  NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, (new Intent()).putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
               }

               AlertDialogUtils.dismissCurrentDialog();
            } else if (ConversationAdapter.this.mContext.getString(R.string.delete_message_everywhere).equals(_itemStr)) {
               // The list dialog is dismissed before the confirmation dialog opens.
               AlertDialogUtils.dismissCurrentDialog();
               ConversationAdapter.this.deleteEverywhere(zangiMessagesList, isFromImageBrowser);
            }

         }

         @Override
         public void choosedSelections(List<String> _strList) {
         }

         @Override
         public void dialogItemClick(int index) {
         }
      });
   }

   private void showGroupMsgInfoScreen(ZangiMessage message) {
      Bundle bundle = new Bundle();
      bundle.putString("com.voltamovement.org.voltasecurecommunications.c_jid", message.getChat());
      bundle.putString("com.voltamovement.org.voltasecurecommunications.msg_id", message.getMsgId());
      Engine.getInstance().getScreenService().showFragment(GroupMsgStatusInfoScreen.class, bundle);
   }

   /**
    * Clears the cached spanned html before forwarding.
    */
   public void forwardSelectedMessage(ZangiMessage msg) {
      msg.setmSpannedHtml(null);
      this.forwardMessage(msg);
   }

   /**
    * Ignored while selection mode is active.
    */
   @Override
   public void forwardMessage(ZangiMessage msg) {
      if (!this.isInSelectedMode()) {
         ArrayList<ZangiMessage> list = new ArrayList<>();
         list.add(msg);
         this.onMenuForwardButtonClick(list);
      }

   }

   public void editSelectedMessage(ZangiMessage msg) {
      this.editMessage(msg);
   }

   private void editMessage(ZangiMessage zangiMessage) {
      ConversationAdapter.ConversationAdapterDelegate delegate = this.delegate;
      if (delegate != null) {
         delegate.editMessage(zangiMessage);
      }

   }

   public void finishEdit() {
      if (!ConversationManager.INSTANCE.isInVideoCall()) {
         this.getSelectionManager().clearSelectedMessages();
      }

   }

   /**
    * Confirmation dialog. On confirm it deletes each message's local files by type, then passes
    * the whole list to sendDeletedMessages; rows are not removed from items here. Cancel clears
    * the selection unless a video call is active.
    */
   private void deleteEverywhere(final List<ZangiMessage> zangiMessageList, final boolean isFromImageBrowser) {
      AlertDialog.Builder alDialogBuilder = AlertDialogUtils.getAlertDialog(this.mContext);
      alDialogBuilder.setTitle(this.mContext.getResources().getString(R.string.delete_message_everywhere));
      alDialogBuilder.setMessage(this.mContext.getResources().getString(R.string.delete_every_where_message));
      String buttonText = this.mContext.getResources().getString(R.string.cancel).toUpperCase();
      alDialogBuilder.setNegativeButton(buttonText, new android.content.DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which) {
            if (!ConversationManager.INSTANCE.isInVideoCall()) {
               ConversationAdapter.this.clearAndRefreshAllSelectedItems();
            }

         }
      });
      buttonText = this.mContext.getResources().getString(R.string.delete).toUpperCase();
      alDialogBuilder.setPositiveButton(buttonText, new android.content.DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which) {
            if (isFromImageBrowser) {
               NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, (new Intent()).putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
            }

            for (ZangiMessage message : zangiMessageList) {
               switch (message.getMessageType()) {
               case text:
                  if (!TextUtils.isEmpty(message.getImageUrl())) {
                     File imageFile = new File(message.getImageUrl());
                     if (imageFile.exists()) {
                        imageFile.delete();
                     }
                  }
                  break;
               case voice: {
                  // The temp voice file name is TEMP_DIR, message id and file name joined with no
                  // separator.
                  String tempPath = PathManager.INSTANCE.getTEMP_DIR() + message.getMsgId() + message.getFileName();
                  File tempFile = new File(tempPath);
                  if (tempFile.exists()) {
                     tempFile.delete();
                  }

                  String voicePath;
                  if (message.isIncoming()) {
                     // Incoming voice is stored as INCOMING_DIR + msgId + ".m4a"; outgoing voice
                     // uses the stored path.
                     voicePath = PathManager.INSTANCE.getINCOMING_DIR() + message.getMsgId() + ".m4a";
                  } else {
                     voicePath = message.getFilePath();
                  }

                  File voiceFile = new File(voicePath);
                  if (voiceFile.exists()) {
                     voiceFile.delete();
                  }
                  break;
               }
               case image:
               case video: {
                  // getThumbPath must be non-null, because new File(null) throws
                  // NullPointerException.
                  File thumbFile = new File(message.getThumbPath());
                  if (thumbFile.exists()) {
                     thumbFile.delete();
                  }

                  if (message.isIncoming()) {
                     // Incoming images and videos are stored as INCOMING_DIR + msgId + ".jpg".
                     String incomingPath = PathManager.INSTANCE.getINCOMING_DIR() + message.getMsgId() + ".jpg";
                     File incomingFile = new File(incomingPath);
                     if (incomingFile.exists()) {
                        incomingFile.delete();
                     }
                  }

                  CacheManager.INSTANCE.removeFromCache(message.getMsgId());
                  NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.FILE_DELETED, message);
                  break;
               }
               default:
                  break;
               }
            }

            Engine.getInstance().getMessagingService().sendDeletedMessages(zangiMessageList);
            if (!ConversationManager.INSTANCE.isInVideoCall()) {
               ConversationAdapter.this.getSelectionManager().clearSelectedMessages();
            }

         }
      });
      AlertDialog dialog = alDialogBuilder.create();
      dialog.show();
      dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
      AlertDialogUtils.setCurrentDialog(dialog);
   }

   /**
    * Opens the dialer through a chooser only when an activity can handle ACTION_DIAL; otherwise
    * nothing happens.
    */
   private void dialPhoneNumber(String phoneNumber) {
      Intent intent = new Intent("android.intent.action.DIAL");
      intent.setData(Uri.parse("tel:" + phoneNumber));
      if (intent.resolveActivity(this.mActivity.getPackageManager()) != null) {
         Activity activity = this.mActivity;
         activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.open_with_text)));
      }

   }

   /**
    * isEmailText is reset on every link tap and set only for mailto links; the contact menu reads
    * it afterwards. Other schemes are ignored.
    */
   private void linkClickFunctional(String url, ZangiMessage message) {
      this.isEmailText = false;
      if (url.startsWith("http")) {
         Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
         // FLAG_ACTIVITY_NEW_TASK is required when starting from a
         // Context that is not an Activity.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         try {
            this.mContext.startActivity(intent);
         } catch (ActivityNotFoundException e) {
            Log.i(TAG, "" + e);
         }
      } else if (url.startsWith("tel:") && url.length() > 12) {
         String e164 = ZangiEngineUtils.getE164(url.substring(url.indexOf(":") + 1, url.length()), ZangiEngineUtils.getZipCode(), false);
         Log.i(TAG, "valid number=" + e164);
         if (e164 != null) {
            this.dialPhoneNumber(e164);
         } else {
            Toast.makeText(this.mContext, R.string.invalid_number, Toast.LENGTH_LONG).show();
         }
      } else if (url.startsWith("mailto:") && url.length() > 10) {
         // Needs "mailto:" plus at least four characters. The click time is stored only once the
         // intent is attempted.
         this.isEmailText = true;
         // ignore repeated taps within 1.5 seconds
         if (System.currentTimeMillis() - this.emailMessageItemClickTime < 1500L) {
            return;
         }

         this.emailMessageItemClickTime = System.currentTimeMillis();
         try {
            Intent intent = new Intent("android.intent.action.SENDTO");
            intent.setData(Uri.parse("mailto:"));
            // url always starts with "mailto:" here, so only the prefix-stripping branch runs.
            intent.putExtra("android.intent.extra.EMAIL", new String[]{url.startsWith("mailto:") ? url.replace("mailto:", "").trim() : url});
            intent.putExtra("android.intent.extra.SUBJECT", "");
            this.mActivity.startActivity(intent);
         } catch (ActivityNotFoundException e) {
            Toast.makeText(this.mActivity, "There are no email client installed on your device.", Toast.LENGTH_SHORT).show();
         }
      } else if (Constants.IS_MY_FREE_MINUTES_ENABLED && url.startsWith("minutes")) {
         Engine.getInstance().getScreenService().showFragment(ScreenMyFreeMinutes.class);
      }

   }

   /**
    * The view with id system_message_container must be a BuildViewSystemInvite, because fill and
    * update cast bubbleContainer to it. From API 21 the main card is a CardView, below that a
    * RelativeLayout.
    */
   private View buildViewSystemInvite(SystemInviteViewHolder holder) {
      IncomingMessagesContainer baseView = new IncomingMessagesContainer(this.mContext, this.isRTL);
      BuildViewSystemInvite systemBaseView = new BuildViewSystemInvite(this.mContext, this.conversationAdapterHelper);
      holder.groupText = (TextView)baseView.findViewById(R.id.incoming_messages_group_text);
      holder.layoutCloudView = (RelativeLayout)baseView.findViewById(R.id.incoming_messages_cloud_layout);
      holder.avatarImage = (AvatarImageView)baseView.findViewById(R.id.incoming_messages_contact_avatar);
      holder.cardRl = (RelativeLayout)baseView.findViewById(R.id.incoming_messages_card_relative);
      holder.smallBubble = baseView.findViewById(R.id.incoming_messages_small_bubble);
      View mainCardView = baseView.findViewById(R.id.incoming_messages_main_card);
      holder.mainCardView = mainCardView;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         ((CardView)mainCardView).addView(systemBaseView);
      } else {
         ((RelativeLayout)mainCardView).addView(systemBaseView);
      }

      holder.bubbleContainer = baseView.findViewById(R.id.system_message_container);
      holder.contactName = (TextView)baseView.findViewById(R.id.system_contact_name);
      holder.incomingMessage = (TextView)baseView.findViewById(R.id.system_incoming_message);
      holder.linckDescription = (TextView)baseView.findViewById(R.id.system_link_description);
      holder.btnInvite = (TextView)baseView.findViewById(R.id.system_invite_button);
      holder.thankTextView = (TextView)baseView.findViewById(R.id.system_thank_text_view);
      holder.messageTime = (TextView)baseView.findViewById(R.id.system_message_date);
      return baseView;
   }

   private void fillViewSystemInvite(final ZangiMessage message, final SystemInviteViewHolder holder, final int position, boolean isInvite) {
      ((BuildViewSystemInvite)holder.bubbleContainer).configureView(message, this.getSearchKey(), position, holder, this.mLinkMovementMethodClickListener, isInvite);
   }

   private void updateViewSystemInvite(final ZangiMessage message, SystemInviteViewHolder holder, final int position, boolean isInvite, boolean isLastMessage) {
      ((BuildViewSystemInvite)holder.bubbleContainer).updateItem(message, holder, position, isInvite, isLastMessage);
      this.setDate(message, holder, position);
   }

   /**
    * Toggles a row's selection, but only while at least one message is already selected; with none
    * selected it only clears the highlight. Positions past the end are ignored.
    * ConversationItemView rows are highlighted through setBgColor, other views through their
    * background.
    */
   private void SelectedItemsOnClickFunctionality(int position, View msgView) {
      if (this._selectionManager != null && this.delegate.canHandleClickListeners()) {
         List<ZangiMessage> selectedMessages = this.getSelectionManager().getSelectedMessages();
         ConversationItemView itemView = null;
         if (msgView instanceof ConversationItemView) {
            itemView = (ConversationItemView)msgView;
         }

         if (selectedMessages.size() > 0) {
            if (this.items.size() > position) {
               ZangiMessage message = this.getItem(position);
               if (selectedMessages.contains(message)) {
                  this.getSelectionManager().removeItem(message, position);
                  if (itemView != null) {
                     itemView.setBgColor(0);
                  } else {
                     msgView.setBackgroundColor(0);
                  }
               } else {
                  this.getSelectionManager().addItem(message, position);
                  // The plain background is cleared first, so only one of the two highlight
                  // mechanisms is ever set.
                  msgView.setBackgroundColor(0);
                  if (itemView != null) {
                     itemView.setBgColor(this.black_20_percent_opacity);
                  } else {
                     msgView.setBackgroundColor(this.black_20_percent_opacity);
                  }
               }
            }
         } else if (itemView != null) {
            itemView.setBgColor(0);
         } else {
            msgView.setBackgroundColor(0);
         }

      }
   }

   /**
    * Starts selection mode on a long press. Ignored in server conversations and while the delegate
    * blocks clicks. Returning false leaves the press unconsumed, so the view's click listener
    * still runs on release. When a selection already exists, that click toggles the row.
    */
   private boolean SelectedItemsOnLongClickFunctionality(int position, View msgView) {
      ConversationManager manager = ConversationManager.INSTANCE;
      if (manager.getCurrentConversation() == null || !manager.getCurrentConversation().isFromServer()) {
         if (!this.delegate.canHandleClickListeners()) {
            return false;
         }

         if (this.getSelectionManager().getSelectedMessages().size() != 0) {
            this.notifyItemChanged(position);
            return false;
         }

         // A position at or past the end is logged and ignored.
         if (position >= this.getItemCount()) {
            Log.w(TAG, "Wrong position, size is " + this.getItemCount() + " position is" + position);
            return false;
         }

         ZangiMessage message = null;

         try {
            message = this.getItem(position);
         } catch (Exception e) {
            Log.w(TAG, "Wrong position, error message = " + e.getMessage());
         }

         if (message != null) {
            this.getSelectionManager().addItem(message, position);
            this.notifyItemChanged(position);
            return true;
         }

         this.notifyItemChanged(position);
      }

      return false;
   }

   /**
    * Calls getZangiFileInfo for file messages on the executor. Only the call matters; the result
    * is discarded. Locks on the list passed in.
    */
   private void fileInfoJsonParseThread(final List<ZangiMessage> messages) {
      MainApplication.Companion.getMainExecutor().execute(new Runnable() {
         public final void run() {
            synchronized(messages) {
               for (ZangiMessage message : messages) {
                  if (message.getMessageType() == MessageType.file) {
                     message.getZangiFileInfo();
                  }
               }
            }

         }
      });
   }

   /**
    * Info is offered for exactly one selected message: a group message sent by the user, past
    * pending, in a group conversation.
    */
   private boolean canShowInfo(List<ZangiMessage> message, boolean _isGroup) {
      boolean canShow = false;
      if (message != null && message.size() == 1) {
         if (!message.get(0).isGroup()) {
            return false;
         }

         if (_isGroup && !message.get(0).isIncoming() && message.get(0).getStatus().getValue() > MessageStatus.pending.getValue()) {
            canShow = true;
         }
      }

      return canShow;
   }

   /**
    * Null gives false. Unlike the list form, message.isGroup is not checked.
    */
   private boolean canShowInfo(ZangiMessage message, boolean _isGroup) {
      if (message == null) {
         return false;
      }

      return _isGroup && !message.isIncoming() && message.getStatus().getValue() > MessageStatus.pending.getValue();
   }

   public Map<String, Spanned> getSmiliesMap() {
      return this.conversationAdapterHelper.getMSmileysMap();
   }

   public Map<String, Float> getDynamicWidthMap() {
      return this.conversationAdapterHelper.getDynamicWidthMap();
   }

   /**
    * Created on first use; isGroup is fixed from the conversation that is current at that moment.
    * Its delegate keeps the toolbar count, the info button and the copy button (hidden when media
    * is selected) in step with the selection.
    */
   private ConversationSelectionManager getSelectionManager() {
      if (this._selectionManager == null) {
         ConversationManager manager = ConversationManager.INSTANCE;
         boolean isGroup;
         if (manager.getCurrentConversation() != null) {
            isGroup = manager.getCurrentConversation().isGroup();
         } else {
            isGroup = false;
         }

         this._selectionManager = new ConversationSelectionManager(isGroup);
         this._selectionManager.setDelegate(new ConversationSelectionManager.Delegate() {
            @Override
            public void selectionSizeChanged(int count) {
               ConversationManager.INSTANCE.selectedMessagesCountChanged(count);
               if (ConversationAdapter.this.canShowInfo(ConversationAdapter.this._selectionManager.getSelectedMessages(), ConversationAdapter.this._selectionManager.isGroup())) {
                  ConversationManager.INSTANCE.isShowToolBarInfoButton(true);
               } else {
                  ConversationManager.INSTANCE.isShowToolBarInfoButton(false);
               }

            }

            @Override
            public void messagesTypesChanged(boolean hasMedia) {
               ConversationManager.INSTANCE.isShowToolBarCopyButton(!hasMedia);
            }
         });
      }

      return this._selectionManager;
   }

   /**
    * Linear scan by row id. An unknown id gives the last index, or -1 for an empty list, rather
    * than a not-found value.
    */
   public int getPositionById(long _rowId) {
      int size = this.items.size();

      for(int index = 0; index < size; ++index) {
         if (this.items.get(index).getId() == _rowId) {
            return index;
         }
      }

      return this.items.size() - 1;
   }

   /**
    * Both times are formatted as yyyyMMdd in the default time zone, so equal strings mean the same
    * local day. fmt is shared and SimpleDateFormat is not thread-safe, so calls must stay on one
    * thread.
    */
   private Boolean isSameDay(long date1, long date2) {
      return fmt.format(date1).equals(fmt.format(date2));
   }

   @Override
   public void showTransparentLayer(boolean show) {
      ConversationAdapter.ConversationAdapterDelegate delegate = this.delegate;
      if (delegate != null) {
         delegate.showTransparentLayerOnBackground(show);
      }

   }

   /**
    * Throws IndexOutOfBoundsException for a position outside the list.
    */
   public ZangiMessage getItem(int position) {
      synchronized(this.items) {
         return this.items.get(position);
      }
   }

   /**
    * Does not create the selection manager; returns false until it exists.
    */
   public boolean isInSelectedMode() {
      return this._selectionManager != null && !this.getSelectionManager().getSelectedMessages().isEmpty();
   }

   /**
    * Binds by view type. 100 is a ConversationItemView message, 122 an event row and 126 the
    * unread marker. 131 and 133 are system invite rows with and without the invite flag. Any other
    * type goes through the BaseViewHolder path.
    */
   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, final int position) {
      final ZangiMessage message = this.getItem(position);
      boolean setAvatarsVisibility = this.setAvatarsVisibilityByMessage(position, message);
      Conversation currentConversation = ConversationManager.INSTANCE.getCurrentConversation();
      // In a one-to-one chat without a display email, the first bound incoming message that
      // carries an email sets it, and the conversation is saved.
      if (currentConversation != null && !currentConversation.isGroup() && TextUtils.isEmpty(currentConversation.getDisplayEmail()) && !TextUtils.isEmpty(message.getEmail()) && message.isIncoming()) {
         currentConversation.setDisplayEmail(message.getEmail());
         BaseScreen.getStorageService().updateConversation(currentConversation);
      }

      ConversationAdapter.ConversationAdapterDelegate delegate = this.delegate;
      // Binding the marked unread message hides the "new message" button (visibility 0 is VISIBLE,
      // 8 is GONE) and clears the unread list, except while loading.
      if (delegate != null && delegate.getInfoNewMessage() != null && this.unreedmessage != null && message.getMsgId().equals(this.unreedmessage.getMsgId()) && this.delegate.getInfoNewMessage().getVisibility() == View.VISIBLE && !this.delegate.isLoading()) {
         this.delegate.getInfoNewMessage().setVisibility(View.GONE);
         this.unreaditems.clear();
      }

      if (message.isGroup()) {
         // For group messages, the run flags of the whole list are recomputed on every bind.
         this.setItemsContactNameVisibility();
      }

      int itemViewType = baseViewHolder.getItemViewType();
      // useBaseHolder: the item is bound through a BaseViewHolder; configureItem: listeners or the item view still need setting up
      boolean useBaseHolder;
      boolean configureItem;
      if (itemViewType == 100) {
         this.setDate(message, (ConversationItemView)baseViewHolder.itemView, position);
         if (currentConversation != null) {
            message.setPersonal(currentConversation.isPersonal());
         }

         MessageCalculation calculationObject = MessageCalculation.Companion.getCalculationObject(message.getMsgId(), message, true);
         ((ConversationItemView)baseViewHolder.itemView).updateItem(message, setAvatarsVisibility, baseViewHolder.getItemViewType(), position, this.getSearchKey(), calculationObject);
         useBaseHolder = false;
         configureItem = true;
      } else if (itemViewType == 122) {
         RecyclerView.ViewHolder eventHolder = (EventItemHolder)baseViewHolder;
         this.setEventDate(message, (EventItem)eventHolder.itemView, position);
         ((EventItem)eventHolder.itemView).updateItem(message);
         useBaseHolder = false;
         configureItem = false;
      } else if (itemViewType == 126) {
         ((UnreadInfoItem)baseViewHolder.itemView).configure(position);
         useBaseHolder = false;
         configureItem = false;
      } else if (itemViewType == 131) {
         SystemInviteViewHolder inviteHolder = (SystemInviteViewHolder)((ConversationItemViewHolder)baseViewHolder).holder;
         inviteHolder.setId(message.getMsgId());
         this.fillViewSystemInvite(message, inviteHolder, position, true);
         this.updateViewSystemInvite(message, inviteHolder, position, true, setAvatarsVisibility);
         useBaseHolder = true;
         configureItem = false;
      } else if (itemViewType == 133) {
         SystemInviteViewHolder inviteHolder = (SystemInviteViewHolder)((ConversationItemViewHolder)baseViewHolder).holder;
         inviteHolder.setId(message.getMsgId());
         this.fillViewSystemInvite(message, inviteHolder, position, false);
         this.updateViewSystemInvite(message, inviteHolder, position, false, setAvatarsVisibility);
         useBaseHolder = true;
         configureItem = false;
      } else {
         useBaseHolder = true;
         configureItem = true;
      }

      if (useBaseHolder) {
         // holder is null for rows created as ConversationItemView; those only get the background
         // reset at the end.
         final BaseViewHolder holder = ((ConversationItemViewHolder)baseViewHolder).holder;
         if (holder != null) {
            if (configureItem) {
               RelativeLayout layoutCloudView = holder.layoutCloudView;
               if (layoutCloudView != null) {
                  layoutCloudView.setOnClickListener(new android.view.View.OnClickListener() {
                     public final void onClick(View it) {
                        ConversationAdapter.this.oldItemClickListener(message, holder, position);
                     }
                  });
                  holder.layoutCloudView.setOnLongClickListener(new android.view.View.OnLongClickListener() {
                     public final boolean onLongClick(View it) {
                        return ConversationAdapter.this.SelectedItemsOnLongClickFunctionality(position, holder.layoutCloudView);
                     }
                  });
               }
            }

            if (holder.layoutCloudView != null) {
               // The selection highlight is reapplied on every bind because holders are recycled
               // between messages.
               if (this._selectionManager != null && this.getSelectionManager().getSelectedMessages().contains(message)) {
                  holder.layoutCloudView.setBackgroundColor(this.black_20_percent_opacity);
               } else {
                  holder.layoutCloudView.setBackgroundColor(0);
               }
            }
         }
      } else {
         ConversationItemView itemView = null;
         if (configureItem) {
            MessageCalculation calculationObject = MessageCalculation.Companion.getCalculationObject(message.getMsgId(), message, true);
            itemView = (ConversationItemView)baseViewHolder.itemView;
            itemView.setCalculationObj(calculationObject);
            itemView.setMessage(message);
            itemView.setPosition(position);
         }

         if (itemView != null) {
            if (this._selectionManager != null && this.getSelectionManager().getSelectedMessages().contains(message)) {
               itemView.setBgColor(this.black_20_percent_opacity);
            } else {
               itemView.setBgColor(0);
            }
         }
      }

      // The outer item view is always transparent; the highlight lives on the inner views set
      // above.
      baseViewHolder.itemView.setBackgroundColor(0);
   }

   /**
    * View types must match getMsgStrictType. Message rows read their message and position from the
    * item view at click time, because the view is reused for other messages; type 100 binds set
    * those values.
    */
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
      if (viewType != 122) {
         if (viewType != 126) {
            if (viewType != 131) {
               if (viewType != 133) {
                  final ConversationItemView itemView = new ConversationItemView(this.mContext, this.mActivity, this.isRTL, this.conversationAdapterHelper, this);
                  itemView.setMSelectionManager(this.getSelectionManager());
                  final ConversationItemViewHolder holder = new ConversationItemViewHolder(itemView, null);
                  itemView.setOnClickListener(new android.view.View.OnClickListener() {
                     public final void onClick(View it) {
                        ConversationAdapter.this.itemClickListener(itemView.getMessage(), holder, itemView.getPosition());
                     }
                  });
                  itemView.setOnLongClickListener(new android.view.View.OnLongClickListener() {
                     public final boolean onLongClick(View it) {
                        return ConversationAdapter.this.SelectedItemsOnLongClickFunctionality(itemView.getPosition(), itemView);
                     }
                  });
                  itemView.setLinkMovementMethodClickListener(this.mLinkMovementMethodClickListener);
                  return holder;
               }

               SystemInviteViewHolder inviteHolder = new SystemInviteViewHolder();
               View inviteView = this.buildViewSystemInvite(inviteHolder);
               return new ConversationItemViewHolder(inviteView, inviteHolder);
            }

            SystemInviteViewHolder inviteHolder = new SystemInviteViewHolder();
            View inviteView = this.buildViewSystemInvite(inviteHolder);
            return new ConversationItemViewHolder(inviteView, inviteHolder);
         }

         UnreadInfoItem unreadInfoItem = new UnreadInfoItem(this.mContext, this.conversationAdapterHelper);
         unreadInfoItem.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View it) {
               ConversationAdapter.this.removeUnreadInfoMessage();
            }
         });
         return new UnreadInfoItemHolder(unreadInfoItem);
      }

      EventItem eventItem = new EventItem(this.mContext);
      return new EventItemHolder(eventItem);
   }

   @Override
   public int getItemViewType(int position) {
      // The returned values must be the view types handled in onCreateViewHolder and
      // onBindViewHolder.
      ZangiMessage message = this.getItem(position);
      return message.getMsgStrictType(false);
   }

   /**
    * Ids are plain positions, so an item's id changes whenever rows are inserted or removed above
    * it.
    */
   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   /**
    * Returns true when this message ends a run, which means its avatar is shown. That is the case
    * when it is the last item, when the next item is a group event (group_create through kick,
    * delete or group_delete), when the direction changes, or when the sender changes. Info
    * messages never show an avatar.
    */
   private boolean setAvatarsVisibilityByMessage(int position, ZangiMessage message) {
      if (message.isInfoMessage()) {
         return false;
      }

      int nextPosition = position + 1;
      if (nextPosition >= this.items.size()) {
         return true;
      }

      ZangiMessage nextMessage = this.items.get(nextPosition);
      // This range test relies on the MessageType values from group_create to kick being
      // contiguous.
      if (nextMessage.getMessageType().getValue() >= MessageType.group_create.getValue() && nextMessage.getMessageType().getValue() <= MessageType.kick.getValue() || nextMessage.getMessageType() == MessageType.delete || nextMessage.getMessageType() == MessageType.group_delete) {
         return true;
      }

      if (nextMessage.isIncoming() != message.isIncoming()) {
         return true;
      }

      // A null sender never ends a run by itself.
      return message.getFrom() != null && !message.getFrom().equals(nextMessage.getFrom());
   }

   /**
    * Replaces the message whose id is mgsIdWhich with `with`, searching from the newest end.
    * Returns the index, or -1 when `with` is null or no message has that id.
    */
   public int replaceMessage(String mgsIdWhich, ZangiMessage with) {
      if (with == null) {
         return -1;
      }

      synchronized(this.items) {
         Log.i(TAG, "!!!!!Replace message which=" + mgsIdWhich + " with " + with.getMsgId());

         for(int index = this.items.size() - 1; index >= 0; --index) {
            if (this.items.get(index).getMsgId().equals(mgsIdWhich)) {
               // Outgoing thumb_image and thumb_video rows are swapped without a full rebind;
               // every other replacement needs one.
               boolean needRefresh = this.items.get(index).getMessageType() != MessageType.thumb_image && this.items.get(index).getMessageType() != MessageType.thumb_video || this.items.get(index).isIncoming();
               this.items.set(index, with);
               View view = null;

               try {
                  if (this.conversationScreen != null) {
                     int firstVisiblePosition = this.conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
                     // getChildAt takes an index among attached children, so the adapter index is
                     // offset by the first visible position. A null view means the row is off
                     // screen and needs no refresh.
                     view = this.conversationScreen.recyclerView.getChildAt(index - firstVisiblePosition);
                  }

                  if (view != null && needRefresh) {
                     this.notifyDataSetChanged();
                  }

                  if (!this.getSelectionManager().isEmpty()) {
                     for(int selectedIndex = this.getSelectionManager().getSelectedMessages().size() - 1; selectedIndex >= 0; --selectedIndex) {
                        // The selection holds message objects, so the selected copy is swapped for
                        // the replacement to keep contains() checks working.
                        if (this.getSelectionManager().getSelectedMessages().get(selectedIndex).getMsgId().equals(with.getMsgId())) {
                           this.getSelectionManager().getSelectedMessages().set(selectedIndex, with);
                           return index;
                        }
                     }

                     return index;
                  }
               } catch (Exception e) {
                  // Any failure in the view or selection lookup falls back to a full rebind.
                  this.notifyDataSetChanged();
               }

               return index;
            }
         }

         return -1;
      }
   }

   // marks each message that starts a run of messages from the same side (and, in groups, the same sender)
   private void setItemsContactNameVisibility() {
      // Stops at the first null message, or when no conversation is current, leaving later flags
      // as they were. An info message breaks any run. In groups, incoming runs also require the
      // same sender; outgoing runs do not.
      synchronized(this.items) {
         String previousFrom = null;
         // -1: no previous message, 1: previous was incoming, 0: previous was outgoing
         int previousDirection = -1;

         for(int index = 0; index < this.items.size(); ++index) {
            ZangiMessage message = this.items.get(index);
            if (message == null) {
               return;
            }

            ConversationManager manager = ConversationManager.INSTANCE;
            if (manager.getCurrentConversation() == null) {
               return;
            }

            if (!message.isInfoMessage()) {
               if (manager.getCurrentConversation().isGroup()) {
                  if (message.isIncoming()) {
                     String from = message.getFrom();
                     // from must be non-null for incoming group messages.
                     if (from.equals(previousFrom) && previousDirection == 1) {
                        message.setFirstInGroup(false);
                        continue;
                     }

                     message.setFirstInGroup(true);
                     previousFrom = from;
                     previousDirection = 1;
                     continue;
                  }

                  if (previousDirection == 0) {
                     message.setFirstInGroup(false);
                     continue;
                  }

                  message.setFirstInGroup(true);
               } else {
                  if (message.isIncoming()) {
                     if (previousDirection == 1) {
                        message.setFirstInGroup(false);
                        continue;
                     }

                     message.setFirstInGroup(true);
                     previousDirection = 1;
                     continue;
                  }

                  if (previousDirection == 0) {
                     message.setFirstInGroup(false);
                     continue;
                  }

                  message.setFirstInGroup(true);
               }

               previousDirection = 0;
            } else {
               previousFrom = null;
               previousDirection = -1;
            }
         }
      }
   }

   private void clearSelectedMessagesAndPositionList() {
      this.getSelectionManager().clearSelectedMessages();
      this.getSelectionManager().clearPositionsList();
   }

   /**
    * Clears the selection and rebinds only the positions the selection manager recorded.
    */
   private void clearAndRefreshAllSelectedItemsBySelectedPositionList() {
      this.getSelectionManager().clearSelectedMessages();
      if (!this.getSelectionManager().getPositionsList().isEmpty()) {
         for(int index = 0; index < this.getSelectionManager().getPositionsList().size(); ++index) {
            this.notifyAdapterByPosition(this.getSelectionManager().getPositionsList().get(index));
         }
      }

      this.getSelectionManager().clearPositionsList();
   }

   /**
    * Clears the selection and rebinds only the visible rows plus up to four on each side;
    * conversationScreen must be set. For example, rows 10 to 20 visible out of 30 refresh rows 6
    * to 24. With row 28 last visible, itemsAfterLast is 2 and the range extends only to 29. If the
    * widened range reaches past the end, everything is cleared and rebound instead.
    */
   private void clearAndRefreshAllSelectedItems() {
      LinearLayoutManager layoutManager = (LinearLayoutManager)this.conversationScreen.recyclerView.getLayoutManager();
      if (layoutManager == null) {
         this.clearSelectedMessagesAndPositionList();
         return;
      }

      int firstPosition = layoutManager.findFirstVisibleItemPosition();
      int lastPosition = layoutManager.findLastVisibleItemPosition();
      // widen the refreshed range by up to four items on each side of the visible ones
      if (firstPosition > 3) {
         firstPosition -= 4;
      } else if (firstPosition > 2) {
         firstPosition -= 3;
      } else if (firstPosition > 1) {
         firstPosition -= 2;
      } else if (firstPosition > 0) {
         --firstPosition;
      }

      int itemsAfterLast = this.items.size() - lastPosition;
      if (itemsAfterLast > 4) {
         lastPosition += 4;
      } else if (itemsAfterLast > 3) {
         lastPosition += 3;
      } else if (itemsAfterLast > 2) {
         lastPosition += 2;
      } else if (itemsAfterLast > 1) {
         ++lastPosition;
      }

      // firstPosition stays -1 when nothing is visible, which skips the refresh and only clears
      // the selection state.
      if (firstPosition != -1 && lastPosition != -1) {
         for(; firstPosition <= lastPosition; ++firstPosition) {
            if (lastPosition >= this.items.size()) {
               this.clearSelectedMessagesAndPositionList();
               this.notifyDataSetChanged();
               return;
            }

            this.getSelectionManager().removeItem(this.getItem(firstPosition), -1);
            this.notifyAdapterByPosition(firstPosition);
         }

         this.clearSelectedMessagesAndPositionList();
         return;
      }

      this.clearSelectedMessagesAndPositionList();
   }

   public String getSearchKey() {
      return this.searchKey;
   }

   public List<ZangiMessage> getItems() {
      return this.items;
   }

   /**
    * Null is treated as an empty list. With replaceItems the backing list is swapped; otherwise
    * the new items are appended at the end. Any selection is cleared and the whole list rebound.
    */
   public void setItems(List<ZangiMessage> _items, boolean replaceItems) {
      if (_items == null) {
         _items = new ArrayList<>();
      }

      synchronized(this.items) {
         if (replaceItems) {
            // The adapter adopts the caller's list object and hands the same object to the helper,
            // so both see later changes.
            this.items = _items;
            this.conversationAdapterHelper.setItems(_items);
         } else {
            this.items.addAll(_items);
         }

         ConversationAdapter.ConversationAdapterDelegate delegate = this.delegate;
         if (delegate != null) {
            if (this.items.size() == 0) {
               ConversationManager manager = ConversationManager.INSTANCE;
               if (manager.getCurrentConversation() != null) {
                  delegate.showNotStoredInfo(manager.getCurrentConversation().isPersonal());
               } else {
                  delegate.hideNotStoredInfo();
               }
            } else {
               delegate.hideNotStoredInfo();
            }
         }

         int size = this.items.size();
         // The marker goes before the last unreadMessagesCount messages, and only when at least
         // one message stays above it. With 50 items and 5 unread it is inserted at 45. A count of
         // 0, or a count equal to or larger than the size, inserts nothing. The count is reset
         // after use, so one setUnreadMessagesCount call places the marker once.
         int unreadPosition = size - this.unreadMessagesCount;
         if (unreadPosition > 0 && unreadPosition < size) {
            this.items.add(unreadPosition, this.unreadMsg);
            this.scrollToFirstUnreadMessageIfNeeded(unreadPosition);
            if (size >= this.unreadMessagesCount) {
               this.isUnreadMessage = true;
               this.unreadMessagesCount = 0;
            } else {
               this.isUnreadMessage = true;
               this.unreadMessagesCount = 0;
            }
         }
      }

      // Parses file info for the list passed in, which in append mode is only the new page.
      this.fileInfoJsonParseThread(_items);
      if (this._selectionManager != null) {
         this.getSelectionManager().clearSelectedMessages();
      }

      this.notifyDataSetChanged();
   }

   /**
    * The scroll runs 9 ms later on the recycler view; conversationScreen must be set.
    */
   private void scrollToFirstUnreadMessageIfNeeded(final int position) {
      final RecyclerView.LayoutManager layoutManager = this.conversationScreen.recyclerView.getLayoutManager();
      if (layoutManager != null) {
         this.conversationScreen.recyclerView.postDelayed(new Runnable() {
            public final void run() {
               layoutManager.scrollToPosition(position);
            }
         }, 9L);
      }

   }

   /**
    * Prepends an older page at index 0. Ignored for null or empty input, or when no conversation
    * is current. Date headers are recomputed over the whole list before the insertion is notified.
    */
   public void addItems(List<ZangiMessage> _items) {
      if (_items != null && _items.size() != 0 && ConversationManager.INSTANCE.getCurrentConversation() != null) {
         synchronized(this.items) {
            this.items.addAll(0, _items);
         }

         this.calculateEmojisAndWidthsAsync(_items);
         this.fileInfoJsonParseThread(_items);
         this.setDateVisibility(this.items);
         this.notifyItemRangeInserted(0, _items.size());
      }

   }

   // inserts the message in sorted order; when it is older than every item it is put first only if forced
   private synchronized void sortedAdd(List<ZangiMessage> _items, ZangiMessage _zangiMessage, boolean _isForceadd) {
      // Scans from the end, so a message newer than all others costs one comparison. A message
      // equal to an existing one goes after it. Without _isForceadd, a message older than every
      // item is not added.
      if (_items.isEmpty()) {
         _items.add(_zangiMessage);
         return;
      }

      for(int index = _items.size() - 1; index >= 0; --index) {
         if (_zangiMessage.compareTo(_items.get(index)) >= 0) {
            _items.add(index + 1, _zangiMessage);
            return;
         }
      }

      if (_isForceadd) {
         _items.add(0, _zangiMessage);
      }

   }

   /**
    * Drops a message already present. Collections.binarySearch only works because items stay
    * sorted by compareTo, and it treats compareTo == 0 as a duplicate.
    */
   public void addItem(final ZangiMessage item) {
      synchronized(this.items) {
         if (this.items != null && Collections.binarySearch(this.items, item) >= 0) {
            return;
         }

         this.sortedAdd(this.items, item, item.getMessageType() == MessageType.group_create);
      }

      if (item.isIncoming()) {
         Intent intent = new Intent();
         intent.putExtra("number", item.getFrom());
         NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION, intent);
      }

      int lastVisiblePosition;
      int firstVisiblePosition;
      if (this.conversationScreen != null) {
         lastVisiblePosition = this.conversationScreen.linearLayoutManager.findLastVisibleItemPosition();
         firstVisiblePosition = this.conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
      } else {
         lastVisiblePosition = 0;
         firstVisiblePosition = 0;
      }

      if ((firstVisiblePosition == 0 || firstVisiblePosition == -1) && this.delegate != null && ConversationManager.INSTANCE.getCurrentConversation() != null) {
         this.delegate.hideNotStoredInfo();
      }

      int index = this.items.indexOf(item);
      // An incoming message that lands more than one row below the last visible row counts as
      // unseen. The "new message" button is set up, the message joins unreaditems, and the unread
      // marker is inserted once, just above the unread run.
      if (item.isIncoming() && !this.items.isEmpty() && index - lastVisiblePosition > 1) {
         ConversationAdapter.ConversationAdapterDelegate delegate = this.delegate;
         if (delegate != null) {
            delegate.setupInfoNewMessage(this.infoClickListener);
         }

         this.sortedAdd(this.unreaditems, item, true);
         if (!this.isUnreadMessage) {
            synchronized(this.items) {
               // The marker index is size minus the unread count. For example, 40 items with 3
               // unread puts the marker at 37, directly before the last three.
               this.items.add(this.items.size() - this.unreaditems.size(), this.unreadMsg);
            }

            this.isUnreadMessage = true;
         }

         // unreedmessage becomes the newest unread message when the new one is at or past the last
         // visible row, otherwise the oldest. Binding that message later hides the button.
         if (index >= lastVisiblePosition) {
            this.unreedmessage = this.unreaditems.get(this.unreaditems.size() - 1);
         } else {
            this.unreedmessage = this.unreaditems.get(0);
         }
      }

      this.calculateEmojiAndWidth(item);
      // The date header is decided against position items.size() - 1, as if the message had been
      // appended at the end. A group_create message always shows its date.
      if (this.isShowGroup(this.items.size() - 1, this.getConversationGroup(item))) {
         item.setShowDate(true);
      } else if (item.getMessageType() == MessageType.group_create) {
         item.setShowDate(true);
      } else {
         item.setShowDate(false);
      }

      if (this.getIsTurnChatSounds()) {
         if (item.isIncoming()) {
            Engine.getInstance().getSoundService().initReceiveMessageSound(R.raw.receive_message);
            Engine.getInstance().getSoundService().startReceiveMessageSound();
         } else if (item.getMessageType() == MessageType.voice || item.getMessageType() == MessageType.file) {
            Engine.getInstance().getSoundService().initSendFileSound(R.raw.send_voice_message);
            Engine.getInstance().getSoundService().startSendFileSound();
         }
      }

      this.notifyItemInserted(this.getItemCount());
      // The previous last row is rebound because whether it shows an avatar depends on the message
      // that follows it (see setAvatarsVisibilityByMessage).
      this.notifyAdapterByPosition(this.getItemCount() - 2);
      this.scrollIfNeeded(item);
   }

   /**
    * Read from settings once per adapter, so later setting changes are not seen. -1 means not read
    * yet.
    */
   private Boolean getIsTurnChatSounds() {
      if (this.isTurnChatSounds == -1) {
         this.isTurnChatSounds = BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", true) ? 1 : 0;
      }

      return this.isTurnChatSounds == 1;
   }

   /**
    * The user's own messages always scroll to the bottom. Incoming ones scroll only when the
    * previous last row was the last visible one. conversationScreen must be set.
    */
   private void scrollIfNeeded(ZangiMessage message) {
      if (message != null && !message.isIncoming()) {
         this.conversationScreen.recyclerView.scrollToPosition(this.getItemCount() - 1);
      } else if (this.conversationScreen.linearLayoutManager.findLastVisibleItemPosition() == this.getItemCount() - 2) {
         this.conversationScreen.recyclerView.scrollToPosition(this.getItemCount() - 1);
      }

   }

   /**
    * Removes the message, matched by message id, from the list, the screen and storage. It then
    * refreshes the conversation summary, badges and the empty-state hint, and broadcasts
    * CONVERSATION_CHANGED for its chat.
    */
   public void deleteMessage(final ZangiMessage msg) {
      int index = this.items.indexOf(msg);
      synchronized(this.items) {
         // The index is taken before removal. When the deleted row carried the date header, the
         // row after it inherits the header so the day label stays.
         if (this.items.size() >= 2 && index < this.items.size() - 1 && msg.isShowDate()) {
            this.items.get(index + 1).setShowDate(true);
         }

         for(int position = 0; position < this.items.size(); ++position) {
            if (msg.getMsgId().equals(this.items.get(position).getMsgId())) {
               this.items.remove(position);
               this.notifyAdapterRemovedByPosition(position);
               break;
            }
         }
      }

      View childView;
      if (this.conversationScreen != null) {
         int firstVisiblePosition = this.conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
         childView = this.conversationScreen.recyclerView.getChildAt(index - firstVisiblePosition);
      } else {
         childView = null;
      }

      if (childView != null) {
         // The child at the old index is hidden and removed from the RecyclerView layout right
         // away.
         childView.setVisibility(View.GONE);
         ConversationScreen screen = this.conversationScreen;
         if (screen != null) {
            screen.recyclerView.removeViewInLayout(childView);
         }
      }

      if (index < this.items.size() && index > -1) {
         // After removal this index holds the message that followed the deleted one. It is rebound
         // so its header and grouping refresh.
         this.updateItem(this.items.get(index));
      }

      // The conversation is read before the message rows are deleted from storage.
      Conversation conversation = Engine.getInstance().getStorageService().getConversationItemByChat(msg.getChat());
      if (msg.getMessagesIdsList() != null && !msg.getMessagesIdsList().isEmpty()) {
         BaseScreen.getStorageService().deleteGroupMessages(msg, msg.getMessagesIdsList());
      }

      BaseScreen.getStorageService().deleteMessage(msg.getMsgId());
      // A last message id of 0 means the conversation has no messages left. The conversation is
      // deleted, and for a group the hosting activity is finished.
      if (conversation != null && conversation.getLastMessageId() != null && conversation.getLastMessageId().longValue() == 0L) {
         Engine.getInstance().getStorageService().deleteConversation(conversation);
         if (conversation.isGroup()) {
            this.mActivity.finish();
         }
      }

      if (conversation != null) {
         ZangiMessage lastMessage = ZangiEngine.getInstance().getStorageService().getLastMessage(conversation.getConversationJid());
         if (lastMessage != null) {
            // The conversation's update time is set one millisecond before its new last message's
            // time.
            conversation.setLastUpdateDate(lastMessage.getTime() - 1L);
            ZangiEngine.getInstance().getStorageService().setConversationLastMessage(conversation, lastMessage, null);
         }
      }

      if (this.conversationScreen != null) {
         int lastVisiblePosition = this.conversationScreen.linearLayoutManager.findLastVisibleItemPosition();
         // If the unread marker is now the last visible row, it is removed.
         if (this.items.indexOf(this.unreadMsg) == lastVisiblePosition) {
            this.removeUnreadInfoMessage();
         }
      }

      BadgeManager.INSTANCE.calculateMessageBadges();
      if (this.delegate != null) {
         if (this.items.size() == 0) {
            ConversationManager manager = ConversationManager.INSTANCE;
            if (manager.getCurrentConversation() != null) {
               this.delegate.showNotStoredInfo(manager.getCurrentConversation().isPersonal());
               this.delegate.hideConversatonScrollButton();
            } else {
               this.delegate.hideNotStoredInfo();
            }
         } else {
            this.delegate.hideNotStoredInfo();
         }
      }

      Intent intent = new Intent();
      intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", msg.getChat());
      NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent);
   }

   private void setEventDate(ZangiMessage zangiMessage, EventItem item, int position) {
      if (position == 0) {
         zangiMessage.setShowDate(true);
      } else {
         long previousTime = this.items.get(position - 1).getTime();
         if (!this.isSameDay(zangiMessage.getTime(), previousTime)) {
            zangiMessage.setShowDate(true);
         } else {
            zangiMessage.setShowDate(false);
         }
      }

      if (zangiMessage.isShowDate()) {
         item.getSectionNameByDate().setVisibility(View.VISIBLE);
         item.getSectionNameByDate().setText(this.getConversationGroup(zangiMessage));
      } else if (item.get_sectionNameByDate() != null) {
         item.getSectionNameByDate().setVisibility(View.GONE);
      }

   }

   private void setDate(ZangiMessage zangiMessage, BaseViewHolder vh, int position) {
      if (this.isShowGroup(position, this.getConversationGroup(zangiMessage))) {
         zangiMessage.setShowDate(true);
      } else {
         zangiMessage.setShowDate(false);
      }

      if (zangiMessage.isShowDate()) {
         vh.groupText.setVisibility(View.VISIBLE);
         vh.groupText.setText(this.getConversationGroup(zangiMessage));
      } else {
         vh.groupText.setVisibility(View.GONE);
      }

   }

   /**
    * The date header shows on the first row and whenever the day differs from the previous row's.
    */
   private void setDate(ZangiMessage zangiMessage, ConversationItemView view, int position) {
      if (position == 0) {
         zangiMessage.setShowDate(true);
      } else {
         long previousTime = this.items.get(position - 1).getTime();
         if (!this.isSameDay(zangiMessage.getTime(), previousTime)) {
            zangiMessage.setShowDate(true);
         } else {
            zangiMessage.setShowDate(false);
         }
      }

      if (zangiMessage.isShowDate()) {
         view.getSectionNameByDate().setVisibility(View.VISIBLE);
         view.getSectionNameByDate().setText(this.getConversationGroup(zangiMessage));
      } else if (view.getMSectionNameByDate() != null) {
         view.getSectionNameByDate().setVisibility(View.GONE);
      }

   }

   private String getConversationGroup(ZangiMessage message) {
      return DateTimeUtils.getDateForRecentHistory(this.mContext, message.getTime());
   }

   /**
    * Position 0 always shows a header, and a row right after the unread marker never does.
    * Otherwise the rows' date labels are compared.
    */
   private boolean isShowGroup(int position, String date) {
      if (position == 0) {
         return true;
      } else {
         int previousPosition = position - 1;
         ZangiMessage previousMessage = this.items.get(previousPosition);
         return previousMessage.getMessageType() == MessageType.unread ? false : this.items.size() > previousPosition && !this.getConversationGroup(previousMessage).equals(date);
      }
   }

   /**
    * While selecting, a tap toggles the row. Otherwise the menu opens only when the sticker's data
    * is known and its bucket number is below 2000 or its file exists. getBuckName must parse as an
    * int, or NumberFormatException is thrown; searchSingleSticker must return non-null.
    */
   private void stickerClickHandler(ZangiMessage msg, View baseView, int position) {
      if (this.isInSelectedMode()) {
         this.SelectedItemsOnClickFunctionality(position, baseView);
      } else {
         ZangiStickerServiceImpl.StickerMarketData matchedSticker = this.conversationAdapterHelper.getZangiStickerService().getStickerDataFromInfo(msg.getMsgInfo());
         if (matchedSticker == null) {
            return;
         }

         File stickerFile = this.conversationAdapterHelper.getZangiStickerService().searchSingleSticker(matchedSticker.getStickName(true), this.mContext);
         if (Integer.parseInt(matchedSticker.getBuckName()) < 2000 || stickerFile.exists()) {
            this.menuDialogForMessages(msg.getMsg(), this.mContext, msg);
         }
      }

   }

   private void stickerClickHandler(ZangiMessage msg, BaseViewHolder holder, int position) {
      if (this.isInSelectedMode()) {
         this.SelectedItemsOnClickFunctionality(position, holder.layoutCloudView);
      } else {
         ZangiStickerServiceImpl.StickerMarketData matchedSticker = this.conversationAdapterHelper.getZangiStickerService().getStickerDataFromInfo(msg.getMsgInfo());
         if (matchedSticker == null) {
            return;
         }

         File stickerFile = this.conversationAdapterHelper.getZangiStickerService().searchSingleSticker(matchedSticker.getStickName(true), this.mContext);
         if (Integer.parseInt(matchedSticker.getBuckName()) < 2000 || stickerFile.exists()) {
            this.menuDialogForMessages(msg.getMsg(), this.mContext, msg);
         }
      }

   }

   /**
    * Removes the unread marker, recomputes date headers and clears the unread list. If the marker
    * was not in the list, the whole list is rebound.
    */
   private void removeUnreadInfoMessage() {
      int index;
      synchronized(this.items) {
         index = this.items.indexOf(this.unreadMsg);
         this.items.remove(this.unreadMsg);
      }

      this.setDateVisibility(this.items);
      this.unreaditems.clear();
      ConversationAdapter.ConversationAdapterDelegate delegate = this.delegate;
      if (delegate != null) {
         delegate.removeUnreadInfoMessage();
      }

      this.isUnreadMessage = false;
      this.unreadMessagesCount = 0;
      if (index == -1) {
         this.notifyDataSetChanged();
      } else {
         this.notifyAdapterRemovedByPosition(index);
      }

   }

   public void deleteUnreadInfoMessageIfLastMessageIsDeleted(long zangiMessageId, int position) {
      // getPositionById returns the last index for an id no longer in the list. So for a deleted
      // message, the marker is removed when it sits right before position and before the last row.
      if (this.getPositionById(this.unreadMsg.getId()) < this.getPositionById(zangiMessageId) && position != -1 && this.getPositionById(this.unreadMsg.getId()) == position - 1) {
         this.removeUnreadInfoMessage();
      }

   }

   public void removeUnreadMessageFromForwardMessage() {
      if (this.isUnreadMessage) {
         this.removeUnreadInfoMessage();
      }

   }

   /**
    * The marker's id is "msgId" plus the current time in milliseconds, and its time is set to now.
    */
   private void createUnreadMessageType() {
      this.unreadMsg.setMessageType(MessageType.unread);
      long currentTime = System.currentTimeMillis();
      this.unreadMsg.setTime(currentTime);
      this.unreadMsg.setMsgId("msgId" + currentTime);
   }

   private void setDateVisibility(List<ZangiMessage> messageList) {
      if (messageList != null) {
         for(int index = 0; index < messageList.size(); ++index) {
            if (this.isShowGroup(index, this.getConversationGroup(messageList.get(index)))) {
               messageList.get(index).setShowDate(true);
            } else {
               messageList.get(index).setShowDate(false);
            }
         }
      }

   }

   public void copyToClipboard(String text) {
      CallHelper.CopyToClipboard(this.mActivity, "conversation_text", text);
   }

   /**
    * Matches rows by parent row id (when positive), message id or repId, and handles every match.
    * Only attached media, file and voice rows are updated. The transfer id is stored and the
    * message reloaded on the executor, then applied on the main thread, but only while registered.
    * Videos and non-GIF images go through UPDATE_GROUP_MESSAGE_ITEM; others rebind directly.
    */
   public void transferIdCreated(final ZangiMessage message) {
      Log.i(TAG, "!!!!!Transfer id created msg.getMsgId=" + message.getMsgId());

      for(int index = this.items.size() - 1; index >= 0; --index) {
         long parentId = message.getParentId();
         View view = null;
         ZangiMessage matched;
         if (parentId > 0L && this.items.get(index).getId() == message.getParentId()) {
            matched = this.items.get(index);
         } else if (!this.items.get(index).getMsgId().equals(message.getMsgId()) && !this.items.get(index).getMsgId().equals(message.getRepId())) {
            matched = null;
         } else {
            matched = this.items.get(index);
         }

         if (matched != null) {
            try {
               ConversationScreen screen = this.conversationScreen;
               if (screen != null) {
                  view = screen.recyclerView.getChildAt(index - screen.linearLayoutManager.findFirstVisibleItemPosition());
               }

               if (view != null && (matched.isVideoMessage() || matched.isImageMessage() || matched.isFileMessage() || matched.getMessageType() == MessageType.voice)) {
                  final ConversationItemView itemView = (ConversationItemView)view;
                  final ZangiMessage matchedMessage = matched;
                  MainApplication.Companion.getMainExecutor().submit(new Runnable() {
                     public final void run() {
                        BaseScreen.getStorageService().updateFileMessageTransferId(message.getMsgId(), message.getFileTransferId());
                        final ZangiMessage messageById = BaseScreen.getStorageService().getMessageById(message.getMsgId());
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                           public final void run() {
                              Log.i("NEW_ANIM", "btransfer id created = " + message.getFileTransferId() + " message status = " + message.getStatus() + " mgs type = " + message.getMessageType().toString());
                              if (Engine.getInstance().getSignallingService().isRegistered()) {
                                 if (!matchedMessage.isVideoMessage() && (!matchedMessage.isImageMessage() || matchedMessage.isGif())) {
                                    MessageCalculation calculationObject = MessageCalculation.Companion.getCalculationObject(messageById.getMsgId(), messageById, true);
                                    itemView.updateItem(messageById, itemView.isLastMessage(), itemView.getViewType(), itemView.getPosition(), itemView.getSearchKey(), calculationObject);
                                 } else {
                                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_GROUP_MESSAGE_ITEM, messageById);
                                 }
                              }

                           }
                        });
                     }
                  });
               }
            } catch (Exception e) {
               Log.e(TAG, e.getMessage());
            }
         }
      }

   }

   /**
    * Replaces the message with the same id by msg, searching from the newest end, and rebinds that
    * row. Returns the index, or -1 for null input or no match. Errors during notification or the
    * selection update are swallowed.
    */
   public int updateItem(final ZangiMessage msg) {
      if (msg != null && this.items != null) {
         synchronized(this) {
            Log.i(TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
            List<ZangiMessage> items = this.items;

            for(int index = items.size() - 1; index >= 0; --index) {
               ZangiMessage oldItem = items.get(index);
               if (oldItem.getMsgId().equals(msg.getMsgId())) {
                  // showDate and firstInGroup are computed by the adapter, not carried by the
                  // incoming update, so they are copied from the old object.
                  msg.setShowDate(oldItem.isShowDate());
                  msg.setFirstInGroup(oldItem.isFirstInGroup());
                  items.set(index, msg);

                  try {
                     this.notifyItemChanged(index);
                     if (!this.getSelectionManager().isEmpty()) {
                        for(int selectedIndex = this.getSelectionManager().getSelectedMessages().size() - 1; selectedIndex >= 0; --selectedIndex) {
                           ZangiMessage selectedMessage = this.getSelectionManager().getSelectedMessages().get(selectedIndex);
                           if (selectedMessage.getMsgId().equals(msg.getMsgId())) {
                              // A message updated to type delete leaves the selection; any other
                              // update replaces the selected copy.
                              if (msg.getMessageType() == MessageType.delete) {
                                 if (this.getSelectionManager().getSelectedMessages().contains(selectedMessage)) {
                                    this.getSelectionManager().removeItem(selectedMessage, -1);
                                 }

                                 return index;
                              }

                              this.getSelectionManager().getSelectedMessages().set(selectedIndex, msg);
                              return index;
                           }
                        }

                        return index;
                     }
                  } catch (Exception e) {
                  }

                  return index;
               }
            }

            return -1;
         }
      }

      return -1;
   }

   public void updateItemStatus(ZangiMessage msg) {
      if (msg != null && this.items != null) {
         synchronized(this) {
            List<ZangiMessage> items = this.items;

            for(int index = items.size() - 1; index >= 0; --index) {
               if (items.get(index).getMsgId().equals(msg.getMsgId())) {
                  items.get(index).setStatus(msg.getStatus());
                  items.get(index).setSeen(msg.isSeen());
                  final int position = index;
                  // Only the data change happens in place. The rebind is posted to the main
                  // handler, so this method can run off the main thread.
                  MainApplication.Companion.getMainHandler().post(new Runnable() {
                     public final void run() {
                        ConversationAdapter.this.notifyAdapterByPosition(position);
                     }
                  });
                  break;
               }
            }
         }
      }

   }

   /**
    * Rebinds every voice and file row, falling back to a full rebind on failure.
    */
   public void updatePlayItems() {
      synchronized(this.items) {
         Log.i(TAG, "!!!!!Update all voiceMessages");

         for(int index = this.items.size() - 1; index >= 0; --index) {
            if (this.items.get(index).getMessageType() == MessageType.voice || this.items.get(index).getMessageType() == MessageType.file) {
               try {
                  this.notifyItemChanged(index);
               } catch (Exception e) {
                  this.notifyDataSetChanged();
               }
            }
         }
      }
   }

   @Override
   public void playYoutubeVideo(ZangiMessage message) {
      this.delegate.playYoutubeVideo(message);
   }

   @Override
   public void onReplyViewClick(ReplyedView replyedView) {
      if (this.delegate != null && replyedView != null) {
         Long rel = replyedView.getRel();
         // -1 means the reply has no target. getRel must be non-null, because it is unboxed.
         if (rel.longValue() != -1L) {
            this.delegate.scrollToReplyedMessageById(rel);
         }
      }

   }

   @Override
   public void updateOrAddZangiMessageInfo(ZangiMessage zangiMessage) {
      this.delegate.updateOrAddZangiMessageInfo(zangiMessage);
   }

   @Override
   public void onGroupTagMemberClick(GroupMemberTagModel model) {
      this.delegate.onGroupMemberTagClick(model);
   }

   @Override
   public void onAvatarTaped(ZangiMessage zangiMessage) {
      this.delegate.onAvatarClick(zangiMessage);
   }

   /**
    * Acts on the newest row matching rowId (when positive) or msgId, then returns. Nothing happens
    * when that row is not attached. A failed compression deletes the message.
    */
   public void updateVideoCompressionItem(String msgId, ZangiMessagingService.MediaFileState state, int progress, long rowId) {
      synchronized(this.items) {
         if (this.conversationScreen != null) {
            ZangiMessage message = null;

            for(int index = this.items.size() - 1; index >= 0; --index) {
               if (rowId > 0L && this.items.get(index).getId() == rowId) {
                  message = this.getItem(index);
               }

               if (this.items.get(index).getMsgId().equals(msgId)) {
                  message = this.getItem(index);
               }

               if (message == null) {
                  continue;
               }

               Log.i(TAG, "video CONVERT   msgId = " + msgId + "  State = " + state.toString() + "  Progress = " + String.valueOf(progress));
               int firstVisiblePosition = this.conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
               View childView = this.conversationScreen.recyclerView.getChildAt(index - firstVisiblePosition);
               if (childView != null) {
                  try {
                     ImageVideoItem imageVideoItem = ((ConversationItemView)childView).getImageVideoItem();
                     if (imageVideoItem != null) {
                        switch(state) {
                        case COMPRESSING:
                           imageVideoItem.setMediaProgress(progress, msgId);
                           imageVideoItem.setCompressingState(msgId);
                           break;
                        case COMPRESS_FAILED:
                           imageVideoItem.setCompressingState(msgId);
                           imageVideoItem.failedMediaOnlyView(msgId);
                           this.deleteMessage(this.items.get(index));
                           break;
                        case COMPRESSED:
                           imageVideoItem.setCompressingState(msgId);
                           break;
                        default:
                           break;
                        }
                     }
                  } catch (Exception e) {
                     Log.i(TAG, e.getMessage());
                  }
               }

               return;
            }

         }
      }
   }

   public void setSearchBy(SearchBy searchBy) {
      this.searchBy = searchBy;
   }

   @Override
   public void updateLinkItem(ZangiMessage zangiMessage, int position) {
      this.updateItem(zangiMessage);
   }

   @Override
   public void notifyAdapterByPosition(int position) {
      this.notifyItemChanged(position);
   }

   @Override
   public void mediaImageClick(int position, ConversationItemView itemView, ZangiMessage message, View view, String currentMsgId) {
      if (this.delegate.canHandleClickListeners()) {
         if (itemView.isInSelectedMode()) {
            this.SelectedItemsOnClickFunctionality(position, itemView);
         } else {
            this.delegate.openImageBrowser(view, message, currentMsgId);
         }

      }
   }

   @Override
   public void itemsOnClickFunctionality(int position, ConversationItemView msgView) {
      this.SelectedItemsOnClickFunctionality(position, msgView);
   }

   @Override
   public void itemsOnLongClickFunctionality(int position, ConversationItemView msgView) {
      this.SelectedItemsOnLongClickFunctionality(position, msgView);
   }

   @Override
   public void bubbleClick(int position, ConversationItemView itemView, ZangiMessage message) {
      if (this.delegate.canHandleClickListeners()) {
         if (itemView.isInSelectedMode()) {
            this.SelectedItemsOnClickFunctionality(position, itemView);
         } else {
            this.menuDialogForMessages(message.getMsg(), this.mContext, message);
         }

      }
   }

   @Override
   public void notifyAdapter() {
      this.notifyDataSetChanged();
   }

   @Override
   public void notifyAdapterRemovedByPosition(int position) {
      // Rows after the removed one are rebound too. The listeners set in onBindViewHolder capture
      // the position at bind time, and every following position shifts down by one.
      this.notifyItemRemoved(position);
      this.notifyItemRangeChanged(position, this.getItemCount() - position);
   }

   public void showGroupMessageInfo(ZangiMessage message) {
      this.showGroupMsgInfoScreen(message);
   }

   /**
    * Full rebind so every row applies the new search highlight.
    */
   public void setSearchKey(String searchKey, SearchBy searchBy) {
      this.searchKey = searchKey;
      this.setSearchBy(searchBy);
      this.notifyDataSetChanged();
   }

   public void setMessageClickHandler(MessageClickHandler messageClickHandler) {
      this.messageClickHandler = messageClickHandler;
   }

   /**
    * Must be called before setItems for the marker to be placed.
    */
   public void setUnreadMessagesCount(int unreadMessagesCount) {
      this.unreadMessagesCount = unreadMessagesCount;
   }

   /**
    * With isClassLoad true, only the lists, the marker object and the listeners are created;
    * context, activity, helper and colour stay unset. From API 23 the colour is read with the
    * theme-aware getColor.
    */
   public ConversationAdapter(Context context, FragmentActivity activity, ConversationScreen conversationScreen, Boolean isClassLoad) {
      this.items = new ArrayList<>();
      this.unreaditems = new ArrayList<>();
      this.isTurnChatSounds = -1;
      this.unreedmessage = null;
      this.smilesDynWidthSync = new Object();
      this.isUnreadMessage = false;
      this.unreadMsg = new ZangiMessage();
      this.isEmailText = false;
      this.emailMessageItemClickTime = 0L;
      if (!isClassLoad) {
         this.mContext = context;
         this.mActivity = activity;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.black_20_percent_opacity = context.getResources().getColor(R.color.color_blue_trans_22, context.getTheme());
         } else {
            this.black_20_percent_opacity = context.getResources().getColor(R.color.color_blue_trans_22);
         }

         if (conversationScreen != null) {
            this.conversationScreen = conversationScreen;
         }

         this.thumbnailLoader = new ChatThumbnailLoader(context);
         this.conversationAdapterHelper = new ConversationAdapterHelper(this.mContext);
         this.conversationAdapterHelper.setItems(this.items);
         this.conversationAdapterHelper.setConversationScreen(this.conversationScreen);
         this.conversationAdapterHelper.setDelegate(this);
         this.createUnreadMessageType();
         this.isRTL = OrientationManager.INSTANCE.isRtl();
      }

      this.infoClickListener = new android.view.View.OnClickListener() {
         public final void onClick(View view) {
            synchronized(ConversationAdapter.this.items) {
               ConversationAdapter.this.unreaditems.clear();
               if (ConversationAdapter.this.conversationScreen != null) {
                  ConversationAdapter.this.items.indexOf(ConversationAdapter.this.unreadMsg);
                  // Scrolls to items.size(), one past the last index.
                  ConversationAdapter.this.conversationScreen.recyclerView.smoothScrollToPosition(ConversationAdapter.this.items.size());
               }

               view.setVisibility(View.GONE);
            }
         }
      };
      this.mLinkMovementMethodClickListener = new LinkMovementMethodClickListener() {
         // While selecting, a tap toggles the row. A link tap requires a network connection. A tap
         // without a link opens the message menu, and positions past the end are ignored.
         public void OnClickListener(View mainView, String link, int position) {
            if (ConversationAdapter.this.isInSelectedMode()) {
               ConversationAdapter.this.SelectedItemsOnClickFunctionality(position, mainView);
            } else if (link != null) {
               if (Engine.getInstance().getNetworkService().isOnline()) {
                  ZangiMessage message = ConversationAdapter.this.items.get(position);
                  ConversationAdapter.this.linkClickFunctional(link, message);
               } else {
                  BaseScreen.showCustomToast(ConversationAdapter.this.mContext, R.string.not_connected);
               }
            } else {
               if (position > ConversationAdapter.this.items.size() - 1) {
                  Log.e(ConversationAdapter.TAG, "Invalid index, size is " + ConversationAdapter.this.items.size() + " index is" + position);
                  return;
               }

               ZangiMessage message = ConversationAdapter.this.items.get(position);
               ConversationAdapter.this.menuDialogForMessages(message.getMsg(), ConversationAdapter.this.mContext, message);
            }

         }
      };
   }

   static {
      TAG = "ConversationAdapter";
      fmt = new SimpleDateFormat("yyyyMMdd");
   }

   /**
    * Inner class, so each instance belongs to an adapter.
    */
   public class SystemInviteViewHolder extends ConversationAdapter.BaseViewHolder {
      TextView btnInvite;
      TextView contactName;
      TextView incomingMessage;
      TextView linckDescription;
      TextView thankTextView;

      public SystemInviteViewHolder() {
         super();
      }
   }

   /**
    * Plain field holder, not a RecyclerView.ViewHolder. It is attached through
    * ConversationItemViewHolder.holder.
    */
   public class BaseViewHolder {
      public AvatarImageView avatarImage;
      public View bubbleContainer;
      public RelativeLayout cardRl;
      public TextView groupText;
      public RelativeLayout layoutCloudView;
      private String mId;
      public View mainCardView;
      TextView messageTime;
      public View smallBubble;

      public String getId() {
         return this.mId;
      }

      void setId(String _id) {
         this.mId = _id;
      }
   }

   /**
    * holder is null for ConversationItemView rows and set for system invite rows.
    */
   public static class ConversationItemViewHolder extends RecyclerView.ViewHolder {
      public ConversationAdapter.BaseViewHolder holder;

      private ConversationItemViewHolder(View itemView, ConversationAdapter.BaseViewHolder holder) {
         super(itemView);
         this.holder = holder;
      }
   }

   private static class UnreadInfoItemHolder extends RecyclerView.ViewHolder {
      private UnreadInfoItemHolder(View itemView) {
         super(itemView);
      }
   }

   private static class EventItemHolder extends RecyclerView.ViewHolder {
      private EventItemHolder(View itemView) {
         super(itemView);
      }
   }

   /**
    * Callbacks into the hosting screen. Several call sites use delegate without a null check, so
    * it must be set before the adapter receives clicks.
    */
   public interface ConversationAdapterDelegate {
      void editMessage(ZangiMessage message);

      void showNotStoredInfo(boolean isPersonal);

      void hideNotStoredInfo();

      void hideOpened();

      void hideKeyboard();

      boolean isKeyboardOrSmilesViewsOpen();

      void removeUnreadInfoMessage();

      void stopAudioMessage();

      void showTransparentLayerOnBackground(Boolean show);

      boolean isValidConversation();

      void playYoutubeVideo(ZangiMessage message);

      boolean isLoading();

      TextView getInfoNewMessage();

      void setupInfoNewMessage(android.view.View.OnClickListener listener);

      void scrollToReplyedMessageById(long messageId);

      void openImageBrowser(View view, ZangiMessage message, String currentMsgId);

      void onAvatarClick(ZangiMessage message);

      void hideConversatonScrollButton();

      boolean canHandleClickListeners();

      void updateOrAddZangiMessageInfo(ZangiMessage message);

      void onGroupMemberTagClick(GroupMemberTagModel tag);

      void onReplyMenuButtonClick(boolean fromMenu, ZangiMessage message);

      void onItemClick(View view);
   }
}
