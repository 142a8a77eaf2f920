/*
 * Search and display helpers for chats. getChatSearchList merges matching conversations, matching
 * phone contacts and matching stored messages into one list, with a header before each section,
 * for an adapter. getContactNameAsync turns a number string into a display name, trying the
 * contact list first, then the profile service, then parts of the input. getDisplayMessage uses
 * that name lookup to build localized text for service messages such as joins, kicks and group
 * calls. getUsername caches the account identity that decides whether a message is the user's own,
 * and setInfoText puts the built text on a TextView.
 */
package com.zalrebex.project.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchUtils {

    /**
     * Filled lazily by getUsername and never reset in this class, so the first non-null identity
     * read is kept for the life of the process.
     */
    public static String username;
    private static final String TAG = SearchUtils.class.getCanonicalName();

    /**
     * These strings are resolved once, when the class is first loaded, so the application's main
     * context must already exist at that moment.
     */
    private static final String addedSomeone = MainApplication.Companion.getMainContext().getString(R.string.member_you_added);
    private static final String someoneAddedMe = MainApplication.Companion.getMainContext().getString(R.string.member_added_you);
    private static final String someoneAddedSomebody = MainApplication.Companion.getMainContext().getString(R.string.member_added);
    private static final String removedSomeone = MainApplication.Companion.getMainContext().getString(R.string.member_you_kicked);
    private static final String someoneRemovedMe = MainApplication.Companion.getMainContext().getString(R.string.member_kicked_you);
    private static final String someoneRemovedSomebody = MainApplication.Companion.getMainContext().getString(R.string.member_kicked);
    private static final String meLeave = MainApplication.Companion.getMainContext().getString(R.string.member_you_left);
    private static final String someoneLeave = MainApplication.Companion.getMainContext().getString(R.string.member_left);
    private static final String meChangeName = MainApplication.Companion.getMainContext().getString(R.string.you_changed_name);
    private static final String someoneChangeName = MainApplication.Companion.getMainContext().getString(R.string.member_changed_name);
    private static final String deletedMessage = MainApplication.Companion.getMainContext().getString(R.string.deleted_message);
    private static final String youDeletedMessage = MainApplication.Companion.getMainContext().getString(R.string.you_deleted_dessage);
    private static final String meChangeAvatar = MainApplication.Companion.getMainContext().getString(R.string.you_changed_avatar);
    private static final String someoneChangeAvatar = MainApplication.Companion.getMainContext().getString(R.string.member_changed_avatar);
    private static final String contactJoinZangi = MainApplication.Companion.getMainContext().getString(R.string.just_joined_to);
    private static final String userCreateGroup = MainApplication.Companion.getMainContext().getString(R.string.user_create_group);
    private static final String youCreateGroup = MainApplication.Companion.getMainContext().getString(R.string.you_create_group);

    /**
     * Returns a mixed list. It holds TITLE_CHAT_CONTACTS and the sorted matching conversations,
     * then TITLE_OTHER_CONTACTS and the sorted matching contacts that have no conversation, then
     * TITLE_MESSAGES and the messages found by the storage search. A section's header is added
     * only when that section is non-empty.
     */
    public static List<Object> getChatSearchList(String query,  boolean removeLeftGroups) {
        List<Conversation> chatList = Engine.getInstance().getStorageService().getConversations();
        // With an empty query and no group filtering, every conversation is returned unfiltered,
        // with no headers.
        if (TextUtils.isEmpty(query) && !removeLeftGroups) {
            return new ArrayList<Object>(chatList);
        }

        List<Object> listForAdapter = new ArrayList<Object>();

        // Drops group chats whose actual member list does not contain the current user, so groups
        // the user has left are not offered. When getUsername returns null, no group is removed.
        if (removeLeftGroups) {
            Iterator<Conversation> iterator = chatList.iterator();

            while (iterator.hasNext()) {
                Conversation chat = iterator.next();

                if (chat.getZangiMessages() != null && chat.getZangiMessages().getMsg() != null) {
                    chat.getZangiMessages().getZangiMessageInfo();
                }

                if (removeLeftGroups && getUsername() != null) {
                    ChatMember mem = new ChatMember(getUsername(), MemberRole.OWNER);
                    if (chat.isGroup() && !chat.getZangiGroup().getActualMembers().contains(mem)) {
                        iterator.remove();
                    }
                }
            }
        }

        // This country code is passed to getE164WithoutPlus, which normalizes contact numbers into
        // the form used as keys in conversationMap.
        String countryCode = ZangiEngineUtils.getZipCode();

        List<ZangiMessage> zangiMessages = Engine.getInstance().getStorageService().getSearchMessages(query);
        Map<String, Conversation> conversationMap = new HashMap<String, Conversation>();
        List<String> contactConversationCheckerList = new ArrayList<String>();
        List<Contact> searchedContacts = new ArrayList<Contact>();
        List<Conversation> searchedConversation = new ArrayList<Conversation>();
        // A name matches when it starts with the query, or when any later word starts with it.
        // With query "an", "Anna" and "Mary Ann" match through the space-prefixed form, but "Joan"
        // does not.
        String queryLowerCase = query.toLowerCase();
        String spaceQuery = " " + queryLowerCase;
        // One-to-one chats whose names don't match are not dropped. They are stored by number in
        // conversationMap, so they can still be found below when a matching contact owns that
        // number.
        for (Conversation letter : chatList) {
            if (letter.isGroup()) {
                String name1 = letter.getName().toLowerCase();
                if (name1.startsWith(queryLowerCase) || name1.contains(spaceQuery)) {
                    searchedConversation.add(letter);
                }
                continue;
            }

            final String contactNumber = ZangiEngineUtils.getNumberFromJid(letter.getConversationJid());
            Profile zangiProfile = Engine.getInstance().getZangiProfileService().getUserProfile(contactNumber);
            if (zangiProfile != null) {
                if (!TextUtils.isEmpty(zangiProfile.getDisplayName())) {
                    String name = zangiProfile.getDisplayName().toLowerCase();
                    // The profile display name uses the word-prefix rule, but the
                    // conversation-name fallback uses a plain substring test, so query "oa"
                    // matches a conversation named "Joan".
                    if (name.startsWith(queryLowerCase) || name.contains(spaceQuery)) {
                        searchedConversation.add(letter);
                    } else {
                        String name1 = letter.getName().toLowerCase();
                        if (name1.contains(queryLowerCase) || name1.contains(spaceQuery)) {
                            searchedConversation.add(letter);
                        } else {
                            conversationMap.put(contactNumber, letter);
                        }
                    }
                } else {
                    String conversationName = letter.getName().toLowerCase();
                    if (conversationName.contains(queryLowerCase) || conversationName.contains(spaceQuery)) {
                        searchedConversation.add(letter);
                    } else {
                        conversationMap.put(contactNumber, letter);
                    }
                }
            } else {
                conversationMap.put(contactNumber, letter);
            }
        }

        // Phone contacts matching the query are used here only to recover one-to-one chats that
        // did not match by name.
        List<Contact> mileStoneList = ContactList.INSTANCE.searchContactsWithNumbers(query, 1, true);
        boolean searchedContact;
        List<String> founds = new ArrayList<String>();
        for (Contact contact : mileStoneList) {
            // A contact is listed under other contacts only when none of its numbers has an
            // unmatched conversation. If any number does, that conversation is listed instead, and
            // the contact is not listed.
            searchedContact = true;
            for (ContactNumber number : contact.getContactNumbers()) {
                final String numberE164 = ZangiEngineUtils.getE164WithoutPlus(number.getNumber(), countryCode, false);
                Conversation conversation = conversationMap.get(numberE164);
                if (conversation != null) {
                    // founds keeps each number once, so a conversation reached through two
                    // contacts or two numbers is added only once.
                    if (!founds.contains(numberE164)) {
                        founds.add(numberE164);
                    }
                    conversationMap.put(numberE164, conversation);
                    searchedContact = false;
                }
            }

            if (searchedContact) {
                searchedContacts.add(contact);
            }
        }


        for (String foundKey : founds) {
            searchedConversation.add(conversationMap.get(foundKey));
        }


        // Both lists are sorted by the natural ordering of Conversation and Contact, so the
        // insertion order above does not decide the final order.
        Collections.sort(searchedConversation);
        Collections.sort(searchedContacts);

        if (!searchedConversation.isEmpty()) {
            listForAdapter.add(ObjTypesEnum.TITLE_CHAT_CONTACTS);
            listForAdapter.addAll(searchedConversation);
        }
        if (!searchedContacts.isEmpty()) {
            listForAdapter.add(ObjTypesEnum.TITLE_OTHER_CONTACTS);
            listForAdapter.addAll(searchedContacts);
        }
        if (zangiMessages.size() > 0) {
            listForAdapter.add(ObjTypesEnum.TITLE_MESSAGES);
        }
        // Adding an empty message list adds nothing, so there is no TITLE_MESSAGES section without
        // messages.
        listForAdapter.addAll(zangiMessages);
        return listForAdapter;
    }

    /**
     * Resolves a name in this order: a contact found by number without its plus sign, or by email;
     * the profile cache; the profile service; and then the input's name part, the number or the
     * email. Any profile found, or null when none is found, is stored in the profile map.
     */
    public static String getContactNameAsync(final String numberWithFullName, final String email) {
        Log.info("getContactNameAsync ", "getContactNameAsync ----------------------------------------------------------------------------start");

        // Splits on a literal pipe. For example, "X|Ann" gives ["X", "Ann"], while input with no
        // pipe gives a single element, so array[1] is read only after a length check.
        String[] array = numberWithFullName.split("\\|");

        String nc = array[0];
        String number = ZangiEngineUtils.getNumberFromJidWithPlus(nc);

        String niceName = number;

        Contact c = ContactList.INSTANCE.getContactByFullNumberOrEmail(number.replace("+", ""), email);



        if (c != null) {
            niceName = c.getName();
        } else {
            String n = number.replace("+", "");
            // The in-memory profile map is checked before asking the profile service.
            Profile zangiProfile = ZangiEngine.getInstance().getZangiProfileService().getProfileFromMap(n);
            if (zangiProfile == null) {
                zangiProfile = ZangiEngine.getInstance().getZangiProfileService().getUserProfile(n);
            }
            if (zangiProfile != null) {
                ZangiEngine.getInstance().getZangiProfileService().putProfileInMap(number.replace("+", ""), zangiProfile);
                if (!TextUtils.isEmpty(zangiProfile.getDisplayName())) {
                    niceName = zangiProfile.getDisplayName();
                } else if (array.length > 1) {
                    niceName = array[1];
                }
            } else {
                ZangiEngine.getInstance().getZangiProfileService().putProfileInMap(number.replace("+", ""), null);
                if (array.length > 1) {
                    // When no profile exists, the part after the pipe is used only if the
                    // contact-upload flag is set. Otherwise the raw first part is used, not the
                    // plus-prefixed number.
                    if (Constants.IS_CONTACTS_SEND_TO_SERVER || numberWithFullName.isEmpty()) {
                        niceName = array[1];
                    } else {
                        niceName = array[0];
                    }
                } else if (!TextUtils.isEmpty(email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    niceName = email;
                }
            }
        }

        return niceName;
    }

    /**
     * Builds the text for service messages. It returns null when either argument is null, or when
     * the message type is not one of the handled cases.
     */
    public static String getDisplayMessage(Context mContext, ZangiMessage zm) {
        if (zm == null) {
            return null;
        }
        if (mContext == null) {
            return null;
        }
        String animacion = null;
        boolean selfFrom = false;
        boolean selfMsgInfo = false;
        // A message counts as the user's own when it is outgoing, or when its sender string
        // contains the cached username.
        if (!zm.isIncoming() || (zm.getFrom() != null && getUsername() != null && zm.getFrom().contains(getUsername()))) {
            selfFrom = true;
        }
        if (zm.getMsgInfo() != null && getUsername() != null && zm.getMsgInfo().contains(getUsername())) {
            selfMsgInfo = true;
        }

        String number = ZangiEngineUtils.getNumberFromJidWithPlus(zm.getFrom());
        String msgInfoNumber = ZangiEngineUtils.getNumberFromJidWithPlus(zm.getMsgInfo());
        // For group creation and deletion, the acting number is taken from the chat jid through
        // UIUtils, not from the sender.
        if (zm.getMessageType() == MessageType.group_create || zm.getMessageType() == MessageType.group_delete) {
            number = UIUtils.getGroupCreatorNumberFromJid(zm.getChat(), number);
        }
        // nameOf is the acting member and msgInfoNice is the member acted on. Both are resolved
        // before the switch, even for message types that use neither.
        String nameOf = getContactNameAsync(number, zm.getEmail());
        String msgInfoNice = getContactNameAsync(msgInfoNumber, "");
        switch (zm.getMessageType()) {
            case join:
                if (selfFrom) {
                    animacion = String.format(mContext.getString(R.string.member_you_added), msgInfoNice);
                } else {
                    if (selfMsgInfo) {
                        animacion = String.format(mContext.getString(R.string.member_added_you), nameOf);
                    } else {
                        animacion = String.format(mContext.getString(R.string.member_added), nameOf, msgInfoNice);
                    }
                }
                break;
            case kick:
                // Only the kick strings are formatted inside a try block. An exception there is
                // logged and gives null, while a format error in any other case propagates to the
                // caller.
                try {
                    if (selfFrom) {
                        animacion = String.format(mContext.getString(R.string.member_you_kicked), msgInfoNice);
                    } else {
                        if (selfMsgInfo) {
                            animacion = String.format(mContext.getString(R.string.member_kicked_you), nameOf);
                        } else {
                            animacion = String.format(mContext.getString(R.string.member_kicked), nameOf, msgInfoNice);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "kick_room: " + ex);
                    animacion = null;
                }
                break;
            case leave:
                if (selfFrom) {
                    animacion = mContext.getString(R.string.member_you_left);
                } else {
                    animacion = String.format(mContext.getString(R.string.member_left), msgInfoNice);
                }
                break;
            case changename:
                if (selfFrom) {
                    animacion = mContext.getString(R.string.you_changed_name);
                } else {
                    animacion = String.format(mContext.getString(R.string.member_changed_name), nameOf);
                }
                break;
            case change_avatar:
                if (selfFrom) {
                    animacion = mContext.getString(R.string.you_changed_avatar);
                } else {
                    animacion = String.format(mContext.getString(R.string.member_changed_avatar), nameOf);
                }
                break;
            case delete:
                if (selfFrom) {
                    animacion = mContext.getString(R.string.you_deleted_dessage);
                } else {
                    animacion = String.format(mContext.getString(R.string.deleted_message), nameOf);
                }
                break;
            case contact_join:
                // The joined user's text is taken straight from the message body, without a name
                // lookup.
                String join_user = zm.getMsg();
                animacion = join_user + " " + mContext.getString(R.string.just_joined_to);
                break;
            case group_create:
                // Whether the group was created by the user is decided by comparing the creator
                // number with the account's user number, not by selfFrom.
                if (!TextUtils.isEmpty(AppUserManager.INSTANCE.getUserNumber()) && number.equals(AppUserManager.INSTANCE.getUserNumber())) {
                    animacion = String.format(mContext.getString(R.string.you_create_group), nameOf);
                } else {
                    animacion = String.format(mContext.getString(R.string.user_create_group), nameOf);
                }
                break;
            case group_delete:
                if (!TextUtils.isEmpty(AppUserManager.INSTANCE.getUserNumber()) && number.equals(AppUserManager.INSTANCE.getUserNumber())) {
                    animacion = String.format(mContext.getString(R.string.you_delete_group), nameOf);
                } else {
                    animacion = String.format(mContext.getString(R.string.user_delete_group), nameOf);
                }
                break;
            case start_group_call:
                if (selfFrom) {
                    animacion = mContext.getString(R.string.you_started_group_call);
                } else {
                    animacion = String.format(mContext.getString(R.string.member_started_group_call), nameOf);
                }
                break;
            case end_group_call:
                animacion = mContext.getString(R.string.end_group_call);
                break;
            case join_group_call:
                if (selfFrom) {
                    animacion = mContext.getString(R.string.you_joined_group_call);
                } else {
                    animacion = String.format(mContext.getString(R.string.member_joined_group_call), nameOf);
                }
                break;
            case leave_group_call:
            // A declined group call is shown with the same text as leaving one.
            case decline_group_call:
                if (selfFrom) {
                    animacion = mContext.getString(R.string.you_leave_group_call);
                } else {
                    animacion = String.format(mContext.getString(R.string.member_leave_group_call), nameOf);
                }
                break;
            case balance_transfer:
                animacion = GeneralUtils.Companion.constructBalanceMessage(mContext, zm);
                break;
            default:
                // Unhandled types are only logged, so animacion stays null.
                Log.d(TAG, "Zangi message type ______________________________________" + zm.getMessageType().toString());
        }
        return animacion;
    }

    /**
     * Reads the identity from configuration on each call until a non-null value is found, and then
     * returns the cached value.
     */
    public static String getUsername() {
        if (username == null) {
            username = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        }
        return username;
    }

    /**
     * When no text can be built, the TextView keeps whatever it showed before.
     */
    public static void setInfoText(final Context mContext, final TextView tv, final ZangiMessage zm) {
        if (tv == null) {
            return;
        }

        final String animacion = getDisplayMessage(mContext, zm);
        if (animacion == null) {
            return;
        }

        // The text view may only be touched on the main thread
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            tv.setText(animacion);
        } else {
            // The posted update runs later on the main handler, so this method returns before the
            // text is set.
            MainApplication.Companion.getMainHandler().post(() -> tv.setText(animacion));
        }
    }
}
