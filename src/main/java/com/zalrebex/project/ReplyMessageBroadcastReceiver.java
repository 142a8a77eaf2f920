/*
 * Sends a reply typed into a message notification's inline reply field. When the broadcast carries
 * the chat action code and RemoteInput results, the text is sent to the notification's jid and the
 * chat is marked seen and read. Its notifications are then hidden and the message badges
 * recomputed. Just before the send, the signalling service is told the app is out of background
 * mode, and background mode is restored one second later.
 */
package com.zalrebex.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.RemoteInput;

import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.ConversationManager;

public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {
    /**
     * Same code as ACTION_SHOW_SMS in the navigation activities; any other code is ignored.
     */
    public static final int ACTION_SHOW_SMS = 4;

    private static final String TAG = ReplyMessageBroadcastReceiver.class.getCanonicalName();

    private void handleAction(Intent _intent) {
        Bundle data = _intent.getExtras();
        if (data == null || data.get(Constants.ZANGI_ACTION) == null) {
            return;
        }

        Log.i(TAG, "Action=" + data.getInt(Constants.ZANGI_ACTION));

        if (data.getInt(Constants.ZANGI_ACTION) == ACTION_SHOW_SMS) {
            MsgNotification mn = data.getParcelable(Constants.NOTIFY_UNREAD_MSG);
            String jid = "";
            if (mn != null) {
                jid = mn.getJid();
            }
            // Null when the intent carries no RemoteInput results, such as a plain tap; then
            // nothing is sent.
            Bundle b = RemoteInput.getResultsFromIntent(_intent);
            if (b != null) {
                // String.valueOf turns a missing reply text into the string "null" instead of
                // throwing.
                String message = String.valueOf(b.getCharSequence("com.voltamovement.org.voltasecurecommunications.REPLY_MESSAGE_TEXT"));
                // Group chats are recognised by the gid prefix; a missing notification leaves jid
                // empty, which counts as not a group.
                boolean isGroup = jid.startsWith("gid");
                Engine.getInstance().getSignallingService().sendBkgModeToServer(false);

                String tagRanges = "";
                // Tag ranges come from the entry for ConversationManager's current conversation,
                // not for jid, and stay empty when that entry is absent.
                if (GroupMemberTagChooseViewController.Companion.getMap().get(ConversationManager.INSTANCE.getCurrentConversation()) != null)
                    tagRanges = GroupMemberTagChooseViewController.Companion.getMap().get(ConversationManager.INSTANCE.getCurrentConversation()).getTagRanges();

                Engine.getInstance().getMessagingService().sendMessagePacket(jid, message, mn != null ? mn.getDisplayName() : "", isGroup, null, null, tagRanges,false);
                MessagingService.INSTANCE.sendSeens(jid);
                Engine.getInstance().getStorageService().setChatReaded(jid);
                Handler handler = new Handler();
                // onReceive runs on the main thread, so this Handler binds to the main looper and
                // re-enables background mode there after 1000 ms.
                handler.postDelayed(() -> Engine.getInstance().getSignallingService().sendBkgModeToServer(true), 1000);
                Engine.getInstance().hideRecentNotif();
                Engine.getInstance().hideMSGNotification(jid);

                BadgeManager.INSTANCE.calculateMessageBadges();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        handleAction(intent);
    }
}
