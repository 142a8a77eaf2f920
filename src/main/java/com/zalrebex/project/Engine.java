/*
 * Builds and posts the app's Android notifications for chat messages, offline message batches,
 * incoming and ongoing calls, missed calls and contact joins, and serves as the single engine
 * instance that lazily creates the record and screen services. A live message goes showSMSNotif →
 * showNotification → getNotification, which resolves a sender name and avatar, picks a style by
 * API level and group flag, and posts under the hash code of the chat jid. Offline batches go
 * showOffLineNotifications → getOfflineNotification, and edits or deletes rebuild through the same
 * builder. Two in-memory maps keyed by jid and a SharedPreferences string set of active jids are
 * the state shared across these paths. removeJidFromMaps or a hide method must run when a chat's
 * notification goes away, or later merges bring its messages back.
 */
package com.zalrebex.project;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.zalrebex.project.core.managers.DeviceManager;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.recent.MissedCallNotification;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageConversationType;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.ZangiFileInfo;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.services.impl.SignalingService;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.ZangiInviteSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.enums.ActivityAction;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.managers.DrawableManager;
import com.zalrebex.project.managers.NotificationManager;
import com.zalrebex.project.managers.SignalingManager;
import com.zalrebex.project.screens.AvatarImageView;
import com.zalrebex.project.screens.CallActivity;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap;
import com.zalrebex.project.services.IMediaRecordAndPlayService;
import com.zalrebex.project.services.IScreenService;
import com.zalrebex.project.services.impl.MediaRecordAndPlay;
import com.zalrebex.project.services.impl.ScreenService;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Subclass of the base engine that the whole app reaches through getInstance. The private
 * constructor sets DATA_FOLDER and initialises the wrapper, so the application context must
 * already exist when the first getInstance call runs.
 */
public class Engine extends ZangiEngine {
    /**
     * Used as the title of call, contact-share and contact-join notifications, and as the display
     * name for messages from the fixed sender number checked in getDisplayName and
     * getNotification.
     */
    private static final String CONTENT_TITLE = "Example Messenger";
    private static final String GROUP_KEY_EMAILS = "group_key_emails";
    protected static final String IN_CALL_NOTIFICATION = "APP_IN_CALL_NOTIFICATION";
    /**
     * Same value as the tag that showSMSNotif cancels, with id 0, before it posts a message
     * notification.
     */
    private static final String MESSAGE_FCM_NOTIF_TAG = "0";
    /**
     * Both the id that missed-call notifications are posted under and the key that makes
     * chooseNotificationType read the call sound setting.
     */
    private static final int MISSED_CALL_ID = 19833899;
    /**
     * Same value as the tag that showMissedCall cancels, with id 0, before it posts a missed-call
     * notification.
     */
    private static final String MISSED_FCM_NOTIF_TAG = "1";
    private static final int NOTIF_APP_ID = 19833894;
    /**
     * Incoming-call id. getNotification handles it in one branch with NOTIF_IN_CALL, and on Q and
     * later it is the only id that can get the full-screen background layout.
     */
    public static final int NOTIF_AVCALL_ID = 19833892;
    private static final int NOTIF_CHAT_ID = 19833896;
    private static final int NOTIF_CONTACTJOIN_ID = 19833897;
    private static final int NOTIF_CONTSHARE_ID = 19833895;
    /**
     * Ongoing-call id. It shares the call branch in getNotification, and hideCallNotification
     * cancels it together with NOTIF_AVCALL_ID.
     */
    public static final int NOTIF_IN_CALL = 19833898;
    /**
     * Selects the message branch in getNotification, but posted chat notifications use the jid
     * hash code as their id. The literal value is used only by hideMSGNotification() and
     * showDebugNotification.
     */
    private static final int NOTIF_SMS_ID = 19833893;
    /**
     * Volatile so that the unlocked first read in getRecordService sees a fully built service once
     * another thread has published it.
     */
    private volatile IMediaRecordAndPlayService mRecordService;
    private IScreenService mScreenService;

    /**
     * Overwritten each time a group message notification is built in getNotification, so it holds
     * the sender name computed for the most recent group message.
     */
    private String userName = "";
    /**
     * Parent directory of the app files directory, fixed in the constructor and passed to the base
     * engine by init.
     */
    private final String DATA_FOLDER;

    private static final String TAG = Engine.class.getCanonicalName();
    /**
     * Instance state shared by getNotification and getOfflineNotification. Each call resets it to
     * true and clears it when previews are off for the chat or globally. Later style choices in
     * the same call read it, so it carries no meaning between calls.
     */
    private boolean isPreviewShow = true;

    /**
     * Group chat jid → every MsgNotification posted for that chat since it was last cleared.
     * MessagingStyle lines are rebuilt from it on each new message. The delete and edit updates
     * read it, and removeJidFromMaps drops the entry.
     */
    private Map<String, List<MsgNotification>> groupMsgNotificationsMap = new HashMap<>();
    /**
     * Chat jid → notifications that below API M are folded into the one combined notification id
     * 122233. While it is non-empty, showNotification redirects posting to that id and
     * getGroupName adds group suffixes to sender names.
     */
    private Map<String, List<MsgNotification>> offlineMsgNotificationsMapForUnderSDK_M = new HashMap<>();
    /**
     * Person objects for MessagingStyle, keyed by the sender string's hashCode widened to long.
     * addMessageToMessageStyleFromMessage replaces an entry when the cached name no longer
     * matches, so a renamed contact gets a new Person and icon.
     */
    private LongSparseArray<Person> personCashe = new LongSparseArray<>();

    /**
     * Adds every live and offline message held in both notification maps to messageSet.
     * showOffLineNotifications passes a TreeSet, so a message reached through several entries is
     * kept once, in the order ZangiMessage's compareTo defines.
     */
    private void addAllMessagesFromMsgNotificatonsMap(Set<ZangiMessage> messageSet) {
        Set<Map.Entry<String, List<MsgNotification>>> mapSet = groupMsgNotificationsMap.entrySet();

        Set<Map.Entry<String, List<MsgNotification>>> setOffline = offlineMsgNotificationsMapForUnderSDK_M.entrySet();

        // Group map entries first. The real message is null-checked because entries built from
        // offline batches may carry only the offline list.
        for (Map.Entry<String, List<MsgNotification>> entry : mapSet) {
            for (MsgNotification notification : entry.getValue()) {
                if (notification.getOfflineMessageList() != null) {
                    messageSet.addAll(notification.getOfflineMessageList());
                }
                if (notification.getRealMessage() != null)
                    messageSet.add(notification.getRealMessage());
            }
        }

        // The pre-M offline entries get the same treatment, so the combined notification also
        // shows messages already folded into it earlier.
        for (Map.Entry<String, List<MsgNotification>> entry : setOffline) {
            for (MsgNotification notification : entry.getValue()) {
                if (notification.getOfflineMessageList() != null) {
                    messageSet.addAll(notification.getOfflineMessageList());
                }

                if (notification.getRealMessage() != null)
                    messageSet.add(notification.getRealMessage());
            }
        }
    }

    /**
     * Adds at most the last seven messages of msgList to messageStyle. For 10 messages, from = 10
     * − 7 = 3 and indices 3..9 are added; for 4, from = 0 and all are added. P and later attach a
     * cached Person with an icon, M to O pass only the name, and older versions add the group
     * suffix to the name.
     */
    private void addMessageToMessageStyleFromMessage(NotificationCompat.MessagingStyle messageStyle, List<ZangiMessage> msgList) {
        int from = msgList.size() > 7 ? msgList.size() - 7 : 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (int i = from; i < msgList.size(); i++) {
                ZangiMessage message = msgList.get(i);

                String name = getDisplayName(message);
                Person.Builder personBuilder = null;
                // The cached Person is reused only while its name equals the freshly computed
                // display name. Otherwise it is rebuilt through createAndGetPersonBuilder, which
                // does profile, contact and bitmap lookups, and stored again under the same key.
                Person data = personCashe.get(message.getFrom().hashCode());
                if (data == null || data.getName() == null || !data.getName().equals(name)) {
                    if (data != null) {
                        personCashe.delete(message.getFrom().hashCode());
                    }
                    personBuilder = createAndGetPersonBuilder(name, message);
                    data = personBuilder.build();
                    personCashe.put(message.getFrom().hashCode(), data);
                }
                // getTextToMessage turns media messages into a short localized label, so an image
                // shows that label rather than its raw message body.
                NotificationCompat.MessagingStyle.Message messageCompat = new NotificationCompat.MessagingStyle.Message(getTextToMessage(message), message.getTime(), data);
                messageStyle.addMessage(messageCompat);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = from; i < msgList.size(); i++) {
                ZangiMessage message = msgList.get(i);

                String name = getDisplayName(message);

                // From M to O the sender is given as a plain string, so no icon is shown and the
                // Person cache is not touched.
                NotificationCompat.MessagingStyle.Message messageCompat = new NotificationCompat.MessagingStyle.Message(getTextToMessage(message), message.getTime(), name);
                messageStyle.addMessage(messageCompat);
            }
        } else {
            for (int i = from; i < msgList.size(); i++) {
                ZangiMessage message = msgList.get(i);

                String name = getDisplayName(message);

                // getGroupName returns text only for group messages while the pre-M offline map
                // has entries. Only in that case is " @ group" added after the sender.
                NotificationCompat.MessagingStyle.Message messageCompat = new NotificationCompat.MessagingStyle.Message(getTextToMessage(message), message.getTime(), name + getGroupName(message));
                messageStyle.addMessage(messageCompat);
            }
        }
    }

    /**
     * Merges each notification's real message and offline batch into a TreeSet, which sorts and
     * removes duplicates by the message ordering. The next call then keeps only the last seven.
     * Every entry is expected to carry a real message, because the set's ordering has to compare
     * it.
     */
    private void addMessageToMessageStyleFromMsgNotification(NotificationCompat.MessagingStyle messageStyle, List<MsgNotification> msgNotificationList) {
        Set<ZangiMessage> messageSet = new TreeSet<>();
        for (MsgNotification notification: msgNotificationList) {
            messageSet.add(notification.getRealMessage());
            if (notification.getOfflineMessageList() != null)
                messageSet.addAll(notification.getOfflineMessageList());
        }
        List<ZangiMessage> messageList = new ArrayList<>(messageSet);

        addMessageToMessageStyleFromMessage(messageStyle, messageList);
    }

    /**
     * Records jid in the persisted active-chat set and writes the whole set back. When nothing has
     * been stored yet, a new set holding only jid is written. hideMSGNotification and
     * removeJidFromMaps later read the same set.
     */
    private void addMsgNotificationJidToSet(String jid) {
        Set<String> activeNotifSet = getActivNotificationsSet();

        if (activeNotifSet != null) {
            activeNotifSet.add(jid);
            setActiveNotification(activeNotifSet);
        } else {
            Set<String> set = new HashSet<>();
            set.add(jid);
            setActiveNotification(set);
        }
    }

    /**
     * Builds the broadcast for an answer or decline button. The action name goes in as a boolean
     * extra, and the ticker and icon are passed along. The two intents differ only in extras,
     * which intent matching ignores, so decline uses request code 1 and answer 0. Without that,
     * FLAG_UPDATE_CURRENT would make both buttons share one PendingIntent carrying the last
     * extras.
     */
    private PendingIntent answerAndDeclinePending(Context ctx, String tickerText, int drawableId, String action) {
        Intent intent = new Intent(ctx, CallActionReceiver.class);
        intent.putExtra(action, true);
        intent.putExtra("ticker_text", tickerText);
        intent.putExtra("drawable_id", drawableId);
        int requestCode = action.equals("action_decline") ? 1 : 0;
        return PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the system default notification sound unless the setting for this id turns it off,
     * then falls back to the bundled resource URI. Id 1 reads the message sound-type setting with
     * default false. NOTIF_CONTACTJOIN_ID reads the same key with default true, and MISSED_CALL_ID
     * reads the call sound-type setting with default true. Any other id uses the default sound.
     */
    private Uri chooseNotificationType(int id) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        boolean useDefaultSound;
        switch (id) {
            case 1:
                useDefaultSound = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE", false);
                break;
            case NOTIF_CONTACTJOIN_ID:
                useDefaultSound = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE", true);
                break;
            case MISSED_CALL_ID:
                useDefaultSound = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.CALL_SOUND_TYPE", true);
                break;
            default:
                useDefaultSound = true;
        }
        // The bundled resource is also used when the system has no default notification sound,
        // that is, when getDefaultUri returned null.
        return useDefaultSound && uri != null ? uri : Uri.parse("android.resource://com.voltamovement.org.voltasecurecommunications/2131689489");
    }

    /**
     * Returns a 40dp round avatar. The source is scaled to a 40dp square, an opaque circle is
     * drawn on a transparent canvas, and the bitmap is drawn with SRC_IN so only the pixels inside
     * the circle remain. A null source gives null, so callers can pass decodeFile results straight
     * in.
     */
    private Bitmap circleBitmap(Bitmap source) {
        if (source == null) return null;
        Bitmap bm = Bitmap.createScaledBitmap(source, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
        int width = bm.getWidth(), height = bm.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        int color = 0xff424242;
        paint.setColor(color);
        canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, bm.getWidth() / 2, paint);
        // SRC_IN keeps the bitmap only where the circle was already drawn, so the circle must be
        // drawn before this mode is set.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);
        return output;
    }

    /**
     * Builds the silent-container summary for SMS_NOTIFICATION_GROUP_KEY after an offline batch.
     * GROUP_ALERT_SUMMARY makes only this summary alert, not each chat child. msgNotification only
     * chooses between the group and the message sound setting.
     */
    private Notification createAndGetOffLineNotificationsContainer(MsgNotification msgNotification, String channelId) {
        NotificationCompat.Builder groupSummary = new NotificationCompat.Builder(MainApplication.Companion.getMainContext(), channelId)
                .setContentTitle("")
                .setContentText("")
                .setColor(getMainContext().getResources().getColor(R.color.app_main_color))
                .setSmallIcon(R.drawable.join_icon_notification)
                .setGroup("SMS_NOTIFICATION_GROUP_KEY")
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        groupSummary.setDefaults(Notification.DEFAULT_VIBRATE);

        // No sound is set while a cellular or in-app call is active, so the alert does not play
        // over the call.
        if (!getZangiMediaRoutingService().isInGSMCall() && !getZangiMediaRoutingService().isInCall()) {
            groupSummary.setSound(chooseNotificationType(msgNotification));
        }

        Notification notification = groupSummary.build();
        // The built object's legacy priority field is also written as high after build.
        notification.priority = Notification.PRIORITY_HIGH;
        return notification;
    }

    /**
     * Resolves the name and icon for a MessagingStyle Person in this order: profile by E.164
     * number without plus, or by chat key when the sender has no number; then address-book contact
     * name and avatar; then initials or a letter bitmap. displayname is used only when none of
     * these give a name, and it feeds the letter bitmap.
     */
    private Person.Builder createAndGetPersonBuilder(String displayname, ZangiMessage message) {
        Bitmap contactPic = null;
        Contact dispContact = null;

        // The E.164 form without plus is the key both for profile lookup and for the avatar file
        // directory. It is null when the sender cannot be formatted as a number, which sends the
        // lookup to the chat-key branch.
        String formattedNumber = ZangiEngineUtils.getE164WithoutPlus(message.getFrom(), ZangiEngineUtils.getZipCode(), true);
        String displName = "";
        if (formattedNumber != null) {
            Profile profile = getInstance().getZangiProfileService().getUserProfile(formattedNumber);
            if (profile != null) {
                if (profile.getFirstName() != null && profile.getLastName() != null) {
                    // The names are joined without a separator: first "Ann" and last "Lee" give
                    // "AnnLee".
                    displName = profile.getFirstName() + profile.getLastName();
                } else if (profile.getFirstName() != null && profile.getLastName() == null) {
                    displName = profile.getFirstName();
                } else if (profile.getFirstName() == null && profile.getLastName() != null) {
                    displName = profile.getLastName();
                }

                // A profile image is decoded only when the profile lists a non-empty image. A file
                // that cannot be decoded gives null, and circleBitmap passes the null on.
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(formattedNumber), new BitmapFactory.Options());
                    contactPic = circleBitmap(contactPic);
                }
            }
        } else {
            // Senders without a number, such as email senders, are looked up by the message's chat
            // key instead.
            String key = message.getChat();
            if (key != null) {
                Profile profile = getInstance().getZangiProfileService().getUserProfile(key);
                if (profile != null) {
                    displName = profile.getFirstName() + profile.getLastName();
                    if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                        contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(key), new BitmapFactory.Options());
                        contactPic = circleBitmap(contactPic);
                    }
                }
            }
        }

        if (contactPic != null)
            contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true) ;

        if (mZangiContactService != null) {
            // Address-book lookup by the sender with every "+" removed, with the raw sender also
            // passed as the email argument.
            dispContact = ContactList.INSTANCE.getContactByFullNumberOrEmail(message.getFrom().replace("+", ""), message.getFrom());
        }
        // When the address book has no match, the contact cache is tried by E.164 key. When it
        // does match, its name overrides the profile name.
        if (dispContact == null) {
            String contactNumber = ZangiEngineUtils.getE164WithoutPlus(message.getFrom(), ZangiEngineUtils.getZipCode(), true);
            dispContact = ContactsManagerHelper.INSTANCE.getContactByKey(contactNumber);
        } else {
            displName = dispContact.getName();
        }

        if (dispContact != null &&
                dispContact.getDisplayNameWithoutNumber() != "") {
            displName = dispContact.getDisplayNameWithoutNumber();
        }

        // Avatar chain for a known contact with a non-empty identifier: stored avatar file, then
        // the contact's own photo through openPhoto, then a generated initials tile. Only the tile
        // needs an explicit rescale, because circleBitmap already scales the others to 40dp.
        if (contactPic == null && dispContact != null && !dispContact.getIdentifire().equals("")) {
            if (dispContact.getPpUriSuffix() != null)
                contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(dispContact.getPpUriSuffix()), new BitmapFactory.Options());

            if (contactPic == null)
                contactPic = openPhoto(dispContact.getIdentifire());

            if (contactPic != null) {
                contactPic = circleBitmap(contactPic);
            } else {
                contactPic = loadContactBitmap(dispContact.getFirstName(),dispContact.getLastName(),dispContact.getIdentifire());
                contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
            }
        }

        // A letter avatar is made only when displayname is a real name. Drawing letters from the
        // sender's raw number or email is skipped.
        if (contactPic == null && !message.getFrom().equals(displayname) && !(message.getEmail() != null && message.getEmail().equals(displayname))) {
            Bitmap bitmap = AvatarImageView.Companion.getLetterBitmap(MainApplication.Companion.getMainContext(), displayname);
            if (bitmap != null) {
                bitmap = AvatarImageView.Companion.getCroppedBitmap(bitmap);
                contactPic = bitmap;
            }
        }

        // An empty resolved name falls back to the caller's displayname, so the Person always has
        // a name.
        if (displName == null || displName.isEmpty()) displName = displayname;
        Person.Builder personBuilder = new Person.Builder().setName(displName);
        if (contactPic != null) {

            personBuilder.setIcon(IconCompat.createWithBitmap(contactPic));
        }
        return personBuilder;
    }

    /**
     * Fills the custom incoming-call layout with the caller's name and photo and wires the answer
     * and decline buttons. The heading is switched to the video text only when the current session
     * started as video. Otherwise the layout's own text stays.
     */
    private RemoteViews createAndGetRemoteViews(Context ctx, PendingIntent answerPendingIntent, PendingIntent declinePendingIntent) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.in_call);
        String callerName = getCallerName();
        Bitmap callerPhoto = getCallerPhoto(callerName);
        if (AVSession.getCurrentAvSession() != null) {
            if (AVSession.getCurrentAvSession().isCallStartFromVideo()) {
                rv.setTextViewText(R.id.app_incoming_call, ctx.getString(R.string.string_video_call_incoming));
            }
        }
        rv.setTextViewText(R.id.tv_name, callerName);
        rv.setImageViewBitmap(R.id.photo, callerPhoto);
        rv.setOnClickPendingIntent(R.id.answer_btn, answerPendingIntent);
        rv.setOnClickPendingIntent(R.id.decline_btn, declinePendingIntent);
        return rv;
    }

    /**
     * Ongoing, non-cancelable call notification whose tap opens the call screen. Category
     * "service" is set only from Lollipop on.
     */
    private NotificationCompat.Builder createInCallForGroundNotification(Context ctx, String id, PendingIntent intent, int drawableId, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, id);
        builder.setContentIntent(intent)
                .setSmallIcon(drawableId)
                .setAutoCancel(false)
                .setColor(ctx.getResources().getColor(R.color.app_main_color))
                .setContentTitle(CONTENT_TITLE)
                .setTicker(content)
                .setContentText(content)
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory("service");
        }

        return builder;
    }

    /**
     * Incoming-call notification for when the app is in the background. The full-screen intent
     * with high priority lets the system open the call screen directly, and the custom view offers
     * answer and decline buttons built by answerAndDeclinePending.
     */
    private NotificationCompat.Builder createInCallForGroundNotificationWHenAppIsBackground(Context ctx, String id, PendingIntent intent, int drawableId, String content, int requestId) {
        PendingIntent answerPendingIntent = answerAndDeclinePending(ctx, content, drawableId, "action_answer");
        PendingIntent declinePendingIntent = answerAndDeclinePending(ctx, content, drawableId, "action_decline");
        RemoteViews rv = createAndGetRemoteViews(ctx, answerPendingIntent, declinePendingIntent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, id);
        builder.setSmallIcon(drawableId)
                .setAutoCancel(false)
                .setColor(ctx.getResources().getColor(R.color.app_main_color))
                .setCategory("call")
                .setFullScreenIntent(intent, true)
                .setCustomContentView(rv)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        return builder;
    }

    /**
     * Builder for the single combined notification used below API M. It opens the home page with
     * request code 122233, the same number showNotification and showOffLineNotifications use as
     * the combined notification's id. subText is set only when it is non-empty.
     */
    private NotificationCompat.Builder createNotificationBuilderFromUnderADK_M(String channelId, NotificationCompat.MessagingStyle messageStyle, String subText) {
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), NavigationManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.ZANGI_ACTION, NavigationManagerActivity.ACTION_SHOW_HOME_PAGE);
        PendingIntent contentIntent = PendingIntent.getActivity(MainApplication.Companion.getMainContext(), 122233, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int argb = Color.argb(255, 0, 0, 255);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainApplication.Companion.getMainContext(), channelId)
                .setSmallIcon(R.drawable.message_icon_notifi)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setColor(MainApplication.Companion.getMainContext().getResources().getColor(R.color.app_main_color))
                .setContentIntent(contentIntent)
                .setLights(argb, 100, 3000)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(messageStyle);

        if (subText != null && !subText.isEmpty()) {
            builder.setSubText(subText);
        }

        return builder;
    }

    /**
     * Like addMessageToMessageStyleFromMessage but without message content: every line reads the
     * localized "sent you a message" text. When more than one message is passed, the sender name
     * gets a count suffix, for example 3 messages give "Ann (3 " + new_message text + ")". Only
     * the last seven messages are added.
     */
    private void createNotificationWhenHiddenPreview(NotificationCompat.MessagingStyle messageCompat, List<ZangiMessage> messages) {
        int iterateFrom = messages.size() > 7 ? messages.size() - 7 : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (int i = iterateFrom; i < messages.size(); i++) {
                ZangiMessage msg = messages.get(i);
                String name = getDisplayName(msg);
                if (messages.size() > 1)
                    name += " (" + messages.size() + " " + MainApplication.Companion.getMainContext().getString(R.string.new_message) + ")";
                // Unlike the preview path, any cached Person is reused here without comparing its
                // name.
                Person data = personCashe.get(msg.getFrom().hashCode());
                if (data == null) {
                    Person.Builder personBuilder = createAndGetPersonBuilder(name, msg);
                    data = personBuilder.build();
                    personCashe.put(msg.getFrom().hashCode(), data);
                }
                NotificationCompat.MessagingStyle.Message messageCompat1 = new NotificationCompat.MessagingStyle.Message(MainApplication.Companion.getMainContext().getString(R.string.send_you_message_text), msg.getTime(), data);
                messageCompat.addMessage(messageCompat1);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = iterateFrom; i < messages.size(); i++) {
                ZangiMessage msg = messages.get(i);
                String name = getDisplayName(msg);
                if (messages.size() > 1)
                    name += " (" + messages.size() + " " + MainApplication.Companion.getMainContext().getString(R.string.new_message) + ")";
                NotificationCompat.MessagingStyle.Message messageCompat1 = new NotificationCompat.MessagingStyle.Message(MainApplication.Companion.getMainContext().getString(R.string.send_you_message_text), msg.getTime(), name);
                messageCompat.addMessage(messageCompat1);
            }
        } else {
            for (int i = iterateFrom; i < messages.size(); i++) {
                ZangiMessage msg = messages.get(i);
                String name = getDisplayName(msg);
                if (messages.size() > 1)
                    name += " (" + messages.size() + " " + MainApplication.Companion.getMainContext().getString(R.string.new_message) + ")";
                NotificationCompat.MessagingStyle.Message messageCompat1 = new NotificationCompat.MessagingStyle.Message(MainApplication.Companion.getMainContext().getString(R.string.send_you_message_text), msg.getTime(), name + getGroupName(msg));
                messageCompat.addMessage(messageCompat1);
            }
        }
    }

    /**
     * Returns the persisted set of chat jids that have a live message notification, or null when
     * the set was never written. Callers treat null as "no active chats".
     */
    private Set<String> getActivNotificationsSet() {
        Context context = MainApplication.Companion.getMainContext();
        SharedPreferences preferences = context.getSharedPreferences("ACTIVE_NOTIFICATIONS", Context.MODE_PRIVATE);
        return preferences.getStringSet("ACTIVE_NOTIFICATIONS_SET", null);
    }

    /**
     * Caller name for the incoming-call layout. It tries, in order: the first contact of the
     * stored number or email, the session's contact name, the profile display name by number then
     * email, the conference group name or "GROUP", and finally the session's contact number.
     * Without a current session it returns "".
     */
    private String getCallerName() {
        String displayName = "";
        ContactNumber contactNumber = null;
        Contact contact = null;
        String displayNumber = null;
        String displayEmail = null;
        if (AVSession.getCurrentAvSession() != null) {
            displayNumber = AVSession.getCurrentAvSession().getDialNumber();
            displayEmail = AVSession.getCurrentAvSession().getContactEmail();
            contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(displayNumber, displayEmail);

            if (contactNumber != null) {
                contact = contactNumber.getFirstContact();
            }
            if (contact != null) {
                displayName = contact.getName();
            } else {
                ZangiInviteSession inviteSession = AVSession.getCurrentAvSession();
                if (inviteSession.getContactName() != null
                        && inviteSession.getContactName().length() != 0) {
                    displayName =  inviteSession.getContactName();
                } else {
                    // set the name from the profile
                    Profile profile = getInstance().getZangiProfileService().getUserProfile(displayNumber);
                    if (profile == null) {
                        profile = getInstance().getZangiProfileService().getUserProfile(displayEmail);
                    }

                    if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                        displayName = profile.getDisplayName();
                    } else {
                        if (AVSession.getCurrentAvSession().isConference()) {
                            ZangiRecent zRecent = AVSession.getCurrentAvSession().getZangiRecent();
                            if (zRecent != null && zRecent.getGroup() != null) {
                                displayName = getConferenceCallNameByGroup(zRecent.getGroup());
                            } else {
                                displayName = "GROUP";
                            }
                        } else {
                            // fall back to the phone number
                            displayName = AVSession.getCurrentAvSession().getContactNumber();
                        }
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * Caller photo for the incoming-call layout. It tries the profile avatar by number or else by
     * email, then the contact avatar chain, then a letter bitmap of displayName, then the default
     * vector avatar scaled to 40dp. It returns null when there is no session or every step fails.
     */
    private Bitmap getCallerPhoto(String displayName) {
        ZangiInviteSession currentSession = AVSession.getCurrentAvSession();
        Bitmap contactPic = null;
        Contact contact = null;
        if (currentSession != null) {
            String displayNumber = currentSession.getDialNumber();
            String displayEmail = currentSession.getContactEmail();

            Profile profile = getInstance().getZangiProfileService().getUserProfile(displayNumber);

            if (profile != null) {
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {

                    String number = displayNumber;
                    // The avatar directory is keyed by the number without "+".
                    if (displayNumber.startsWith("+")) {
                        number = displayNumber.replace("+", "");
                    }

                    contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(number), new BitmapFactory.Options());
                    contactPic = circleBitmap(contactPic);
                }
            } else {
                // The email profile is tried only when no profile exists for the dial number. A
                // number profile without an image does not fall through to the email profile.
                if (displayEmail != null && !displayEmail.isEmpty()) {

                    profile = getInstance().getZangiProfileService().getUserProfile(displayEmail);

                    if (profile != null) {
                        if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                            contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(displayEmail), new BitmapFactory.Options());
                            contactPic = circleBitmap(contactPic);
                        }
                    }
                }
            }

            if (contactPic == null) {
                ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(displayNumber, displayEmail);
                if (contactNumber != null) {
                    contact = contactNumber.getFirstContact();
                }
                if (contact != null && !contact.getIdentifire().equals("")) {
                    if (contact.getPpUriSuffix() != null)
                        contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(contact.getPpUriSuffix()), new BitmapFactory.Options());

                    if (contactPic == null)
                        contactPic = openPhoto(contact.getIdentifire());

                    if (contactPic != null) {
                        contactPic = circleBitmap(contactPic);
                    } else {
                        contactPic = loadContactBitmap(contact.getFirstName(), contact.getLastName(), contact.getIdentifire());
                        contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
                    }
                }
            }

            if (contactPic == null) {
                Bitmap bitmap = AvatarImageView.Companion.getLetterBitmap(MainApplication.Companion.getMainContext(), displayName);
                if (bitmap != null) {
                    bitmap = AvatarImageView.Companion.getCroppedBitmap(bitmap);
                    contactPic = bitmap;
                }
            }

            if (contactPic == null) {
                Bitmap bitmap = DrawableManager.INSTANCE.getBitmapFromVectorDrawable(MainApplication.Companion.getMainContext(), R.drawable.ic_default_contact_avatar);
                if (bitmap != null) {
                    contactPic = Bitmap.createScaledBitmap(bitmap, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
                }
            }
        }

        return contactPic;
    }

    /**
     * Name for a conference call: group name, then the filed name, then the conversation display
     * name, each only when non-empty, otherwise "GROUP".
     */
    private String getConferenceCallNameByGroup(ZangiGroup group) {
        String callName = "GROUP";
        if (group.getName() != null && !group.getName().isEmpty()) {
            callName = group.getName();
        } else if (group.getFiledName() != null && !group.getFiledName().isEmpty()) {
            callName = group.getFiledName();
        } else if (group.getConversation() != null && group.getConversation().getDisplayName() != null && !group.getConversation().getDisplayName().isEmpty()) {
            callName = group.getConversation().getDisplayName();
        }
        return callName;
    }

    /**
     * Sender name for one message. It tries: the message's own first and last names, joined
     * without a separator; the address book by parsed number or email; a stored contact by email;
     * then a profile-based name, by email when email display is on and an email exists, otherwise
     * by number. When these give nothing it falls back to the email or the parsed number.
     */
    private String getDisplayName(ZangiMessage msg) {
        String displayName = "";
        if (msg.getFirstName() != null && !msg.getFirstName().isEmpty()) {
            displayName = msg.getFirstName();
        }

        if (msg.getLastName() != null && !msg.getLastName().isEmpty()) {
            displayName += msg.getLastName();
        }

        if (!displayName.isEmpty()) return displayName;

        String parsedNumber;

        // Messages from the fixed sender number show CONTENT_TITLE. Messages whose info is
        // "NOTIFICATION" use the first name. All others take the number from the jid, with a plus.
        if (msg.getFrom().equalsIgnoreCase("12345678905") || msg.getFrom().equalsIgnoreCase("+12345678905")) {
            parsedNumber = CONTENT_TITLE;
        } else {
            if (msg.getMsgInfo() != null && msg.getMsgInfo().equals("NOTIFICATION")) {
                parsedNumber = msg.getFirstName();
            } else {
                parsedNumber = ZangiEngineUtils.getNumberFromJidWithPlus(msg.getFrom());
            }
        }


        Contact contact = ContactList.INSTANCE.getContactByFullNumberOrEmail(parsedNumber, msg.getEmail());

        if (contact == null) {
            ContactNumber number = ZangiEngine.getInstance().getStorageService().getContactNumber(null, msg.getEmail());
            if (number != null) {
                contact = number.getFirstContact();
            }
        }

        if (contact != null && !TextUtils.isEmpty(contact.getDisplayNameWithoutNumber())) {
            return contact.getDisplayNameWithoutNumber();
        }

        // With email display on and an email present, the profile name comes from the
        // conversation's contact number, or failing that from a stored number found by email. The
        // email itself is the last resort.
        if ((!TextUtils.isEmpty(msg.getEmail()) && Constants.IS_DISPLAY_EMAIL_TURN_ON)) {
            ContactNumber contactNumber = msg.getConversation() != null ? msg.getConversation().getContactNumber() : null;
            if (contactNumber == null) {
                contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(null, msg.getEmail());
            }
            String numberDisplayName = getDisplayNameByContactNumber(contactNumber);
            if (numberDisplayName != null && !numberDisplayName.isEmpty()) {
                return numberDisplayName;
            }
            return msg.getEmail();
        } else {
            // Otherwise the profile name is looked up by the parsed number, and the parsed number
            // itself is the last resort.
            ContactNumber contactNumber = msg.getConversation() != null ? msg.getConversation().getContactNumber() : null;
            if (contactNumber == null) {
                contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(parsedNumber, null);
            }
            String numberDisplayName = getDisplayNameByContactNumber(contactNumber);
            if (numberDisplayName == null || numberDisplayName.isEmpty()) {
                return parsedNumber;
            }
            return numberDisplayName;
        }
    }

    /**
     * Profile name of a stored contact number as "First Last" with a space, or the one part that
     * is set. It returns "" for a null number, a missing profile or two null names.
     */
    private String getDisplayNameByContactNumber(ContactNumber contactNumber) {
        if (contactNumber == null) return "";
        String name = "";

        Profile profile = contactNumber.getProfile();

        if (profile != null) {
            if (profile.getFirstName() != null && profile.getLastName() != null) {
                name = profile.getFirstName() + " " + profile.getLastName();
            } else if (profile.getFirstName() != null && profile.getLastName() == null) {
                name = profile.getFirstName();
            } else if (profile.getFirstName() == null && profile.getLastName() != null) {
                name = profile.getLastName();
            }
        }

        return name;
    }

    /**
     * Suffix such as " @ Team" that tells chats apart inside the pre-M combined notification. It
     * is empty for one-to-one messages and whenever the offline map is empty. It falls back to the
     * stored conversation's group name, then to " @ Group".
     */
    private String getGroupName(ZangiMessage msg) {
        String groupName = "";
        if (!msg.isGroup()) return groupName;
        if (offlineMsgNotificationsMapForUnderSDK_M.size() == 0) return groupName;

        ZangiGroup zGroup = msg.getZGroup();
        if (zGroup != null) {
            groupName = " @ " + zGroup.getName();
        } else {
            Conversation conversation = getStorageService().getConversationItemByChat(msg.getChat());
            if (conversation != null) {
                groupName = " @ " + conversation.getConversationGroupName();
            } else {
                groupName = " @ Group";
            }
        }
        return groupName;
    }

    /**
     * Lazy singleton. The first call takes the instance from InstanceHolder and also registers it
     * with the base class, so the base getInstance returns this same object. The holder's class
     * initialisation guarantees that only one Engine is ever constructed.
     */
    public static Engine getInstance() {
        if (sInstance == null) {
            sInstance = InstanceHolder.instance;
            ZangiEngine.setsInstance(sInstance);
        }
        return (Engine) sInstance;
    }

    /**
     * Builds a MsgNotification snapshot from a message: timestamp, real message, group flag, jid,
     * names, and text or a media label. Group chats take the name, jid and number from the stored
     * conversation, or empty strings when none is stored. One-to-one chats use the sender as the
     * jid.
     */
    private MsgNotification getMessageNotification(ZangiMessage msg) {

        MsgNotification msgNotification;

        String parsedNumber;

        if (msg.getFrom().equalsIgnoreCase("12345678905") || msg.getFrom().equalsIgnoreCase("+12345678905")) {
            parsedNumber = CONTENT_TITLE;
        } else {
            if (msg.getMsgInfo() != null && msg.getMsgInfo().equals("NOTIFICATION")) {
                parsedNumber = msg.getFirstName();
            } else {
                parsedNumber = ZangiEngineUtils.getNumberFromJidWithPlus(msg.getFrom());
            }
        }

        msgNotification = new MsgNotification();

        msgNotification.setTimesTamp(msg.getTime());

        msgNotification.setRealMessage(msg);

        // A message counts as group when either its conversation type or its own group flag says
        // so.
        if (msg.getConversationType() == MessageConversationType.GROUP_CHAT || msg.isGroup()) {
            Conversation conversation = getStorageService().getConversationItemByChat(msg.getChat());

            msgNotification.setGroup(true);
            if (conversation != null) {
                msgNotification.setDisplayName(conversation.getName());
                msgNotification.setJid(conversation.getConversationJid());
                msgNotification.setDisplayNumber(conversation.getDisplayNumber());
            } else {
                msgNotification.setDisplayName("");
                msgNotification.setJid("");
                msgNotification.setDisplayNumber("");
            }
        } else {
            msgNotification.setGroup(false);
            msgNotification.setJid(msg.getFrom());
            // When parsedNumber does not parse as a number (the -1 default comes back), as with
            // CONTENT_TITLE or a first name, it is shown as-is. Otherwise the full display-name
            // lookup runs.
            if (ZangiStringUtils.parseLong(parsedNumber, -1L) == -1L) {
                msgNotification.setDisplayName(parsedNumber);
            } else {
                msgNotification.setDisplayName(getDisplayName(msg));
                msgNotification.setDisplayEmail(msg.getEmail());
            }
            msgNotification.setDisplayNumber(parsedNumber);
        }

        // These run after both branches, so the email and number always end up as the message's
        // email and parsedNumber, replacing the group branch's conversation number.
        msgNotification.setDisplayEmail(msg.getEmail());

        msgNotification.setDisplayNumber(parsedNumber);

        msgNotification.setMessage(msg.getMsg());

        // Media types replace the raw body with a localized label. Text and any other type keep
        // msg.getMsg().
        switch (msg.getMessageType()) {
            case contact:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.contact_message));
                break;
            case file:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_file_message));
                break;
            case image:
            case thumb_image:
                if (msg.isGif()) {
                    msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_gif_message));
                } else {
                    msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_image_message));
                }
                break;
            case location:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_location_message));
                break;
            case sticker:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_sticker));
                break;
            case video:
            case thumb_video:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_video_message));
                break;
            case voice:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_audio_message));
                break;
            default:
                break;
        }
        return msgNotification;
    }

    /**
     * Builds, but does not post, the notification for one kind of event, selected by id. Channel
     * ids come from the "NOTIFICATION" preferences, and a null value becomes "". Returns null for
     * a call before Q with no stored channel, and for contact join when join pushes are off. The
     * message branch also has side effects: it registers the active jid, updates the group maps
     * and posts the summary 111111.
     */
    private Notification getNotification(int id, int drawableId, String tickerText, Object object, String msgNotiTicket) {
        PendingIntent contentIntent;
        // Placeholder object. Each handled branch replaces it with a built notification. It is
        // returned unchanged for unknown ids and for a missed call with no payload.
        Notification notification = new Notification(drawableId, "", System.currentTimeMillis());

        Context mainContext = MainApplication.Companion.getMainContext();
        Intent notificationIntent = new Intent(mainContext, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SharedPreferences prf = mainContext.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        String SMS_NOTIFICATION_CHANEL_ID = prf.getString("SMS_NOTIFICATION_CHANEL_ID", "");
        String GROUP_NOTIFICATION_CHANEL_ID = prf.getString("GROUP_NOTIFICATION_CHANEL_ID", "");
        prf.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "");
        String IN_CALL_NOTIFICATION_FOR_GROUND = prf.getString("IN_CALL_NOTIFICATION_FOR_GROUND", "");
        String IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND = prf.getString("IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", "");
        String MISSED_CALL_CHANNEL_ID = prf.getString("MISSED_CALL_CHANEL_ID", "");

        String smsChannelId = SMS_NOTIFICATION_CHANEL_ID == null ? "" : SMS_NOTIFICATION_CHANEL_ID;
        String inCallChannelForGround = IN_CALL_NOTIFICATION_FOR_GROUND == null ? "" : IN_CALL_NOTIFICATION_FOR_GROUND;
        String inCallChannelForGroundWhenAppIsBackground = IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND == null ? "" : IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND;
        String groupChannelId = GROUP_NOTIFICATION_CHANEL_ID == null ? "" : GROUP_NOTIFICATION_CHANEL_ID;
        String missedCallChannelId = MISSED_CALL_CHANNEL_ID == null ? "" : MISSED_CALL_CHANNEL_ID;
        switch (id) {
            // Plain alert built from the ticker text, used by getNetworkKickAlarm. It has no
            // content intent and no auto-cancel, and its sound is skipped during calls.
            case 1: {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext, smsChannelId)
                        .setTicker(tickerText)
                        .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                        .setAutoCancel(false)
                        .setSmallIcon(drawableId)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentText(tickerText)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setLights(Color.argb(255, 0, 0, 255), 100, 3000);

                if (!getZangiMediaRoutingService().isInGSMCall() && !getZangiMediaRoutingService().isInCall()) {
                    builder.setSound(chooseNotificationType(1));
                }
                notification = builder.build();
                break;
            }
            // Call branch. The tap opens CallingFragmentActivity on the AV screen. The same intent
            // is also stored in the static CallingFragmentActivity.intent field. Using id as the
            // request code keeps the incoming and ongoing PendingIntents apart.
            case NOTIF_AVCALL_ID:
            case NOTIF_IN_CALL: {
                Context context = getMainContext();
                String notTicker = String.format("%s ", tickerText);

                Intent contentIntent2 = new Intent(context, CallingFragmentActivity.class);

                contentIntent2.putExtra("action", ActivityAction.ACTION_SHOW_AVSCREEN.ordinal());
                contentIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CallingFragmentActivity.intent = contentIntent2;

                PendingIntent intent = PendingIntent.getActivity(context, id, contentIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

                // Below O there are no channels, so the builders get the fixed
                // IN_CALL_NOTIFICATION id instead of the stored channel ids.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    inCallChannelForGround = IN_CALL_NOTIFICATION;
                    inCallChannelForGroundWhenAppIsBackground = IN_CALL_NOTIFICATION;
                }
                NotificationCompat.Builder builder = null;
                // From Q on, an incoming call while RegistrationService reports the app in the
                // background gets the full-screen layout, and anything else gets the ongoing
                // notification. Before Q, an empty channel id gives null, and showNotification
                // then posts nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (RegistrationService.INSTANCE.getOnBackground() && NOTIF_AVCALL_ID == id)
                        builder = createInCallForGroundNotificationWHenAppIsBackground(context, inCallChannelForGroundWhenAppIsBackground, intent, drawableId, notTicker, id);
                    else
                        builder = createInCallForGroundNotification(context, inCallChannelForGround, intent, drawableId, notTicker);
                    notification = builder.build();
                } else {
                    if (!TextUtils.isEmpty(inCallChannelForGround)) {
                        builder = createInCallForGroundNotification(context, inCallChannelForGround, intent, drawableId, notTicker);
                        notification = builder.build();
                    } else {
                        notification = null;
                    }
                }
                break;
            }
            // Contact-share notification: the tap opens the contact-share screen, with request
            // code id and the sms channel.
            case NOTIF_CONTSHARE_ID: {
                notificationIntent.putExtra("action", ActivityAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal());
                notification.defaults |= Notification.DEFAULT_SOUND;
                contentIntent = PendingIntent.getActivity(mainContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new NotificationCompat.Builder(mainContext, smsChannelId)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(drawableId)
                        .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                        .setAutoCancel(true)
                        .setContentTitle(CONTENT_TITLE)
                        .setTicker(tickerText).build();
                break;
            }
            // Live message branch. In order it: stores the MsgNotification in SystemServiceManager
            // and marks the jid active; chooses preview text; reads unread data; resolves name and
            // avatar; builds a style for the fixed sender, a group or a one-to-one chat; applies
            // sound, vibration and priority settings; and on N and later posts the group summary.
            case NOTIF_SMS_ID: {
                MsgNotification msgNotification = (MsgNotification) object;
                SystemServiceManager.INSTANCE.setSMsgNotification(msgNotification);
                addMsgNotificationJidToSet(msgNotification.getJid());
                Intent notificationIntent1 = new Intent(mainContext, NavigationManagerActivity.class);
                Intent callIntent = new Intent(mainContext, CallActivity.class);
                Intent replyMessageBroadcast = new Intent(mainContext, ReplyMessageBroadcastReceiver.class);
                Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + mainContext);
                // The jid hash is the request code for the content and reply PendingIntents, and
                // showNotification posts under the same hash, so each chat has its own
                // notification and intents.
                int requestID = msgNotification.getJid().hashCode();

                notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra(Constants.CALLING_ACTION, msgNotification.getDisplayNumber());
                callIntent.putExtra(Constants.CALLING_ACTION_DISPLAY_NAME, msgNotification.getDisplayName());
                callIntent.putExtra(Constants.CALLING_ACTION_DISPLAY_EMAIL, msgNotification.getDisplayEmail());
                callIntent.putExtra(Constants.HIDE_MSG_NOTIFICATION, true);
                notificationIntent1.putExtra(Constants.ZANGI_ACTION, NavigationManagerActivity.ACTION_SHOW_SMS);
                notificationIntent1.putExtra(Constants.NOTIFY_UNREAD_MSG, msgNotification);
                replyMessageBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                replyMessageBroadcast.putExtra(Constants.HIDE_MSG_NOTIFICATION, true);
                replyMessageBroadcast.putExtra(Constants.ZANGI_ACTION, ReplyMessageBroadcastReceiver.ACTION_SHOW_SMS);
                replyMessageBroadcast.putExtra(Constants.NOTIFY_UNREAD_MSG, msgNotification);
                NotificationManager notificationManager = new NotificationManager();
                String displayMsg;

                // A per-chat preview setting, key "NOTIFICATION" + jid, wins over the global one.
                // Null means the chat has no own setting. Per-chat false, or global preview off,
                // shows the generic "sent you a message" text and clears isPreviewShow.
                Boolean status = notificationManager.getNotificationStatus("NOTIFICATION" + msgNotification.getJid());
                Log.i(TAG, "NT -> start display");
                isPreviewShow = true;
                if (status != null) {
                    Log.i(TAG, "NT -> display 1");
                    if (!status.booleanValue()) {
                        Log.i(TAG, "NT -> display 2");
                        displayMsg = mainContext.getString(R.string.send_you_message_text);
                        isPreviewShow = false;
                    } else {
                        Log.i(TAG, "NT -> display 3");
                        // The pattern matches the literal text "#[freeminutes]*", which is
                        // replaced by "get free minutes".
                        displayMsg = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                    }
                } else if (!notificationManager.getDefaultNotificationStatus("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW")) {
                    Log.i(TAG, "NT -> display 4");
                    displayMsg = mainContext.getString(R.string.send_you_message_text);
                    isPreviewShow = false;
                } else {
                    Log.i(TAG, "NT -> display 5");
                    displayMsg = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                }
                if (displayMsg != null)
                    Log.i(TAG, "NT -> display = " + displayMsg);
                else
                    Log.i(TAG, "NT -> display = null");

                List<ZangiMessage> unreadMessagesList = null;
                List<String> unreadMessageStr = null;
                int unreadMessageCount = 0;
                // Unread count, texts and messages are read only when the storage service exists.
                // Otherwise the count stays 0 and both lists stay null, and later steps check for
                // null. The message list is reversed, so the styles get it in the opposite order
                // to the storage query.
                if (getStorageService() != null) {
                    unreadMessageCount = getStorageService().getUnreadMessagesCount(msgNotification.getJid());
                    unreadMessageStr = getStorageService().getUnreadMessagesText(msgNotification.getJid());
                    unreadMessagesList = getStorageService().getUnreadMessages(msgNotification.getJid());
                    Collections.reverse(unreadMessagesList);
                }
                // From M on the content intent is immutable. Earlier versions update any existing
                // PendingIntent with the same request code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    contentIntent = PendingIntent.getActivity(mainContext, requestID, notificationIntent1, PendingIntent.FLAG_IMMUTABLE);
                else
                    contentIntent = PendingIntent.getActivity(mainContext, requestID, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent.getActivity(mainContext, requestID, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The RemoteInput key is the one the reply receiver reads the typed text from.
                String replyLabel = mainContext.getString(R.string.reply);
                RemoteInput remoteInput = new RemoteInput.Builder("com.voltamovement.org.voltasecurecommunications.REPLY_MESSAGE_TEXT")
                        .setLabel(replyLabel)
                        .build();

                PendingIntent replyPendingIntent;
                // Above M the reply button sends a broadcast to ReplyMessageBroadcastReceiver
                // carrying the inline text. On M and earlier it opens the chat screen instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    replyPendingIntent = PendingIntent.getBroadcast(mainContext, requestID, replyMessageBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    replyPendingIntent = PendingIntent.getActivity(mainContext, requestID, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);

                // Title order: display name, then email when email display is on, then number.
                String notDisplayName;
                if (!ZangiStringUtils.isNullOrEmpty(msgNotification.getDisplayName())) {
                    notDisplayName = msgNotification.getDisplayName();
                } else if (!ZangiStringUtils.isNullOrEmpty(msgNotification.getDisplayEmail())
                        && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    notDisplayName = msgNotification.getDisplayEmail();
                } else {
                    notDisplayName = msgNotification.getDisplayNumber();
                }

                Bitmap contactPic = null;
                // The fixed sender number always gets the app icon as its large icon, and the
                // profile lookups below are skipped.
                if (msgNotification.getDisplayNumber().equalsIgnoreCase("12345678905") || msgNotification.getDisplayNumber().equalsIgnoreCase("+12345678905")) {
                    Bitmap tmpBit = BitmapFactory.decodeResource(mainContext.getResources(), R.drawable.zangi_icon);
                    contactPic = Bitmap.createScaledBitmap(tmpBit, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
                }
                if (contactPic == null) {
                    String formattedNumber = ZangiEngineUtils.getE164WithoutPlus(msgNotification.getDisplayNumber(), ZangiEngineUtils.getZipCode(), true);
                    if (formattedNumber != null) {
                        Profile profile = getInstance().getZangiProfileService().getUserProfile(formattedNumber);
                        if (profile != null) {
                            // A profile name fills an empty title. For one-to-one chats it also
                            // replaces a title that is just the number or email. For example, a
                            // display name "+15551234" equal to the display number becomes the
                            // profile's name.
                            if (notDisplayName == null || notDisplayName.isEmpty()) {
                                notDisplayName = ZangiProfileServiceImpl.setNameByProfile(profile, notDisplayName);
                            } else if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                                if (!notDisplayName.equals(profile.getDisplayName())
                                        && !msgNotification.isGroup()) {
                                    if ((msgNotification.getDisplayNumber() != null && msgNotification.getDisplayNumber().equals(msgNotification.getDisplayName()))
                                            || (msgNotification.getDisplayEmail() != null && msgNotification.getDisplayEmail().equals(msgNotification.getDisplayName()))) {
                                        notDisplayName = ZangiProfileServiceImpl.setNameByProfile(profile, notDisplayName);
                                    }
                                }
                            }

                            if (profile.getImg() != null && !profile.getImg().isEmpty()) {

                                contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(formattedNumber), new BitmapFactory.Options());
                                contactPic = circleBitmap(contactPic);
                            }
                        }
                    } else {
                        String key = msgNotification.getJid();
                        if (key != null) {
                            Profile profile = getInstance().getZangiProfileService().getUserProfile(key);
                            if (profile != null) {
                                if (notDisplayName == null || notDisplayName.isEmpty())
                                    notDisplayName = ZangiProfileServiceImpl.setNameByProfile(profile, notDisplayName);
                                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                                    contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(key), new BitmapFactory.Options());
                                    contactPic = circleBitmap(contactPic);
                                }
                            }
                        }
                    }

                    if (contactPic != null)
                        contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
                }

                // Address-book lookup by number without "+" and email, then the contact cache by
                // E.164 key. The contact found here supplies the avatar fallback and, below, the
                // final title.
                Contact dispContact = null;
                if (mZangiContactService != null) {
                    dispContact = ContactList.INSTANCE.getContactByFullNumberOrEmail(msgNotification.getDisplayNumber().replace("+", ""), msgNotification.getDisplayEmail());
                }
                if (dispContact == null) {
                    dispContact = ContactsManagerHelper.INSTANCE.getContactByKey(ZangiEngineUtils.getE164WithoutPlus(msgNotification.getDisplayNumber(), ZangiEngineUtils.getZipCode(), true));
                }

                if (contactPic == null && dispContact != null && !dispContact.getIdentifire().equals("")) {
                    if (dispContact.getPpUriSuffix() != null)
                        contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(dispContact.getPpUriSuffix()), new BitmapFactory.Options());

                    if (contactPic == null)
                        contactPic = openPhoto(dispContact.getIdentifire());

                    if (contactPic != null) {
                        contactPic = circleBitmap(contactPic);
                    } else {
                        contactPic = loadContactBitmap(dispContact.getFirstName(),dispContact.getLastName(),dispContact.getIdentifire());
                        contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
                    }
                }

                // The email is normalised to "" so the equals call on the next check cannot hit
                // null.
                if (msgNotification.getDisplayEmail() == null) {
                    msgNotification.setDisplayEmail("");
                }

                // A letter avatar is made only when the title is a real name rather than the raw
                // number or email.
                if (contactPic == null && !msgNotification.getDisplayNumber().equals(notDisplayName) && !msgNotification.getDisplayEmail().equals(notDisplayName)) {
                    Bitmap bitmap = AvatarImageView.Companion.getLetterBitmap(MainApplication.Companion.getMainContext(), notDisplayName);
                    if (bitmap != null) {
                        bitmap = AvatarImageView.Companion.getCroppedBitmap(bitmap);
                        contactPic = bitmap;
                    }
                }

                if (contactPic == null) {
                    Bitmap bitmap = DrawableManager.INSTANCE.getBitmapFromVectorDrawable(mainContext, R.drawable.ic_default_contact_avatar);
                    contactPic = bitmap;
                    if (contactPic != null) {
                        contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
                    }

                }

                // A non-empty address-book name overrides every earlier choice for the title.
                if (dispContact != null &&
                        !TextUtils.isEmpty(dispContact.getDisplayNameWithoutNumber())) {
                    notDisplayName = dispContact.getDisplayNameWithoutNumber();
                }

                // For groups, SearchUtils' short form replaces the preview text, and showFullMsg =
                // false tells the group path to strip the sender name from it.
                boolean showFullMsg = true;
                if (msgNotification.isGroup()) {
                    String shortMessage = SearchUtils.getDisplayMessage(mainContext, msgNotification.getRealMessage());
                    if (shortMessage != null) {
                        Log.i(TAG, "NT -> display second 1");
                        displayMsg = shortMessage;
                        showFullMsg = false;
                    }
                }

                if (displayMsg != null)
                    Log.i(TAG, "NT -> display second = " + displayMsg);
                else
                    Log.i(TAG, "NT -> display second = null");

                // Inline reply action: it carries the RemoteInput, is marked as a reply, opens no
                // UI, and lets the system suggest replies.
                NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, replyLabel, replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                        .setShowsUserInterface(false)
                        .setAllowGeneratedReplies(true)
                        .build();

                NotificationCompat.Builder builder;
                // Fixed sender: a plain notification with no reply action. It shows every unread
                // text as an inbox line when the texts were loaded.
                if (msgNotification.getDisplayNumber().equalsIgnoreCase("12345678905") || msgNotification.getDisplayNumber().equalsIgnoreCase("+12345678905")) {
                    builder = new NotificationCompat.Builder(mainContext, smsChannelId)
                            .setSmallIcon(drawableId)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setTicker(CONTENT_TITLE + ": " + displayMsg)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setContentTitle(CONTENT_TITLE)
                            .setContentText(displayMsg)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setLights(Color.argb(255, 0, 0, 255), 100, 3000)
                            .setNumber(unreadMessageCount)
                            .setLargeIcon(contactPic);

                    if (unreadMessageStr != null) {
                        setInboxStyle(unreadMessageStr, builder);
                    }

                } else {
                    // Group chat: the title falls back to the stored conversation name. This
                    // notification is appended to the jid's list in groupMsgNotificationsMap,
                    // creating the list on the first message.
                    if (msgNotification.isGroup()) {
                        String displayName = msgNotification.getDisplayName();
                        Conversation conversation = getStorageService().getConversationItemByChat(msgNotification.getJid());

                        if ((displayName == null || displayName.isEmpty()) && conversation != null)
                            displayName = conversation.getName();

                        List<MsgNotification> msgNotificationList = groupMsgNotificationsMap.get(msgNotification.getJid());

                        if (msgNotificationList != null) {
                            msgNotificationList.add(msgNotification);
                        } else {
                            msgNotificationList = new ArrayList<>();
                            msgNotificationList.add(msgNotification);
                            groupMsgNotificationsMap.put(msgNotification.getJid(), msgNotificationList);
                        }

                        // Below M, the chat's pre-M offline entries are appended to the same list,
                        // which is the one stored in the map, so they become part of the group's
                        // history.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            List<MsgNotification> offlineNotifications = offlineMsgNotificationsMapForUnderSDK_M.get(msgNotification.getJid());
                            if (offlineNotifications != null) {
                                msgNotificationList.addAll(offlineNotifications);
                            }
                        }

                        // The stored conversation's message is preferred over the incoming one as
                        // the source for the sender lookup. Either way it must be non-null here.
                        ZangiMessage message = null;

                        if (conversation != null)
                            message = conversation.getZangiMessages();
                        else
                            message = msgNotification.getRealMessage();

                        // The sender key is "+" + sender when the message has no email, otherwise
                        // the email. userName becomes the contact name, else the profile's first
                        // and last names, else this key.
                        String personKey = null;
                        if (TextUtils.isEmpty(message.getEmail()))
                            personKey = "+" + message.getFrom();
                        else
                            personKey = message.getEmail();
                        Contact contact = null;
                        ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(message.getFrom(), message.getEmail());
                        if (contactNumber != null) {
                            contact = contactNumber.getFirstContact();
                        }
                        if (contact == null) {
                            Profile profile = getZangiProfileService().getUserProfile(message.getFrom());
                            if (profile == null) {
                                userName = personKey;
                            } else {
                                String firstName = profile.getFirstName() == null ? "" : profile.getFirstName();
                                String lastName = profile.getLastName() == null ? "" : " " + profile.getLastName();
                                if (!TextUtils.isEmpty(firstName.trim())) {
                                    userName = firstName + " " + lastName;
                                } else {
                                    userName = lastName;
                                }
                                if (TextUtils.isEmpty(userName.trim())) {
                                    userName = personKey;
                                }
                            }
                        } else {
                            userName = contact.getName();
                        }

                        // The sender name is cut from the short form and written back into the
                        // real message, so MessagingStyle lines, which already show the sender, do
                        // not repeat it. The real message object is changed in place.
                        if (!showFullMsg) {
                            if (displayMsg != null && !displayMsg.isEmpty() && msgNotification.getRealMessage() != null) {
                                displayMsg = displayMsg.replace(getDisplayName(msgNotification.getRealMessage()), "");
                                msgNotification.getRealMessage().setMsg(displayMsg);
                            }
                        }

                        // With no pre-M offline entries, each group gets its own MessagingStyle
                        // notification titled "name (count)" when more than one is unread. The
                        // group-conversation flag is set only below P. setOnlyAlertOnce keeps
                        // updates to an existing notification from alerting again.
                        if (offlineMsgNotificationsMapForUnderSDK_M.size() == 0) {

                            if (displayName == null || displayName.isEmpty()) {
                                displayName = notDisplayName;
                            }

                            NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle("Me");

                            if (unreadMessageCount > 1) {
                                messageStyle.setConversationTitle(displayName + " (" + unreadMessageCount + ")");
                            } else {
                                messageStyle.setConversationTitle(displayName);
                            }

                            messageStyle.setGroupConversation(Build.VERSION.SDK_INT < Build.VERSION_CODES.P);

                            addMessageToMessageStyleFromMsgNotification(messageStyle, msgNotificationList);

                            builder = new NotificationCompat.Builder(mainContext, groupChannelId)
                                    .setSmallIcon(drawableId)
                                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setTicker(notDisplayName + ": " + displayMsg)
                                    .setAutoCancel(true)
                                    .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                                    .setContentIntent(contentIntent)
                                    .setContentTitle(notDisplayName)
                                    .setLights(Color.argb(255, 0, 0, 255), 100, 3000)
                                    .addAction(action)
                                    .setNumber(unreadMessageCount)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setGroup("SMS_NOTIFICATION_GROUP_KEY")
                                    .setStyle(messageStyle)
                                    .setOnlyAlertOnce(true);
                        } else {
                            // Otherwise every pre-M offline entry plus this message goes into one
                            // combined notification titled with the app name. The list is copied
                            // before this message is added to the map, and this message is then
                            // appended once, so it appears only once.
                            List<MsgNotification> tmpOfflineList = new ArrayList<>();
                            for (Map.Entry<String, List<MsgNotification>> entry : offlineMsgNotificationsMapForUnderSDK_M.entrySet()) {
                                List<MsgNotification> tmpList = entry.getValue();
                                if (tmpList != null) {
                                    tmpOfflineList.addAll(tmpList);
                                }
                            }

                            if (offlineMsgNotificationsMapForUnderSDK_M.get(msgNotification.getJid()) != null) {
                                List<MsgNotification> tmpList = offlineMsgNotificationsMapForUnderSDK_M.get(msgNotification.getJid());
                                tmpList.add(msgNotification);
                            } else {
                                List<MsgNotification> tmpList = new ArrayList<>();
                                tmpList.add(msgNotification);
                                offlineMsgNotificationsMapForUnderSDK_M.put(msgNotification.getJid(), tmpList);
                            }

                            tmpOfflineList.add(msgNotification);

                            NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle("Me");

                            messageStyle.setConversationTitle(MainApplication.Companion.getMainContext().getString(R.string.app_name));

                            messageStyle.setGroupConversation(true);

                            addMessageToMessageStyleFromMsgNotification(messageStyle, tmpOfflineList);

                            builder = createNotificationBuilderFromUnderADK_M(smsChannelId, messageStyle, null);
                        }

                        // Chats with the fixed sender number lose all actions, including reply.
                        if (msgNotification.getJid().contains("12345678905") || msgNotification.getJid().contains("+12345678905")) {
                            builder.mActions.clear();
                        }
                    } else {
                        // Title with a count, for example 3 unread give "Ann (3 " + new_message
                        // text + ")". Only the M-and-later path and the pre-M empty-map case's
                        // ticker use the plain name.
                        String notDisplayName1 = null;
                        if (unreadMessageCount > 1) {
                            notDisplayName1 = notDisplayName + " (" + unreadMessageCount + " " + mainContext.getString(R.string.new_message) + ")";
                        } else {
                            notDisplayName1 = notDisplayName;
                        }

                        // Below M with no combined notification, the chat gets its own
                        // notification, flagged as group summary. It shows an inbox of unread
                        // texts when there are several, or big text otherwise, and only when
                        // previews are on. With offline entries it joins the combined notification
                        // as in the group path.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (offlineMsgNotificationsMapForUnderSDK_M.size() == 0) {
                                builder = new NotificationCompat.Builder(mainContext, smsChannelId)
                                        .setSmallIcon(drawableId)
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setTicker(notDisplayName + ": " + displayMsg)
                                        .setAutoCancel(true)
                                        .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                                        .setContentIntent(contentIntent)
                                        .setContentTitle(notDisplayName)
                                        .setContentText(displayMsg)
                                        .setLights(Color.argb(255, 0, 0, 255), 100, 3000)
                                        .setNumber(unreadMessageCount)
                                        .addAction(action)
                                        .setGroupSummary(true)
                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                        .setLargeIcon(contactPic);

                                if (isPreviewShow) {
                                    if (unreadMessageStr != null && unreadMessageStr.size() > 1) {
                                        setInboxStyle(unreadMessageStr, builder);
                                    } else {
                                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(displayMsg);
                                        builder.setStyle(bigTextStyle);
                                    }
                                }
                            } else {
                                NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle("Me");
                                messageStyle.setConversationTitle(mainContext.getString(R.string.app_name));
                                messageStyle.setGroupConversation(true);

                                List<MsgNotification> tmpOfflineList = new ArrayList<>();
                                for (Map.Entry<String, List<MsgNotification>> entry : offlineMsgNotificationsMapForUnderSDK_M.entrySet()) {
                                    List<MsgNotification> tmpList = entry.getValue();
                                    if (tmpList != null) {
                                        tmpOfflineList.addAll(tmpList);
                                    }
                                }

                                if (offlineMsgNotificationsMapForUnderSDK_M.get(msgNotification.getJid()) != null) {
                                    List<MsgNotification> tmpList = offlineMsgNotificationsMapForUnderSDK_M.get(msgNotification.getJid());
                                    tmpList.add(msgNotification);
                                } else {
                                    List<MsgNotification> tmpList = new ArrayList<>();
                                    tmpList.add(msgNotification);
                                    offlineMsgNotificationsMapForUnderSDK_M.put(msgNotification.getJid(), tmpList);
                                }

                                tmpOfflineList.add(msgNotification);

                                addMessageToMessageStyleFromMsgNotification(messageStyle, tmpOfflineList);
                                builder = createNotificationBuilderFromUnderADK_M(smsChannelId, messageStyle, null);
                            }
                        } else {
                            // From M on, the chat notification is grouped under
                            // SMS_NOTIFICATION_GROUP_KEY with the count title. The summary posted
                            // below heads the group.
                            builder = new NotificationCompat.Builder(mainContext, smsChannelId)
                                    .setSmallIcon(drawableId)
                                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setTicker(notDisplayName + ": " + displayMsg)
                                    .setAutoCancel(true)
                                    .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                                    .setContentIntent(contentIntent)
                                    .setContentTitle(notDisplayName1)
                                    .setContentText(displayMsg)
                                    .setLights(Color.argb(255, 0, 0, 255), 100, 3000)
                                    .setNumber(unreadMessageCount)
                                    .addAction(action)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setGroup("SMS_NOTIFICATION_GROUP_KEY")
                                    .setLargeIcon(contactPic);
                        }

                        // Above M: from P on previews use MessagingStyle with the last seven
                        // unread messages. Before P they use an inbox of unread texts when there
                        // are several, or big text of the single preview.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            if (msgNotification.getJid().contains("12345678905")) {
                                builder.mActions.clear();
                            }

                            if (isPreviewShow) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle("Me");
                                    if (unreadMessagesList != null)
                                        addMessageToMessageStyleFromMessage(messageStyle, unreadMessagesList);
                                    builder.setStyle(messageStyle);
                                } else {
                                    if (unreadMessageStr != null && unreadMessageStr.size() > 1) {
                                        setInboxStyle(unreadMessageStr, builder);
                                    } else {
                                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(displayMsg);
                                        builder.setStyle(bigTextStyle);
                                    }
                                }
                            }
                        }
                    }
                }

                // Sound is set only while no cellular or in-app call is active.
                if (getZangiMediaRoutingService().isInGSMCall() || getZangiMediaRoutingService().isInCall()) {
                } else {
                    builder.setSound(chooseNotificationType(msgNotification));
                }

                // Turning vibration off for groups or one-to-one chats replaces the defaults with
                // lights only, which drops DEFAULT_VIBRATE.
                if (msgNotification.isGroup()) {
                    if (!SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.GROUP_VIBRATE", true)) {
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    if (!SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_VIBRATE", true)) {
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                }

                notification = builder.build();

                // Turning sound off replaces the built notification's sound with an empty Uri.
                // This runs after build because it changes the built object.
                if (msgNotification.isGroup()) {
                    if (!SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND", true)) {
                        notification.sound = Uri.parse("");
                    }
                } else {
                    if (!SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND", true)) {
                        notification.sound = Uri.parse("");
                    }
                }

                // Quick chat lowers the legacy priority field to default. Any exception reading
                // the setting is logged and the notification keeps the priority it was built with.
                try {
                    if (SoundVibrateHelperUtils.getSettings(Constants.QUICK_CHAT_ENABLE, false)) {
                        notification.priority = Notification.PRIORITY_DEFAULT;
                    } else {
                        notification.priority = Notification.PRIORITY_HIGH;
                    }
                } catch (Exception e) {
                    android.util.Log.d("ENGINE", "error message = " + e.getMessage());
                }

                // Above M a silent group summary with id 111111 is posted here, before the caller
                // posts the chat notification. GROUP_ALERT_CHILDREN leaves the alerting to the
                // child. Tapping the summary opens HomeActivity on tab 0 when the main activity
                // exists, otherwise MainActivity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                    Intent fbIntent;
                    if (mMainActivity != null) {
                        fbIntent = new Intent(mainContext, HomeActivity.class);
                        fbIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        fbIntent.putExtra("com.voltamovement.org.voltasecurecommunications.TAB_POSITION_WITH_NOTIFICATION", 0);
                    } else {
                        fbIntent = new Intent(mainContext, MainActivity.class);
                    }

                    PendingIntent pIntent = PendingIntent.getActivity(mainContext, requestID, fbIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification _notification_tmp = new NotificationCompat.Builder(mainContext, smsChannelId)
                            .setContentTitle("")
                            .setContentText("")
                            .setColor(getMainContext().getResources().getColor(R.color.app_main_color))
                            .setSmallIcon(R.drawable.join_icon_notification)
                            .setContentIntent(pIntent)
                            .setGroup("SMS_NOTIFICATION_GROUP_KEY")
                            .setAutoCancel(true)
                            .setGroupSummary(true)
                            .setLargeIcon(contactPic)
                            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                            .build();

                    SystemServiceManager.INSTANCE.getNotificationManager().notify(111111, _notification_tmp);

                    SystemServiceManager.INSTANCE.acquirePartialWakeLock(100L);
                }
                break;
            }
            // Missed call branch. It picks a title from the message text, resolves a caller name,
            // and adds call and message actions for a named one-to-one caller.
            case MISSED_CALL_ID: {
                Intent intent = new Intent(mainContext, NavigationManagerActivity.class);
                MissedCallNotification missedCallNotification = (MissedCallNotification) object;

                // Without a payload, the bare placeholder made at the top is returned.
                if (missedCallNotification == null) return notification;

                if (getConfigurationService().getBoolean(Constants.CHAT_NOTIFICATION_SOUND, true)) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }

                // First name guess: an empty alias gives the contact name, an empty contact name
                // gives the sender, otherwise the alias stands. The text checks below replace it.
                String contactName = missedCallNotification.getAliasNumber();

                if (missedCallNotification.getAliasNumber() != null && missedCallNotification.getAliasNumber().isEmpty()) {
                    contactName = missedCallNotification.getContact_name();
                } else if (missedCallNotification.getContact_name() != null && missedCallNotification.getContact_name().isEmpty()) {
                    contactName = missedCallNotification.getFrom_zangi();
                }

                if (contactName == null || contactName.equals("")) {
                    missedCallNotification.getFrom_zangi();
                }

                String titel;

                // Address-book lookup by the sender without "+", then the first stored contact for
                // that number.
                Contact contact = ContactList.INSTANCE.getContactByFullNumberOrEmail(missedCallNotification.getFrom_zangi().replace("+", ""), null);

                if (contact == null) {
                    ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(missedCallNotification.getFrom_zangi(), null);
                    if (contactNumber != null) {
                        contact = contactNumber.getFirstContact();
                    }
                }


                // The text decides the title. "Missed call" resolves a name. "Missed Conference
                // call" uses no name. Any other text is expected to have a count in parentheses,
                // as in "Missed calls (3)", which gives the title "3 " + missed_calls_title. Any
                // other text must contain both "(" and ")".
                if (missedCallNotification.getMessage().equals("Missed call")) {
                    String displayNumber = "";
                    if (contact != null) {
                        displayNumber = contact.getName();
                    }

                    // Name chain for one missed call: contact name, profile display name, then,
                    // when the alias has recents or messages, the contact name or "+alias";
                    // otherwise the contact name. The sender is the last resort.
                    if (displayNumber == null || displayNumber.equals("")) {
                        Profile profile = getZangiProfileService().getUserProfile(missedCallNotification.getFrom_zangi());
                        if (profile != null) {
                            displayNumber = profile.getDisplayName();
                        } else if (missedCallNotification.getAliasNumber() != null) {
                            if (getStorageService().getRecentInfo(missedCallNotification.getAliasNumber()) != null || getStorageService().getMessages(missedCallNotification.getAliasNumber(), 1, 0).size() > 0) {
                                if (TextUtils.isEmpty(missedCallNotification.getContact_name())) {
                                    displayNumber = "+" + missedCallNotification.getAliasNumber();
                                } else {
                                    displayNumber = missedCallNotification.getContact_name();
                                }
                            } else {
                                displayNumber = missedCallNotification.getContact_name();
                            }
                        } else if (missedCallNotification.getContact_name() != null && !missedCallNotification.getContact_name().equals("")) {
                            displayNumber = missedCallNotification.getContact_name();
                        }
                        if (displayNumber == null || displayNumber.equals("")) {
                            displayNumber = missedCallNotification.getFrom_zangi();
                        }
                    }

                    contactName = displayNumber;
                    titel = mainContext.getString(R.string.missed_call_title);
                } else if (missedCallNotification.getMessage().equals("Missed Conference call")) {
                    // Conference misses get no name, so the plain notification below is built,
                    // without actions.
                    contactName = "";
                    titel = mainContext.getString(R.string.missed_conference_calls_title);
                } else {

                    // Only a prefix of exactly "Missed calls " gets a caller name; any other
                    // counted text is title-only.
                    if (missedCallNotification.getMessage().substring(0, missedCallNotification.getMessage().indexOf("(")).equals("Missed calls ")) {
                        String displNamr = "";
                        if (contact != null) {
                            displNamr = contact.getName();
                        }

                        if (displNamr == null || displNamr.equals("")) {
                            Profile profile = getZangiProfileService().getUserProfile(missedCallNotification.getFrom_zangi());
                            if (profile != null) {
                                displNamr = profile.getDisplayName();
                            } else if (missedCallNotification.getAliasNumber() != null) {
                                if (getStorageService().getRecentInfo(missedCallNotification.getAliasNumber()) != null || getStorageService().getMessages(missedCallNotification.getAliasNumber(), 1, 0).size() > 0) {
                                    displNamr = "+" + missedCallNotification.getAliasNumber();
                                } else {
                                    displNamr = missedCallNotification.getContact_name();
                                }
                            } else if (missedCallNotification.getContact_name() != null && !missedCallNotification.getContact_name().equals("")) {
                                displNamr = missedCallNotification.getContact_name();
                            }
                            if (displNamr == null || displNamr.equals("")) {
                                displNamr = missedCallNotification.getFrom_zangi();
                            }
                        }

                        if (displNamr != null) {
                            titel = missedCallNotification.getMessage().substring(missedCallNotification.getMessage().indexOf("(") + 1, missedCallNotification.getMessage().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
                            contactName = displNamr;
                        } else {
                            titel = missedCallNotification.getMessage().substring(missedCallNotification.getMessage().indexOf("(") + 1, missedCallNotification.getMessage().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
                            contactName = "";
                        }

                    } else {
                        contactName = "";
                        titel = missedCallNotification.getMessage().substring(missedCallNotification.getMessage().indexOf("(") + 1, missedCallNotification.getMessage().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
                    }
                }

                // Tapping opens the missed-call screen with the sender number. Request code id
                // means each new missed call updates the same PendingIntent.
                intent.putExtra(Constants.ZANGI_ACTION, NavigationManagerActivity.ACTION_SHOW_MISSED_CALL);
                intent.putExtra(Constants.MISSED_CALL_DISPLAY_NUMBER, missedCallNotification.getFrom_zangi());

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contentIntent = PendingIntent.getActivity(mainContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder;

                int argb = Color.argb(255, 0, 0, 255);
                // Without a name the notification has title and ticker only. Otherwise it also
                // carries the name as text and, for non-conference calls, call and message
                // actions.
                if (contactName == null || contactName.isEmpty()) {
                    builder = new NotificationCompat.Builder(mainContext, missedCallChannelId)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setTicker(titel)
                            .setSmallIcon(drawableId)
                            .setAutoCancel(true)
                            .setContentTitle(titel)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setContentIntent(contentIntent)
                            .setContentText("")
                            .setLights(argb, 100, 3000);
                } else {
                    // Builds the MsgNotification the message action opens a chat with. The jid is
                    // the alias when the caller is known, or has history, and the alias is set;
                    // otherwise it is the sender, or a contact name starting with "+", minus its
                    // leading "+". For example, sender "+15551234" with an empty contact name
                    // gives jid "15551234".
                    MsgNotification msgNotification = new MsgNotification();
                    if (missedCallNotification.getContact_name().length() == 0) {
                        msgNotification.setDisplayName(missedCallNotification.getFrom_zangi());
                    } else {
                        msgNotification.setDisplayName(missedCallNotification.getContact_name());
                    }
                    msgNotification.setDisplayNumber(missedCallNotification.getFrom_zangi());
                    String jid;
                    if (contact != null) {
                        jid = missedCallNotification.getAliasNumber();
                        if (jid == null || jid.isEmpty()) {
                            if (missedCallNotification.getFrom_zangi().startsWith("+")) {
                                jid = missedCallNotification.getFrom_zangi().substring(1, missedCallNotification.getFrom_zangi().length());
                            } else
                                jid = missedCallNotification.getFrom_zangi();
                        }
                        msgNotification.setDisplayName(contact.getName());
                        msgNotification.setDisplayNumber("+" + missedCallNotification.getFrom_zangi().replace("+", ""));
                        msgNotification.setDisplayEmail(missedCallNotification.getContact_name());

                    } else if (missedCallNotification.getAliasNumber() != null) {
                        if (getStorageService().getRecentInfo(missedCallNotification.getAliasNumber()) != null || getStorageService().getMessages(missedCallNotification.getAliasNumber(), 1, 0).size() > 0) {
                            jid = missedCallNotification.getAliasNumber();
                            if (jid.isEmpty()) {
                                if (missedCallNotification.getFrom_zangi().startsWith("+")) {
                                    jid = missedCallNotification.getFrom_zangi().substring(1, missedCallNotification.getFrom_zangi().length());
                                } else
                                    jid = missedCallNotification.getFrom_zangi();
                            }

                            msgNotification.setDisplayNumber("+" + missedCallNotification.getAliasNumber());
                            if (TextUtils.isEmpty(missedCallNotification.getContact_name())) {
                                msgNotification.setDisplayName("+" + missedCallNotification.getAliasNumber());
                            } else {
                                msgNotification.setDisplayName(missedCallNotification.getContact_name());
                            }
                        } else {
                            if (missedCallNotification.getContact_name().length() == 0) {
                                if (missedCallNotification.getFrom_zangi().substring(0, 1).equals("+")) {
                                    jid = missedCallNotification.getFrom_zangi().substring(1, missedCallNotification.getFrom_zangi().length());
                                } else
                                    jid = missedCallNotification.getFrom_zangi();
                            } else {
                                if (missedCallNotification.getContact_name().substring(0, 1).equals("+")) {
                                    jid = missedCallNotification.getContact_name().substring(1, missedCallNotification.getContact_name().length());
                                } else
                                    jid = missedCallNotification.getFrom_zangi();
                            }
                        }
                    } else {
                        if (missedCallNotification.getContact_name().length() == 0) {
                            if (missedCallNotification.getFrom_zangi().substring(0, 1).equals("+")) {
                                jid = missedCallNotification.getFrom_zangi().substring(1, missedCallNotification.getFrom_zangi().length());
                            } else
                                jid = missedCallNotification.getFrom_zangi();
                        } else {
                            if (missedCallNotification.getContact_name().substring(0, 1).equals("+")) {
                                jid = missedCallNotification.getContact_name().substring(1, missedCallNotification.getContact_name().length());
                            } else
                                jid = missedCallNotification.getFrom_zangi();
                        }
                    }
                    msgNotification.setJid(jid);
                    Intent notificationIntent0 = new Intent(mainContext, NavigationManagerActivity.class);
                    Intent callIntent = new Intent(mainContext, CallActivity.class);
                    // The message action uses the jid hash as request code, so each caller keeps
                    // its own chat intent. The call action uses id, so a newer missed call
                    // replaces the earlier call intent.
                    int requestID = jid.hashCode();

                    notificationIntent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.putExtra(Constants.CALLING_ACTION, msgNotification.getJid());
                    callIntent.putExtra(Constants.CALLING_ACTION_DISPLAY_NAME, msgNotification.getDisplayName());
                    callIntent.putExtra(Constants.CALLING_ACTION_DISPLAY_EMAIL, missedCallNotification.getContact_name());

                    notificationIntent0.putExtra(Constants.CALLING_ACTION_DISPLAY_NAME, msgNotification.getDisplayName());
                    notificationIntent0.putExtra(Constants.CALLING_ACTION_DISPLAY_EMAIL, missedCallNotification.getContact_name());
                    notificationIntent0.putExtra(Constants.ZANGI_ACTION, NavigationManagerActivity.ACTION_SHOW_SMS);
                    notificationIntent0.putExtra(Constants.NOTIFY_UNREAD_MSG, msgNotification);
                    notificationIntent0.putExtra(Constants.HIDE_CALL_NOTIFICATION, true);
                    callIntent.putExtra(Constants.HIDE_MSG_NOTIFICATION_FROM_MISSED, true);

                    PendingIntent contentIntent1 = PendingIntent.getActivity(mainContext, requestID, notificationIntent0, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent contentCallIntent = PendingIntent.getActivity(mainContext, id, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    builder = new NotificationCompat.Builder(mainContext, missedCallChannelId)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setTicker(titel)
                            .setSmallIcon(drawableId)
                            .setAutoCancel(true)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setContentTitle(titel)
                            .setContentIntent(contentIntent)
                            .setContentText(contactName)
                            .setLights(argb, 100, 3000);

                    // Conference misses get neither the call nor the message action.
                    if (!missedCallNotification.isConference()) {
                        builder.addAction(R.drawable.notifications_call_button,
                                mainContext.getString(R.string.titel_call), contentCallIntent);
                    }

                    if (!missedCallNotification.isConference()) {
                        builder.addAction(R.drawable.notifications_message_button,
                                mainContext.getString(R.string.text_message), contentIntent1);
                    }

                }

                if (getZangiMediaRoutingService().isInGSMCall() || getZangiMediaRoutingService().isInCall()) {
                } else {
                    // MISSED_CALL_ID makes the call sound setting apply.
                    builder.setSound(chooseNotificationType(MISSED_CALL_ID));
                }

                notification = builder.build();
                break;
            }
            // Contact join: returns null, so nothing is posted, when join pushes are turned off.
            // The tap opens the contact-share screen with the contact's identifier when one is
            // given.
            case NOTIF_CONTACTJOIN_ID: {
                if (!getStorageService().getBooleanSetting(Constants.JOIN_PUSH, Constants.IS_NOTIFY_WHO_JOINS))
                    return null;

                Intent notificationIntent2 = new Intent(mainContext, NavigationManagerActivity.class);
                Contact contact = (Contact) object;
                notificationIntent2.putExtra(Constants.ZANGI_ACTION, NavigationManagerActivity.ACTION_SHOW_CONTSHARE_SCREEN);
                if (contact != null) {
                    notificationIntent2.putExtra("com.voltamovement.org.voltasecurecommunications.selectedcontactextid", contact.getIdentifire());
                }

                contentIntent = PendingIntent.getActivity(mainContext, id, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext, smsChannelId)
                        .setTicker(tickerText)
                        .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                        .setContentTitle(CONTENT_TITLE)
                        .setAutoCancel(true)
                        .setSmallIcon(drawableId)
                        .setContentIntent(contentIntent)
                        .setContentText(tickerText)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setLights(Color.argb(255, 0, 0, 255), 100, 3000);

                if (getZangiMediaRoutingService().isInGSMCall() || getZangiMediaRoutingService().isInCall()) {
                } else {
                    builder.setSound(chooseNotificationType(NOTIF_CONTACTJOIN_ID));
                }

                // Before building, the joined contact becomes the current contact and a join
                // message is stored under msgNotiTicket. These calls read contact, so it must not
                // be null here.
                ContactsManagerHelper.INSTANCE.setZangiCurrentContact(contact);
                ContactsManagerHelper.INSTANCE.setZangiCurrentContactId(contact.getIdentifire());
                ContactsManagerHelper.INSTANCE.setRecentInfo(false);
                getMessagingService().generateAndStoreContactJoinMessage(msgNotiTicket, contact.getName());
                notification = builder.build();
                break;
            }
            default:
                break;
        }

        return notification;
    }

    /**
     * Builds one chat's notification for a batch of messages, using the offline channel and
     * message icon. Name and avatar resolution mirrors getNotification. With delete true it only
     * rebuilds the view and leaves groupMsgNotificationsMap unchanged. With false, a group entry
     * holding the batch is appended. Callers post the result under the jid hash.
     */
    private Notification getOfflineNotification(MsgNotification msgNotification, List<ZangiMessage> messages, boolean delete) {
        PendingIntent contentIntent;
        int requestID = msgNotification.getJid().hashCode();

        Context context = MainApplication.Companion.getMainContext();
        SharedPreferences prf = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);

        String OFFLINE_SMS_NOTIFICATION_CHANEL_ID = prf.getString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", "");
        prf.getString("GROUP_NOTIFICATION_CHANEL_ID", "");

        String offlineChannelId = OFFLINE_SMS_NOTIFICATION_CHANEL_ID;

        Intent notificationIntent = new Intent(context, NavigationManagerActivity.class);
        Intent callIntent = new Intent(context, CallActivity.class);
        Intent replyMessageBroadcast = new Intent(context, ReplyMessageBroadcastReceiver.class);

        Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + context);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.putExtra(Constants.CALLING_ACTION, msgNotification.getDisplayNumber());
        callIntent.putExtra(Constants.CALLING_ACTION_DISPLAY_NAME, msgNotification.getDisplayName());
        callIntent.putExtra(Constants.CALLING_ACTION_DISPLAY_EMAIL, msgNotification.getDisplayEmail());
        callIntent.putExtra(Constants.HIDE_MSG_NOTIFICATION, true);
        notificationIntent.putExtra(Constants.ZANGI_ACTION, NavigationManagerActivity.ACTION_SHOW_SMS);
        notificationIntent.putExtra(Constants.NOTIFY_UNREAD_MSG, msgNotification);
        replyMessageBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        replyMessageBroadcast.putExtra(Constants.HIDE_MSG_NOTIFICATION, true);
        replyMessageBroadcast.putExtra(Constants.ZANGI_ACTION, ReplyMessageBroadcastReceiver.ACTION_SHOW_SMS);
        replyMessageBroadcast.putExtra(Constants.NOTIFY_UNREAD_MSG, msgNotification);
        NotificationManager notificationManager = new NotificationManager();
        String displayMsg;
        Boolean status = notificationManager.getNotificationStatus("NOTIFICATION" + msgNotification.getJid());
        isPreviewShow = true;
        if (status != null) {
            if (!status.booleanValue()) {
                displayMsg = context.getString(R.string.send_you_message_text);
                isPreviewShow = false;
            } else {
                displayMsg = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
            }
        } else if (!notificationManager.getDefaultNotificationStatus("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW")) {
            Log.i(TAG, "NT -> display 4");
            displayMsg = context.getString(R.string.send_you_message_text);
            isPreviewShow = false;
        } else {
            Log.i(TAG, "NT -> display 5");
            displayMsg = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
        }
        // The count starts as the batch size and is replaced by the stored unread count whenever
        // storage exists.
        int unreadMessageCount = messages.size();
        if (getStorageService() != null) {
            unreadMessageCount = getStorageService().getUnreadMessagesCount(msgNotification.getJid());
        }

        // Same intent setup as the live path: immutable content intent from M on, and a reply
        // broadcast only above M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            contentIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            contentIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent.getActivity(context, requestID, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String replyLabel = context.getString(R.string.reply);
        RemoteInput remoteInput = new RemoteInput.Builder("com.voltamovement.org.voltasecurecommunications.REPLY_MESSAGE_TEXT")
                .setLabel(replyLabel)
                .build();

        PendingIntent replyPendingIntent;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            replyPendingIntent = PendingIntent.getBroadcast(context, requestID, replyMessageBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        else
            replyPendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Title order: display name, then email, then number.
        String notDisplayName;
        if (!ZangiStringUtils.isNullOrEmpty(msgNotification.getDisplayName())) {
            notDisplayName = msgNotification.getDisplayName();
        } else if (!ZangiStringUtils.isNullOrEmpty(msgNotification.getDisplayEmail())) {
            notDisplayName = msgNotification.getDisplayEmail();
        } else {
            notDisplayName = msgNotification.getDisplayNumber();
        }
        Bitmap contactPic = null;
        if (msgNotification.getDisplayNumber().equalsIgnoreCase("12345678905") || msgNotification.getDisplayNumber().equalsIgnoreCase("+12345678905")) {
            Bitmap tmpBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
            contactPic = Bitmap.createScaledBitmap(tmpBit, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
        }
        if (contactPic == null) {
            String formattedNumber = ZangiEngineUtils.getE164WithoutPlus(msgNotification.getDisplayNumber(), ZangiEngineUtils.getZipCode(), true);
            if (formattedNumber != null) {
                Profile profile = getInstance().getZangiProfileService().getUserProfile(formattedNumber);
                if (profile != null) {
                    if (notDisplayName == null || notDisplayName.isEmpty()) {
                        notDisplayName = ZangiProfileServiceImpl.setNameByProfile(profile, notDisplayName);
                    } else if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                        if (!notDisplayName.equals(profile.getDisplayName())
                                && !msgNotification.isGroup()) {
                            if ((msgNotification.getDisplayNumber() != null && msgNotification.getDisplayNumber().equals(msgNotification.getDisplayName()))
                                    || (msgNotification.getDisplayEmail() != null && msgNotification.getDisplayEmail().equals(msgNotification.getDisplayName())))
                                notDisplayName = ZangiProfileServiceImpl.setNameByProfile(profile, notDisplayName);
                        }
                    }
                    if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                        contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(formattedNumber), new BitmapFactory.Options());
                        contactPic = circleBitmap(contactPic);
                    }
                }
            } else {
                String key = msgNotification.getJid();
                if (key != null) {
                    Profile profile = getInstance().getZangiProfileService().getUserProfile(key);
                    if (profile != null) {
                        if (notDisplayName == null || notDisplayName.isEmpty())
                            notDisplayName = ZangiProfileServiceImpl.setNameByProfile(profile, notDisplayName);
                        if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                            contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(key), new BitmapFactory.Options());
                            contactPic = circleBitmap(contactPic);
                        }
                    }
                }
            }

            if (contactPic != null)
                contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
        }
        Contact dispContact = null;
        if (mZangiContactService != null) {
            dispContact = ContactList.INSTANCE.getContactByFullNumberOrEmail(msgNotification.getDisplayNumber().replace("+", ""), msgNotification.getDisplayEmail());
        }
        if (dispContact == null) {
            dispContact = ContactsManagerHelper.INSTANCE.getContactByKey(ZangiEngineUtils.getE164WithoutPlus(msgNotification.getDisplayNumber(), ZangiEngineUtils.getZipCode(), true));
        }
        if (contactPic == null && dispContact != null && !dispContact.getIdentifire().equals("")) {
            if (dispContact.getPpUriSuffix() != null)
                contactPic = BitmapFactory.decodeFile(getZangiProfileService().getProfileAvatarDir(dispContact.getPpUriSuffix()), new BitmapFactory.Options());

            if (contactPic == null)
                contactPic = openPhoto(dispContact.getIdentifire());

            if (contactPic != null) {
                contactPic = circleBitmap(contactPic);
            } else {
                contactPic = loadContactBitmap(dispContact.getFirstName(),dispContact.getLastName(),dispContact.getIdentifire());
                contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
            }
        }
        if (msgNotification.getDisplayEmail() == null) {
            msgNotification.setDisplayEmail("");
        }
        if (contactPic == null && !msgNotification.getDisplayNumber().equals(notDisplayName) && !msgNotification.getDisplayEmail().equals(notDisplayName)) {
            Bitmap bitmap = AvatarImageView.Companion.getLetterBitmap(MainApplication.Companion.getMainContext(), notDisplayName);
            if (bitmap != null) {
                bitmap = AvatarImageView.Companion.getCroppedBitmap(bitmap);
                contactPic = bitmap;
            }

        }
        if (contactPic == null) {
            Bitmap bitmap = DrawableManager.INSTANCE.getBitmapFromVectorDrawable(context, R.drawable.ic_default_contact_avatar);
            contactPic = bitmap;
            if (contactPic != null) {
                contactPic = Bitmap.createScaledBitmap(contactPic, ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40), true);
            }
        }

        if (msgNotification.isGroup()) {
            String shortMessage = SearchUtils.getDisplayMessage(context, msgNotification.getRealMessage());
            if (shortMessage != null) {
                Log.i(TAG, "NT -> display second 1");
                displayMsg = shortMessage;
            }
        }

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, replyLabel, replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .setAllowGeneratedReplies(true)
                .build();

        NotificationCompat.Builder builder;
        // Fixed sender: an inbox line for every message in the batch, with no reply action.
        if (msgNotification.getDisplayNumber().equalsIgnoreCase("12345678905") || msgNotification.getDisplayNumber().equalsIgnoreCase("+12345678905")) {
            builder = new NotificationCompat.Builder(context, offlineChannelId)
                    .setSmallIcon(R.drawable.message_icon_notifi)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setColor(context.getResources().getColor(R.color.app_main_color))
                    .setTicker(CONTENT_TITLE + ": " + displayMsg)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentTitle(CONTENT_TITLE)
                    .setContentText(displayMsg)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setLights(Color.argb(255, 0, 0, 255), 100, 3000)
                    .setNumber(unreadMessageCount)
                    .setLargeIcon(contactPic);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < messages.size(); i++) {
                inboxStyle.addLine(messages.get(i).getMsg());
            }
            builder.setStyle(inboxStyle);
        } else {
            // Group: a MessagingStyle titled "name (count)" with the messages already recorded for
            // the chat first, then the batch. Each of the two adds is capped at seven messages.
            if (msgNotification.isGroup()) {
                getStorageService().getConversationItemByChat(msgNotification.getJid());
                List<MsgNotification> msgNotificationList = groupMsgNotificationsMap.get(msgNotification.getJid());
                NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle("Me");
                messageStyle.setConversationTitle(notDisplayName + " (" + unreadMessageCount + ")");

                messageStyle.setGroupConversation(Build.VERSION.SDK_INT < Build.VERSION_CODES.P);

                if (msgNotificationList != null && msgNotificationList.size() > 0) {
                    addMessageToMessageStyleFromMsgNotification(messageStyle, msgNotificationList);
                }

                addMessageToMessageStyleFromMessage(messageStyle, messages);

                // When not a rebuild, the batch is stored as the entry's offline list and its last
                // message's text becomes the entry's text, so messages must be non-empty here.
                if (!delete) {
                    msgNotification.setOfflineMessageList(messages);
                    msgNotification.setMessage(messages.get(messages.size() - 1).getMsg());

                    if (msgNotificationList != null) {
                        msgNotificationList.add(msgNotification);
                    } else {
                        msgNotificationList = new ArrayList<>();
                        msgNotificationList.add(msgNotification);
                        groupMsgNotificationsMap.put(msgNotification.getJid(), msgNotificationList);
                    }
                }

                builder = new NotificationCompat.Builder(context, offlineChannelId)
                        .setSmallIcon(R.drawable.message_icon_notifi)
                        .setAutoCancel(true)
                        .setColor(context.getResources().getColor(R.color.app_main_color))
                        .setContentIntent(contentIntent)
                        .setContentTitle(notDisplayName)
                        .addAction(action)
                        .setNumber(unreadMessageCount)
                        .setGroup("SMS_NOTIFICATION_GROUP_KEY")
                        .setStyle(messageStyle);

                if (msgNotification.getJid().contains("12345678905") || msgNotification.getJid().contains("+12345678905")) {
                    builder.mActions.clear();
                }
            } else {

                // One-to-one: the shown title is the count-suffixed name, for example 2 unread
                // give "Ann (2 " + new_message text + ")".
                String notDisplayName1 = null;
                if (unreadMessageCount > 1) {
                    notDisplayName1 = notDisplayName + " (" + unreadMessageCount + " " + context.getString(R.string.new_message) + ")";
                } else {
                    notDisplayName1 = notDisplayName;
                }

                builder = getOfflineNotificationBuilder(R.drawable.message_icon_notifi, displayMsg, notDisplayName, offlineChannelId, msgNotification, action, contactPic, contentIntent, unreadMessageCount, notDisplayName1);

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                if (msgNotification.getJid().contains("12345678905") || msgNotification.getJid().contains("+12345678905")) {
                    builder.mActions.clear();
                }

                if (isPreviewShow) {
                    // Sorted by the message ordering before lines are taken, so the kept lines are
                    // the last seven in that order.
                    Collections.sort(messages);
                    // More than one message uses MessagingStyle from P on and an inbox of the last
                    // seven before P. A single message uses big text of displayMsg.
                    if (messages.size() > 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle("Me");
                            addMessageToMessageStyleFromMessage(messageStyle, messages);
                            builder.setStyle(messageStyle);
                        } else {
                            int iterateFrom = messages.size() > 7 ? messages.size() - 7 : 0;
                            for (int i = iterateFrom; i < messages.size(); i++) {
                                inboxStyle.addLine(messages.get(i).getMsg());
                            }
                            builder.setStyle(inboxStyle);
                        }
                    } else {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(displayMsg);
                        builder.setStyle(bigTextStyle);
                    }
                }
            }
        }

        return builder.build();
    }

    /**
     * Shared builder for one-to-one offline notifications: the title shown is bigContentTitle, the
     * count-suffixed name, and contentText is the preview. It belongs to
     * SMS_NOTIFICATION_GROUP_KEY.
     */
    private NotificationCompat.Builder getOfflineNotificationBuilder(int smallIcon, String contentText, String contentTitle,
                                                  String channelId, MsgNotification msgNotification, NotificationCompat.Action action,
                                                  Bitmap largeIcon, PendingIntent contentIntent, int unreadMessageCount,
                                                  String bigContentTitle) {
        return new NotificationCompat.Builder(MainApplication.Companion.getMainContext(), channelId)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setColor(MainApplication.Companion.getMainContext().getResources().getColor(R.color.app_main_color))
                .setContentIntent(contentIntent)
                .setContentTitle(bigContentTitle)
                .setContentText(contentText)
                .setNumber(unreadMessageCount)
                .addAction(action)
                .setGroup("SMS_NOTIFICATION_GROUP_KEY")
                .setLargeIcon(largeIcon);
    }

    /**
     * Short text for a message line: a localized label for each media type, or the raw text for
     * other types. Files are split into audio and generic labels by their file-type extension, and
     * a file message without file info gives "".
     */
    private String getTextToMessage(ZangiMessage message) {
        Context ctx = MainApplication.Companion.getMainContext();

        String textToMessage = "";
        switch (message.getMessageType()) {
            case contact:
                textToMessage = ctx.getString(R.string.contact_message);
                break;
            case file:
                ZangiFileInfo fileInfo = message.getZangiFileInfo();
                if (fileInfo == null) return textToMessage;
                switch (ZangiFileUtils.getFileExtensionType(fileInfo.getFileType())) {
                    case AUDIO:
                        textToMessage = ctx.getString(R.string.audio_message);
                        break;
                    default:
                        textToMessage = ctx.getString(R.string.file_message);
                }
                break;
            case image:
            case thumb_image:
                if (message.isGif()) {
                    textToMessage = ctx.getString(R.string.gif_message);
                } else {
                    textToMessage = ctx.getString(R.string.image_message);
                }
                break;
            case location:
                textToMessage = ctx.getString(R.string.location_message);
                break;
            case sticker:
                textToMessage = ctx.getString(R.string.sticker_message);
                break;
            case video:
            case thumb_video:
                textToMessage = ctx.getString(R.string.video_message);
                break;
            case voice:
                textToMessage = ctx.getString(R.string.voice_message);
                break;
            default:
                textToMessage = message.getMsg();
        }

        return textToMessage;
    }

    /**
     * Wires the UI-side conversation and signalling managers into the messaging, storage and
     * signalling services. It needs getInstance to succeed and those services to exist.
     */
    public static void registerConversationManager() {
        getInstance().getMessagingService().setConversationManager(ConversationManager.INSTANCE);
        getInstance().getStorageService().setConversationManager(ConversationManager.INSTANCE);
        getInstance().getSignallingService().setSignalingManager(SignalingManager.INSTANCE);
    }

    /**
     * Clears the whole "ACTIVE_NOTIFICATIONS" preferences file and writes setJid as its only
     * entry. apply writes in the background while the in-memory preferences update at once.
     */
    private void setActiveNotification(Set<String> setJid) {
        Context context = MainApplication.Companion.getMainContext();
        SharedPreferences preferences = context.getSharedPreferences("ACTIVE_NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putStringSet("ACTIVE_NOTIFICATIONS_SET", setJid).apply();
    }

    /**
     * One inbox line per string, in list order, with no cap.
     */
    private void setInboxStyle(List<String> unreadMessageStr, NotificationCompat.Builder mBuilder) {
        NotificationCompat.InboxStyle inboxstyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < unreadMessageStr.size(); i++) {
            inboxstyle.addLine(unreadMessageStr.get(i));
        }
        mBuilder.setStyle(inboxstyle);
    }

    /**
     * Posting variant with a ticket. It posts under the jid hash for message notifications and
     * under id otherwise, with no open-chat check and no badge update. The contact join path uses
     * it so the ticket reaches the stored join message.
     */
    private void showNotification(int id, int drawableId, String tickerText, Object object, String notiTicket) {
        Notification notification = getNotification(id, drawableId, tickerText, object, notiTicket);
        if (notification != null) {
            int id_tmp = id == NOTIF_SMS_ID ? ((MsgNotification) object).getJid().hashCode() : id;
            SystemServiceManager.INSTANCE.getNotificationManager().notify(id_tmp, notification);
            SystemServiceManager.INSTANCE.acquirePartialWakeLock(100L);
        }
    }

    /**
     * Sound for a message notification: group chats read the group sound-type setting and others
     * the message one, both default true. It falls back to the bundled resource when the setting
     * is off or there is no system default.
     */
    private Uri chooseNotificationType(MsgNotification msgNotification) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean sound = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.MESSAGE_SOUND_TYPE", true);
        boolean groupSound = SoundVibrateHelperUtils.getSettings("com.voltamovement.org.voltasecurecommunications.GROUP_SOUND_TYPE", true);

        if (msgNotification.isGroup()) {
            uri = groupSound && uri != null ? uri : Uri.parse("android.resource://com.voltamovement.org.voltasecurecommunications/2131689489");
        } else {
            uri = sound && uri != null ? uri : Uri.parse("android.resource://com.voltamovement.org.voltasecurecommunications/2131689489");
        }

        return uri;
    }

    /**
     * Keeps the call notifications while a session is still active.
     */
    public void cancelAVCallNotif() {
        if (!AVSession.hasActiveSession()) {
            hideCallNotification();
        }
    }

    /**
     * Cancels call and missed-call notifications, then everything the app posted, and last clears
     * the persisted active-chat set through hideMSGNotification. The in-memory maps are left as
     * they are.
     */
    public void clearAllNotif() {
        hideCallNotification();
        hideRecentNotif();
        android.app.NotificationManager notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        hideMSGNotification();
    }

    /**
     * Incoming-call notification for a foreground service to show. It is null before Q when no
     * call channel id is stored.
     */
    public Notification getAVCallNotification(int drawableId, String tickerText) {
        return getNotification(NOTIF_AVCALL_ID, drawableId, tickerText, null, "");
    }

    /**
     * Any id can be passed. Ids with no branch in getNotification return the bare placeholder.
     */
    public Notification getCallNotification(int id, int drawableId, String tickerText) {
        return getNotification(id, drawableId, tickerText, null, "");
    }

    public Notification getInCallCallNotification(int drawableId, String tickerText) {
        return getNotification(NOTIF_IN_CALL, drawableId, tickerText, null, "");
    }

    /**
     * Uses getNotification's id-1 branch: a plain alert with alarmMessage as ticker and text.
     */
    public void getNetworkKickAlarm(String alarmMessage) {
        showNotification(1, R.drawable.call_notification_icon, alarmMessage, null);
    }

    /**
     * Double-checked lazy creation. The volatile field is read once into a local. Creation happens
     * only under the class lock after a second check, so concurrent callers share one instance.
     */
    public IMediaRecordAndPlayService getRecordService() {
        IMediaRecordAndPlayService service = mRecordService;
        if (service == null) {
            synchronized (Engine.class) {
                if (mRecordService == null) {
                    mRecordService = new MediaRecordAndPlay(MainApplication.Companion.getMainContext());
                }
                service = mRecordService;
            }
        }
        return service;
    }

    /**
     * Reports STOP_RECORDING when the service was never created, and does not create it.
     */
    public MediaRecordAndPlay.MediaState getRecordServiceState() {
        return mRecordService != null ? mRecordService.getMediaRecordState() : MediaRecordAndPlay.MediaState.STOP_RECORDING;
    }

    /**
     * Created on first call. There is no lock here, unlike getRecordService.
     */
    public IScreenService getScreenService() {
        if (mScreenService == null) {
            mScreenService = new ScreenService();
        }
        return mScreenService;
    }

    public void hideCallNotification() {
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(NOTIF_AVCALL_ID);
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(NOTIF_IN_CALL);
    }

    public void hideJoinNotification() {
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(NOTIF_CONTACTJOIN_ID);
    }

    /**
     * Empties the persisted active-chat set and cancels only the fixed NOTIF_SMS_ID. Chat
     * notifications posted under jid hashes are left in place.
     */
    public void hideMSGNotification() {
        android.app.NotificationManager _notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();

        Set<String> activeNotifSet = getActivNotificationsSet();
        if (activeNotifSet != null) {
            activeNotifSet.clear();
            setActiveNotification(activeNotifSet);
        }

        if (_notificationManager != null) {
            _notificationManager.cancel(NOTIF_SMS_ID);
        }
    }

    /**
     * Drops the chat's state, cancels its notification and, from M on, removes the summary when it
     * would stand alone. The loop counts group members other than this chat. The summary itself
     * belongs to the group, so a count of 1 means only the summary is left. With the summary plus
     * two chats the count is 2 and it stays.
     */
    public void hideMSGNotification(String jid) {
        if (jid == null || "".equals(jid)) {
            return;
        }
        removeJidFromMaps(jid);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.app.NotificationManager mNotifyMgr = SystemServiceManager.INSTANCE.getNotificationManager();
            if (mNotifyMgr != null && mNotifyMgr.getActiveNotifications() != null) {
                mNotifyMgr.cancel(jid.hashCode());
                try {
                    StatusBarNotification[] statusBarNotifications = mNotifyMgr.getActiveNotifications();
                    int groupSize = 0;
                    for (int i = 0; i < statusBarNotifications.length; i++) {
                        StatusBarNotification statusBarNotification = statusBarNotifications[i];
                        Notification notification = statusBarNotification.getNotification();
                        if (notification.getGroup() != null) {
                            // The cancelled chat is excluded by id in case it is still listed
                            // right after cancel.
                            if (notification.getGroup().equals("SMS_NOTIFICATION_GROUP_KEY") && statusBarNotification.getId() != jid.hashCode()) {
                                groupSize++;
                            }
                        }
                    }
                    if (groupSize == 1) mNotifyMgr.cancel(111111);
                } catch (Exception e) {
                    Log.i(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Holder whose class initialisation builds the Engine on first access. The JVM runs that
     * initialisation once, even under concurrent calls.
     */
    private static class InstanceHolder {

        private static final Engine instance = new Engine();
    }

    /**
     * Above M, the jid path of hideMSGNotification runs, summary check included. On M and below
     * the chat's notification is cancelled and its state dropped without touching any summary.
     */
    public void hideMsgNotificationFromDeleteConversation(String jid) {
        if (jid == null || "".equals(jid)) {
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            hideMSGNotification(jid);
        } else {
            android.app.NotificationManager _notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
            if (_notificationManager != null) {
                _notificationManager.cancel(jid.hashCode());
            }
            removeJidFromMaps(jid);
        }
    }

    public void hideRecentNotif() {
        android.app.NotificationManager _notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
        // requireNonNull throws NullPointerException when the system notification manager is
        // unavailable.
        Objects.requireNonNull(_notificationManager).cancel(MISSED_CALL_ID);
    }

    public void init(AssetManager cx) {
        // Hands the data folder and assets to the base engine. Call this before the services are
        // used.
        ZangiEngine.initialize(DATA_FOLDER, cx);
    }

    /**
     * Initials tile from the first and last name with the identifier, cropped by ProjectUtils.
     * Callers then scale it to 40dp.
     */
    public Bitmap loadContactBitmap(String contactfName, String contactlName,String contactIdentifire) {
        Bitmap bitmap = null;
        bitmap = new InitialsAvatarBitmap(getMainContext(), true).getLetterTile(contactfName, contactlName, contactIdentifire);
        bitmap = ProjectUtils.getCroppedBitmap(bitmap);
        return bitmap;
    }

    public void networkChange() {
        SignalingService.INSTANCE.networkChange();
    }

    /**
     * First avatar of the stored contact with this identifier, or null when there is no such
     * contact or no avatar.
     */
    public Bitmap openPhoto(String idString) {
        Bitmap bitmap = null;
        Contact contact = ZangiEngine.getInstance().getStorageService().getContactByIdentifire(idString);
        if (contact != null) {
            bitmap = contact.getAvatar(0);
        }
        return bitmap;
    }

    /**
     * Forgets a chat's group and pre-M offline entries and removes its jid from the persisted
     * active set, so later merges and edit or delete updates ignore it.
     */
    public void removeJidFromMaps(String jid) {
        groupMsgNotificationsMap.remove(jid);
        offlineMsgNotificationsMapForUnderSDK_M.remove(jid);

        Set<String> activeNotifSet = getActivNotificationsSet();

        if (activeNotifSet != null) {
            activeNotifSet.remove(jid);
            setActiveNotification(activeNotifSet);
        }
    }

    /**
     * Once the map is empty, showNotification posts chats under their own ids again and
     * getGroupName stops adding suffixes.
     */
    public void removeMsgnotificationMapFromSDK_M() {
        offlineMsgNotificationsMapForUnderSDK_M.clear();
    }

    @Override
    synchronized public void setBackGroundMode(final boolean backgroundMode) {
        // Signalling is told only about a real change. This must come before super, because
        // mBackGroundMode still holds the old value here. The method is synchronized so two
        // concurrent switches cannot both see the same old value.
        if (mBackGroundMode != backgroundMode) {
            getSignallingService().updateLastCheckTimeMillis(backgroundMode);
            getSignallingService().setBackgroundMode(backgroundMode);
        }

        super.setBackGroundMode(backgroundMode);
    }

    /**
     * Posts through the four-argument showNotification: no ticket, badges recalculated.
     */
    public void showCallNotification(int id, int drawableId, String tickerText) {
        showNotification(id, drawableId, tickerText, null);
    }

    /**
     * Posts through the ticket variant, so getNotification stores a join message under
     * notificationTicket.
     */
    public void showContactJoin(int drawableId, String tickerText, Contact contactPerson, String notificationTicket) {
        showNotification(NOTIF_CONTACTJOIN_ID, drawableId, tickerText, contactPerson, notificationTicket);
    }

    /**
     * Posts straight to the NOTIF_SMS_ID slot on the "APP_NOTIFICATION_POSTMAN" channel, with the
     * default sound, vibration and lights, and holds a brief wake lock.
     */
    public void showDebugNotification(String title, String content) {
        Context context = getMainContext();
        Intent notificationIntent = new Intent(context, NavigationManagerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIF_SMS_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(getMainContext(), "APP_NOTIFICATION_POSTMAN")
                .setTicker(title)
                .setColor(getMainContext().getResources().getColor(R.color.app_main_color))
                .setContentTitle(title)
                .setSmallIcon(R.drawable.join_icon_notification)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setLights(Color.argb(255, 0, 0, 255), 100, 3000)
                .build();

        SystemServiceManager.INSTANCE.getNotificationManager().notify(NOTIF_SMS_ID, notification);
        SystemServiceManager.INSTANCE.acquirePartialWakeLock(100L);
    }

    /**
     * Cancels any notification with tag "1" and id 0, then posts the missed call under
     * MISSED_CALL_ID.
     */
    public void showMissedCall(int drawableId, Object object) {
        String notificationTicket = "1";
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(notificationTicket, 0);
        showNotification(MISSED_CALL_ID, drawableId, null, object);

    }

    /**
     * Posts a batch of offline messages grouped by chat. Above M each chat is posted under its jid
     * hash, followed by the container summary 111111. On M and below they are merged into the one
     * combined notification 122233, unless the batch is a single chat arriving while nothing else
     * is tracked.
     */
    public void showOffLineNotifications(HashMap<MsgNotification, List<ZangiMessage>> msgNotificationListHashMap) {
        String SMS_NOTIFICATION_CHANEL_ID = MainApplication.Companion.getMainContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
                .getString("SMS_NOTIFICATION_CHANEL_ID", "");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Set<Map.Entry<MsgNotification, List<ZangiMessage>>> setEntery = msgNotificationListHashMap.entrySet();
            MsgNotification msgNotification = null;
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MainApplication.Companion.getMainContext());

            int popCount = 0;
            for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : setEntery) {
                msgNotification = entry.getKey();
                // Only the last entry visited is built with delete true, so it is not added to
                // groupMsgNotificationsMap. For 3 entries, popCount 0 and 1 give false and 2 gives
                // true. HashMap order decides which chat is last.
                boolean isLstPopAllow = (popCount == setEntery.size() - 1);
                Notification notification = getOfflineNotification(msgNotification, entry.getValue(), isLstPopAllow);
                notificationManagerCompat.notify(msgNotification.getJid().hashCode(), notification);
                popCount++;
            }
            // The summary's sound choice follows the last entry visited.
            if (popCount > 0) {
                Notification notificationForGroup = createAndGetOffLineNotificationsContainer(msgNotification, SMS_NOTIFICATION_CHANEL_ID);
                notificationManagerCompat.notify(111111, notificationForGroup);
            }
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MainApplication.Companion.getMainContext());
            Set<ZangiMessage> messageSet = new TreeSet<>();
            Set<Map.Entry<MsgNotification, List<ZangiMessage>>> setEntery = msgNotificationListHashMap.entrySet();

            Set<String> activeNotifSet = getActivNotificationsSet();

            // A single chat gets its own notification only when both maps are empty and the stored
            // active set exists but is empty. A null set goes to the combined path.
            if (msgNotificationListHashMap.size() == 1
                    && offlineMsgNotificationsMapForUnderSDK_M.size() == 0
                    && groupMsgNotificationsMap.size() == 0
                    && activeNotifSet != null && activeNotifSet.size() == 0) {
                for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : setEntery) {
                    MsgNotification msgNotification = entry.getKey();
                    Notification notification = getOfflineNotification(msgNotification, entry.getValue(), false);
                    notificationManagerCompat.notify(msgNotification.getJid().hashCode(), notification);
                }
            } else {
                // Each batch is kept as its entry's offline list and recorded in the pre-M map, so
                // later live messages merge into the same combined notification.
                for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : setEntery) {
                    MsgNotification msgNotification = entry.getKey();
                    List<ZangiMessage> messages = entry.getValue();
                    messageSet.addAll(messages);
                    msgNotification.setOfflineMessageList(messages);
                    List<MsgNotification> cashedMsgNotificationList = offlineMsgNotificationsMapForUnderSDK_M.get(msgNotification.getJid());
                    if (cashedMsgNotificationList != null) {
                        cashedMsgNotificationList.add(msgNotification);
                    } else {
                        cashedMsgNotificationList = new ArrayList<>();
                        cashedMsgNotificationList.add(msgNotification);
                        offlineMsgNotificationsMapForUnderSDK_M.put(msgNotification.getJid(), cashedMsgNotificationList);
                    }
                }

                // Chats that already had their own notification are cancelled and their unread
                // messages folded in. getUnrededMessages is the storage method used here.
                if (activeNotifSet != null && activeNotifSet.size() != 0) {
                    for (String key : activeNotifSet) {
                        notificationManagerCompat.cancel(key.hashCode());
                        messageSet.addAll(getStorageService().getUnrededMessages(key));
                    }
                }

                addAllMessagesFromMsgNotificatonsMap(messageSet);

                List<ZangiMessage> messageList = new ArrayList<>(messageSet);
                NotificationCompat.MessagingStyle messageStyleCompat = new NotificationCompat.MessagingStyle("Me");
                messageStyleCompat.setConversationTitle(MainApplication.Companion.getMainContext().getString(R.string.app_name));
                messageStyleCompat.setGroupConversation(true);

                // The combined style shows only the last seven of all merged messages in TreeSet
                // order, titled with the app name.
                addMessageToMessageStyleFromMessage(messageStyleCompat, messageList);

                NotificationCompat.Builder builder = createNotificationBuilderFromUnderADK_M(SMS_NOTIFICATION_CHANEL_ID, messageStyleCompat, null);

                Notification notification = builder.build();
                notificationManagerCompat.notify(122233, notification);
            }
        }
    }

    /**
     * Cancels any notification with tag "0" and id 0, then posts through the path that skips open
     * chats and updates badges.
     */
    public void showSMSNotif(int drawableId, Object object) {
        String notificationTicket = "0";
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(notificationTicket, 0);
        showNotification(NOTIF_SMS_ID, drawableId, null, object);
    }

    /**
     * Refreshes a chat's notification after a delete event whose rel names the removed message.
     * Only chats in the persisted active set are touched. Group entries whose real message matches
     * rel are dropped. With none left, the view is rebuilt from unread messages. Otherwise it is
     * rebuilt from the first remaining entry.
     */
    public void updateNotificationFromDeleteMsg(ZangiMessage zangiMessage) {

        Set<String> activeNotifSet = getActivNotificationsSet();

        if (zangiMessage.getChat() == null) {
            return;
        }

        if (activeNotifSet == null || !activeNotifSet.contains(zangiMessage.getChat())) {
            return;
        }

        List<MsgNotification> msgNotificationList = groupMsgNotificationsMap.get(zangiMessage.getChat());

        if (zangiMessage.isGroup()) {

            List<MsgNotification> tempMsgNotificationList = new ArrayList<>();

            if (msgNotificationList != null) {

                for (MsgNotification msgNotification : msgNotificationList) {
                    if (msgNotification.getRealMessage() != null && msgNotification.getRealMessage().getMsgId() != null &&
                            msgNotification.getRealMessage().getMsgId().equals(zangiMessage.getRel())) {
                        tempMsgNotificationList.add(msgNotification);
                    }
                }

                for (int i = 0; i < tempMsgNotificationList.size(); i++) {
                    msgNotificationList.remove(tempMsgNotificationList.get(i));
                }
            }
        }

        if (msgNotificationList == null || msgNotificationList.size() <= 0) {

            List<ZangiMessage> notificationMesssages = getStorageService().getUnreadMessages(zangiMessage.getChat());

            List<ZangiMessage> messages = new ArrayList<>();
            boolean showNotif = false;

            // The deleted message and delete-type messages are excluded. showNotif records whether
            // the deleted message was among the unread ones.
            for (ZangiMessage msg : notificationMesssages) {
                if (msg.getMsgId().equals(zangiMessage.getRel())) {
                    showNotif = true;
                } else {
                    if (msg.getMessageType() != MessageType.delete) {
                        messages.add(msg);
                    }
                }
            }

            // The notification is rebuilt only when the removed message was unread and others
            // remain. It is hidden when nothing remains. An unrelated delete with unread messages
            // left changes nothing.
            if (showNotif && messages.size() > 0) {
                Notification notification = getOfflineNotification(getMessageNotification(messages.get(0)), messages, true);
                SystemServiceManager.INSTANCE.getNotificationManager().notify(zangiMessage.getChat().hashCode(), notification);
            } else if (messages.size() == 0) {
                hideMsgNotificationFromDeleteConversation(zangiMessage.getChat());
            }

        } else {
            // Rebuild with an empty batch and delete true, so the view comes from the remaining
            // entries and the map is not extended.
            Notification notification = getOfflineNotification(getMessageNotification(msgNotificationList.get(0).getRealMessage()), new ArrayList<>(), true);
            SystemServiceManager.INSTANCE.getNotificationManager().notify(zangiMessage.getChat().hashCode(), notification);
        }
    }

    /**
     * Refreshes an active chat's notification after an edit whose rel names the edited message.
     * Matching group entries get the new message in place. Without entries, the view is rebuilt
     * from unread messages only when the edited one is among them. The rebuild uses delete false,
     * so a group chat gains an entry.
     */
    public void updateNotificationFromEditedMessage(ZangiMessage message) {
        Set<String> activeNotifSet = getActivNotificationsSet();

        if (message.getChat() == null || activeNotifSet == null || activeNotifSet.size() == 0 || !activeNotifSet.contains(message.getChat())) {
            return;
        }
        List<MsgNotification> msgNotificationList = groupMsgNotificationsMap.get(message.getChat());
        if (message.isGroup()) {
            if (msgNotificationList != null) {
                for (MsgNotification msgNotification : msgNotificationList) {
                    if (msgNotification.getRealMessage() != null && msgNotification.getRealMessage().getMsgId() != null &&
                            msgNotification.getRealMessage().getMsgId().equals(message.getRel())) {
                        msgNotification.setRealMessage(message);
                    }
                }
            }
        }
        if (msgNotificationList == null || msgNotificationList.size() <= 0) {
            List<ZangiMessage> notificationMesssages = getStorageService().getUnreadMessages(message.getChat());

            List<ZangiMessage> messages = new ArrayList<>();
            boolean showNotif = false;

            // Unlike the delete path, the matched message stays in the list. Only delete-type
            // messages are left out.
            for (ZangiMessage msg : notificationMesssages) {
                if (msg.getMsgId().equals(message.getRel())) {
                    showNotif = true;
                }
                if (msg.getMessageType() != MessageType.delete) {
                    messages.add(msg);
                }
            }

            if (showNotif && messages.size() > 0) {
                Notification notification = getOfflineNotification(getMessageNotification(messages.get(0)), messages, false);
                SystemServiceManager.INSTANCE.getNotificationManager().notify(message.getChat().hashCode(), notification);
            }
        } else {
            Notification notification = getOfflineNotification(getMessageNotification(msgNotificationList.get(0).getRealMessage()), new ArrayList<>(), true);
            SystemServiceManager.INSTANCE.getNotificationManager().notify(message.getChat().hashCode(), notification);
        }
    }

    /**
     * Builds the single instance. The folder is the parent of the app files directory. The wrapper
     * gets today's log file name only when file logging is on, otherwise null.
     */
    private Engine() {
        String DATA_FOLDER = MainApplication.Companion.getMainContext().getFilesDir().getParent();
        this.DATA_FOLDER = DATA_FOLDER;
        ProjectWrapper.init(DATA_FOLDER, Constants.B_WRITE_LOG_TO_FILE ? Log.getTodayLogName() : null);
    }

    /**
     * Main posting path. Message notifications go under the jid hash and are not shown while that
     * chat is open; above M the summary 111111 is then cancelled too. Badges are recalculated even
     * when nothing is shown. Below M, while combined entries exist, the notification replaces id
     * 122233 instead.
     */
    private void showNotification(int id, int drawableId, String tickerText, Object object) {
        Notification notification = getNotification(id, drawableId, tickerText, object, "");
        if (notification != null) {
            boolean show = true;
            int id_tmp = id;
            if (id == NOTIF_SMS_ID) {
                MsgNotification msgNotification = (MsgNotification) object;
                id_tmp = msgNotification.getJid().hashCode();
                if (ZangiEngine.getInstance().getMessagingService().getConversationManager().isConversationOpened(msgNotification.getJid())) {
                    show = false;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        android.app.NotificationManager _notificationManager = SystemServiceManager.INSTANCE.getNotificationManager();
                        _notificationManager.cancel(111111);
                    }
                }
            }

            // On devices DeviceManager flags, the badge count is given the notification itself. On
            // all others it is recalculated without it.
            if (DeviceManager.INSTANCE.isXiaomi()) {
                BadgeManager.INSTANCE.calculateMessageBadges(notification);
            } else {
                BadgeManager.INSTANCE.calculateMessageBadges();
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && offlineMsgNotificationsMapForUnderSDK_M.size() > 0) {
                id_tmp = 122233;
            }

            if (show) {
                SystemServiceManager.INSTANCE.getNotificationManager().notify(id_tmp, notification);
                SystemServiceManager.INSTANCE.acquirePartialWakeLock(100L);
            }
        }
    }
}
