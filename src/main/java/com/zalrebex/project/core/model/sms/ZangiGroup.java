/*
 * Holds one group chat's local record and converts it between a database row, incoming JSON or
 * signaling payloads, and the outgoing JSON objects sent for group info and group creation.
 * Pending sync work is kept as an EnumSet of GroupState flags, which is packed into an int bitmask
 * (bit n for ordinal n) when the stored state is read and unpacked when the group is built from a
 * cursor. The member list and the MemberConfiguration are each loaded lazily on first access, from
 * storage by the group's row id and from the configuration DAO by its stored id, and each load is
 * tried at most once. Member helpers all work on that one list; DELETED-role members stay in it
 * but are filtered out of the actual-member view.
 */
package com.zalrebex.project.core.model.sms;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.Signaling.SignalingGroupInfo;
import com.zalrebex.project.core.dataaccess.dao.MemberConfigurationDAO;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

public class ZangiGroup implements Serializable {
    private static final String TAG = ZangiGroup.class.getCanonicalName();

    /**
     * Sync flags for a group; each constructor value equals the constant's declaration position,
     * so value and ordinal agree and either can index the bitmask.
     */
    public enum GroupState {
        SYNCED(0), INFO_NEEDED(1), GROUP_CREATED(2),
        MEMBER_ADDED(3), MEMBER_REMOVED(4), NAME_CHANGED(5),
        AVATAR_CHANGED(6), LEAVED(7), AVATAR_CHANGED_FIRST_TIME(8), DELETED(9);

        private final int value;
        private static GroupState[] allValues = GroupState.values();

        GroupState(final int newValue) {
            value = newValue;
        }

        /**
         * Indexes the cached values() array by position, so an index outside 0..9 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static GroupState fromOrdinal(int index) {
            return allValues[index];
        }

        public int getOrdinal() {
            return value;
        }

    }

    private ChatMember chatMemberses;
    private Conversation conversation;
    private String avatar;

    /**
     * Room uid shared with the server; it also names the avatar folder under the group chat
     * directory.
     */
    private String filedUid;
    private String filedName = "";
    private String filedStatus = "";

    private int filedType;
    private String members;

    /**
     * -1 means the group has no database row, and getAllMembers then skips the storage lookup.
     */
    private long filedId = -1;

    private MemberConfiguration configuration;
    /**
     * Row id of the stored MemberConfiguration; getConfiguration sets it to -1 after its one
     * lookup. Groups not built from a cursor keep 0 here.
     */
    private long configId = 0;

    /**
     * Unpacks a bitmask into enum constants by bit position, the inverse of encode. Example: 33
     * has trailing-zero count 0, so SYNCED is added and bit 1 is cleared, leaving 32; its
     * trailing-zero count is 5, so NAME_CHANGED is added and the loop ends at 0.
     */
    @JsonIgnore
    private static <E extends Enum<E>> EnumSet<E> decode(final int i, final Class<E> enumType) {
        try {
            // Get the values() method for the enum class
            final Method values = enumType.getMethod("values");

            // Invoke the values() method.
            final E[] constants = (E[]) values.invoke(null);

            // Prepare the Set to return.
            EnumSet<E> set = EnumSet.noneOf(enumType);

            // To hold next one bit.
            int nextOne;

            // We will turn off this bit after
            // processing.
            int lastOneBit;

            // Remember i as temp because
            // we will process it.
            int temp = i;

            // Loop until no bit is set.
            while (temp != 0) {
                // Get the next one bit.
                nextOne = Integer.numberOfTrailingZeros(temp);
                // Process the one bit.
                lastOneBit = Integer.lowestOneBit(temp);
                // Clearing the lowest set bit is what moves the loop on; without it the same bit
                // would be found forever.
                temp ^= lastOneBit;
                // Add the corresponding enum to set.
                set.add(constants[nextOne]);
            }

            return set;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets bit ordinal() for each constant. Example: {SYNCED, NAME_CHANGED} gives 1 | 32 = 33. It
     * works only while an enum has at most 31 constants.
     */
    @JsonIgnore
    public static <E extends Enum<E>> int encode(EnumSet<E> set) {
        int i = 0;
        for (E e : set) {
            i |= 1 << e.ordinal();
        }
        return i;
    }

    /**
     * Live set of pending sync flags; the add, remove and lookup helpers lock on this object.
     */
    private EnumSet<GroupState> stateInt = EnumSet.noneOf(GroupState.class);

    private long avatarSize;

    @JsonIgnore
    private List<ChatMember> membersAll = new ArrayList<>();
    /**
     * Flag for the lazy member load: 0 means not yet tried, -1 means tried, whether or not rows
     * were found.
     */
    private long allMembersId = 0;

    private Boolean syncProfile;

    private long recentId = -1;

    /**
     * Stored form of the state set, the bitmask produced by encode.
     */
    @JsonIgnore
    public int getFiledState() {
        return encode(stateInt);
    }

    @JsonIgnore
    private void setFiledState(int state) {
        this.stateInt = decode(state, GroupState.class);
    }

    @JsonIgnore
    public int getFiledType() {
        return filedType;
    }

    @JsonIgnore
    private void setFiledType(int fileType) {
        this.filedType = fileType;
    }

    @JsonIgnore
    public String getMembers() {
        return members;
    }

    @JsonIgnore
    public void setMembers(String members) {
        this.members = members;
    }

    public ZangiGroup() {
    }

    @JsonIgnore
    public ChatMember getMe() {
        if (getActualMembers() == null) return null;

        for (ChatMember chatMember : getActualMembers()) {
            if (chatMember.getNumber().equals(AppUserManager.INSTANCE.getUserNumber())) {
                return chatMember;
            }
        }
        return null;
    }

    /**
     * First non-deleted member with the OWNER role, or null.
     */
    ChatMember getOwner() {
        if (getActualMembers() != null) {
            for (ChatMember chatMember : getActualMembers()) {
                if (chatMember.getMemberType().equals(MemberRole.OWNER)) {
                    return chatMember;
                }
            }
        }
        return null;
    }

    @JsonIgnore
    public Conversation getConversation() {
        return conversation;
    }

    @JsonIgnore
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @JsonIgnore
    public String getAvatar() {
        return avatar;
    }

    @JsonIgnore
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Reads one group row by column name. The state int is unpacked into the flag set, the
     * sync-profile column counts as true only when it equals 1, and the configuration id is stored
     * so getConfiguration can load it later.
     */
    public ZangiGroup(Cursor cursor) {

        int groupId = cursor.getColumnIndex("g_group_id");
        int groupName = cursor.getColumnIndex("g_name");
        int groupUid = cursor.getColumnIndex("g_uid");
        int groupStateInt = cursor.getColumnIndex("g_state");
        int groupStatus = cursor.getColumnIndex("g_status");
        int groupMembers = cursor.getColumnIndex("g_members");
        int groupAvatar = cursor.getColumnIndex("g_avatar");
        int groupType = cursor.getColumnIndex("g_type");
        int groupConfigurationId = cursor.getColumnIndex("g_configuration_id");
        int groupSyncProfile = cursor.getColumnIndex("g_syncProfile");
        int recentId = cursor.getColumnIndex("g_recent_id");

        setFiledId(cursor.getLong(groupId));
        setFiledName(cursor.getString(groupName));
        setFiledUid(cursor.getString(groupUid));
        setFiledState(cursor.getInt(groupStateInt));
        setFiledStatus(cursor.getString(groupStatus));
        setMembers(cursor.getString(groupMembers));
        setAvatar(cursor.getString(groupAvatar));
        setFiledType(cursor.getInt(groupType));
        setSyncProfile(cursor.getInt(groupSyncProfile) == 1);
        setRecentId(cursor.getInt(recentId));
        configId = cursor.getLong(groupConfigurationId);
    }

    /**
     * Builds an unsaved group from received JSON; every member is added with its list's role, in
     * the order members, admins, owners, and empty numbers are skipped. No duplicate check is made
     * across lists.
     */
    public ZangiGroup(ZangiGroupChatJson jsonObj) {
        if (jsonObj != null) {
            this.filedUid = jsonObj.getRoomUid();
            this.filedName = jsonObj.getTitle();
            this.filedStatus = jsonObj.getDescription();
            this.avatarSize = jsonObj.getAvatarSize();
            for (String participantNumber : jsonObj.getMembers()) {
                if (participantNumber.length() > 0)
                    getAllMembers().add(new ChatMember(participantNumber, MemberRole.MEMBER));
            }
            for (String participantNumber : jsonObj.getAdmins()) {
                if (participantNumber.length() > 0)
                    getAllMembers().add(new ChatMember(participantNumber, MemberRole.ADMIN));
            }
            for (String participantNumber : jsonObj.getOwners()) {
                if (participantNumber.length() > 0)
                    getAllMembers().add(new ChatMember(participantNumber, MemberRole.OWNER));
            }
        }
    }

    /**
     * Same mapping as the JSON constructor, except that the avatar size arrives as a string and is
     * parsed only when it is non-null and non-empty, so a non-numeric value throws
     * NumberFormatException.
     */
    public ZangiGroup(SignalingGroupInfo jsonObj) {
        if (jsonObj != null) {
            this.filedUid = jsonObj.getRoomUid();
            this.filedName = jsonObj.getTitle();
            this.filedStatus = jsonObj.getDesc();
            if (jsonObj.getAvatarSize() != null && !jsonObj.getAvatarSize().equals(""))
                this.avatarSize = Long.valueOf(jsonObj.getAvatarSize());
            for (String participantNumber : jsonObj.getMembers()) {
                if (participantNumber.length() > 0)
                    getAllMembers().add(new ChatMember(participantNumber, MemberRole.MEMBER));
            }
            for (String participantNumber : jsonObj.getAdmins()) {
                if (participantNumber.length() > 0)
                    getAllMembers().add(new ChatMember(participantNumber, MemberRole.ADMIN));
            }
            for (String participantNumber : jsonObj.getOwners()) {
                if (participantNumber.length() > 0)
                    getAllMembers().add(new ChatMember(participantNumber, MemberRole.OWNER));
            }
        }
    }

    /**
     * Falls back to "Group" for both null and empty names, while the to-JSON methods replace only
     * null.
     */
    public String getName() {
        if (filedName == null || filedName.equals("")) {
            return "Group";
        }
        return filedName;
    }

    @JsonIgnore
    public Long getFiledId() {
        return filedId;
    }

    @JsonIgnore
    public void setFiledId(Long filedId) {
        this.filedId = filedId;
    }

    @JsonIgnore
    public String getFiledUid() {
        return this.filedUid;
    }

    @JsonIgnore
    public void setFiledUid(String filedUid) {
        this.filedUid = filedUid;
    }

    @JsonIgnore
    public String getFiledName() {
        return this.filedName;
    }

    @JsonIgnore
    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    @JsonIgnore
    public String getFiledStatus() {
        return this.filedStatus;
    }

    @JsonIgnore
    public void setFiledStatus(String filedStatus) {
        this.filedStatus = filedStatus;
    }

    /**
     * Loads the configuration once, on the first call that finds it unset; configId is then set to
     * -1, so a null result is never retried.
     */
    public MemberConfiguration getConfiguration() {
        if (this.configuration == null && configId != -1) {
            synchronized (this) {
                configuration = MemberConfigurationDAO.INSTANCE.getByDbId(configId);
                configId = -1;
            }
        }
        return this.configuration;
    }

    public void setConfiguration(MemberConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Wraps the number in a MEMBER-role ChatMember; whether a match is found therefore depends on
     * how ChatMember.equals compares members.
     */
    @JsonIgnore
    public boolean containsMember(String chatMember) {
        return chatMember != null && containsMember(new ChatMember(chatMember, MemberRole.MEMBER));
    }

    @JsonIgnore
    private boolean containsMember(ChatMember chatMember) {
        return chatMember != null && getAllMembers().contains(chatMember);
    }

    /**
     * Builds the key sent for a member: the bare number, or "number|email" when the stored contact
     * has an email.
     */
    @JsonIgnore
    private static String getMemberKey(String number) {
        ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(number, null);
        if (contactNumber != null) {
            if (TextUtils.isEmpty(contactNumber.getEmail())) {
                return number;
            } else {
                return number + "|" + contactNumber.getEmail();
            }
        }

        // With no stored contact, the number can still get an email suffix when it equals the
        // configured identity user name and an identity email is set.
        String displayName = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        String identityEmail = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "");
        if (displayName.equals(number) && !(TextUtils.isEmpty(identityEmail))) {
            return number + "|" + identityEmail;
        }

        return number;
    }

    /**
     * Owners go to the owners list and all other roles, DELETED included, go to the members list,
     * each as a key from getMemberKey.
     */
    @JsonIgnore
    public static GroupInfoJson toGroupInfoJsonObj(ZangiGroup groupChatObj) {
        GroupInfoJson json = new GroupInfoJson();
        json.setTitle(groupChatObj.getFiledName() == null ? "Group" : groupChatObj.getFiledName());
        json.setDescription(groupChatObj.getFiledStatus() == null ? "" : groupChatObj.getFiledStatus());
        json.setType(groupChatObj.getFiledType());
        json.setRoomUid(groupChatObj.getFiledUid());
        json.setAvatarSize(groupChatObj.getAvatarSize());
        json.setEmail(ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));

        for (ChatMember chatMember : groupChatObj.getAllMembers()) {
            if (chatMember.getMemberType() == MemberRole.OWNER)
                json.getOwners().add(getMemberKey(ZangiEngineUtils.getNumberFromJid(chatMember.getMemberJid())));
            else
                json.getMembers().add(getMemberKey(ZangiEngineUtils.getNumberFromJid(chatMember.getMemberJid())));
        }
        return json;
    }

    /**
     * Same split as toGroupInfoJsonObj but with plain numbers taken from each member's jid, and
     * the role field fixed to ADMIN's ordinal.
     */
    @JsonIgnore
    public static ZangiGroupChatJson toJsonObj(ZangiGroup groupChatObj) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setTitle(groupChatObj.getFiledName() == null ? "Group" : groupChatObj.getFiledName());
        json.setDescription(groupChatObj.getFiledStatus() == null ? "" : groupChatObj.getFiledStatus());
        json.setType(groupChatObj.getFiledType());
        json.setRoomUid(groupChatObj.getFiledUid());
        json.setAvatarSize(groupChatObj.getAvatarSize());
        json.setEmail(ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
        json.setRole(MemberRole.ADMIN.ordinal());
        for (ChatMember chatMember : groupChatObj.getAllMembers()) {
            if (chatMember.getMemberType() == MemberRole.OWNER)
                json.getOwners().add(ZangiEngineUtils.getNumberFromJid(chatMember.getMemberJid()));
            else
                json.getMembers().add(ZangiEngineUtils.getNumberFromJid(chatMember.getMemberJid()));
        }
        return json;
    }

    /**
     * Only ADMIN and MEMBER roles are sent, into their own lists; OWNER and DELETED members are
     * left out of the create request.
     */
    @JsonIgnore
    public static SendCreateGroupJson toJsonObjForCreateGroup(ZangiGroup groupChatObj) {
        SendCreateGroupJson json = new SendCreateGroupJson();
        json.setTitle(groupChatObj.getFiledName() == null ? "Group" : groupChatObj.getFiledName());
        json.setDescription(groupChatObj.getFiledStatus() == null ? "" : groupChatObj.getFiledStatus());
        json.setType(groupChatObj.getFiledType());
        json.setRoomUid(groupChatObj.getFiledUid());
        json.setAvatarSize(groupChatObj.getAvatarSize());
        json.setEmail(ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));

        for (ChatMember chatMember : groupChatObj.getAllMembers()) {
            if (chatMember.getMemberType() == MemberRole.ADMIN)
                json.getAdmins().add(ZangiEngineUtils.getNumberFromJid(chatMember.getMemberJid()));
            else if (chatMember.getMemberType() == MemberRole.MEMBER)
                json.getMembers().add(ZangiEngineUtils.getNumberFromJid(chatMember.getMemberJid()));
        }
        return json;
    }

    /**
     * Returns the live list, so callers' adds and removes change the group directly. Storage is
     * queried only when the list is empty, the load has not been tried, and the group has a row
     * id.
     */
    @JsonIgnore
    public List<ChatMember> getAllMembers() {
        if (allMembersId != -1 && (membersAll == null || membersAll.size() == 0)) {
            synchronized (this) {
                if (filedId != -1) {
                    membersAll = ZangiEngine.getInstance().getStorageService().getAllMembersByGroupId(filedId);
                }
                // Set even when filedId is -1, so a group saved later will not load its members
                // through this method.
                allMembersId = -1;
            }
        }

        return membersAll;
    }

    /**
     * Builds a new list on every call, leaving out DELETED-role members; changes to it do not
     * reach the group.
     */
    @JsonIgnore
    public List<ChatMember> getActualMembers() {
        List<ChatMember> members = new ArrayList();
        for (ChatMember member : getAllMembers()) {
            if (member.getMemberType() != MemberRole.DELETED) {
                members.add(member);
            }
        }
        return members;
    }

    @JsonIgnore
    public void setAllMembers(List<ChatMember> membersAll) {
        this.membersAll = membersAll;
    }

    /**
     * Replaces the whole member list, the same as setAllMembers.
     */
    @JsonIgnore
    public void setActualMembers(List<ChatMember> membersAll) {
        this.membersAll = membersAll;
    }

    /**
     * Membership is judged by ChatMember.equals; adding an equal member does nothing.
     */
    @JsonIgnore
    public void addMember(ChatMember member) {
        if (!getAllMembers().contains(member)) {
            getAllMembers().add(member);
        }
    }

    /**
     * Removes every entry equal to the given member, not just the first one.
     */
    @JsonIgnore
    public void removeMember(ChatMember member) {
        ListIterator<ChatMember> iterator = getAllMembers().listIterator();

        while (iterator.hasNext()) {
            if (iterator.next().equals(member))
                iterator.remove();
        }
    }


    @JsonIgnore
    public long getAvatarSize() {
        return avatarSize;
    }

    @JsonIgnore
    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    @JsonIgnore
    public void setGroupChatMember(ChatMember chatMemberses) {
        this.chatMemberses = chatMemberses;
    }

    /**
     * Linear scan of the flag set; locking keeps it from overlapping the add and remove helpers.
     */
    @JsonIgnore
    public synchronized boolean isStateExist(GroupState _state) {
        boolean isExist = false;
        for (GroupState state : getStateSet()) {
            if (state == _state) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    @JsonIgnore
    public synchronized void addToStateSet(GroupState _state) {
        stateInt.add(_state);
    }

    @JsonIgnore
    public synchronized void removeFromStateSet(GroupState _state) {
        stateInt.remove(_state);
    }

    /**
     * Returns the live set without locking or copying.
     */
    @JsonIgnore
    public EnumSet<GroupState> getStateSet() {
        return stateInt;
    }

    @JsonIgnore
    public void setStateInt(EnumSet<GroupState> stateInt) {
        this.stateInt = stateInt;
    }

    /**
     * True only when neither LEAVED nor DELETED is set, since isKicked already covers DELETED.
     */
    public Boolean isActive() {
        return !(isDeleted() || isKicked());
    }

    /**
     * Returns true when GROUP_CREATED is not among the pending flags.
     */
    public Boolean isCreated() {
        return !isStateExist(GroupState.GROUP_CREATED);
    }

    /**
     * While creation is still pending, or a first-time avatar change is already set, the change is
     * recorded as AVATAR_CHANGED_FIRST_TIME; otherwise it is recorded as AVATAR_CHANGED.
     */
    @JsonIgnore
    public void addChangeGroupAvatarState() {
        if (isStateExist(GroupState.GROUP_CREATED) || isStateExist(GroupState.AVATAR_CHANGED_FIRST_TIME)) {
            addToStateSet(GroupState.AVATAR_CHANGED_FIRST_TIME);
        } else {
            addToStateSet(GroupState.AVATAR_CHANGED);
        }
    }

    @JsonIgnore
    public void removeChangeGroupAvatarState() {
        removeFromStateSet(GroupState.AVATAR_CHANGED_FIRST_TIME);
        removeFromStateSet(GroupState.AVATAR_CHANGED);
    }

    /**
     * Reads the field directly, not getConfiguration, so an unloaded configuration yields MEMBER.
     */
    @JsonIgnore
    public MemberRole getDefaultMemberRole() {
        if (configuration == null) {
            return MemberRole.MEMBER;
        }
        if (configuration.getAdminState() == AdminState.ALL_ADMIN) {
            return MemberRole.ADMIN;
        }
        return MemberRole.MEMBER;
    }

    /**
     * Fills a new group: the current user becomes owner and each participant becomes a MEMBER
     * tagged with the new uid.
     */
    @JsonIgnore
    public void createGroupChat(List<ContactNumber> participants, String groupName, String groupStatus) {
        String number = ZangiEngineUtils.getCurrentRegisteredUserId(null);
        String zipcode = ZangiEngineUtils.getZipCode(null);
        if (number != null) {
            // The uid is "gid", the current time in milliseconds, "-" and the user's number. When
            // the number is null, the uid stays unset and the members get a null group uid.
            filedUid = "gid" + System.currentTimeMillis() + "-" + number;
            ChatMember chatMember = new ChatMember(number, MemberRole.OWNER);
            chatMember.setGroupUid(filedUid);
            getAllMembers().add(chatMember);
        } else {
            Log.e(TAG, "!!!!!!!!!!!! IDENTITTY DISPLAY NAME IS NULL");
        }
        setFiledName(groupName);
        setFiledStatus(groupStatus);
        // A participant with an E.164 number uses it; any other is converted with the local zip
        // code and dropped if that fails, and duplicates are skipped by addMember.
        for (ContactNumber participantNumber : participants) {
            if (participantNumber.getE164Number() != null) {
                ChatMember chatMember = new ChatMember(participantNumber.getE164Number(), MemberRole.MEMBER);
                chatMember.setGroupUid(filedUid);
                chatMember.setMemberEmail(participantNumber.getEmail());
                addMember(chatMember);
            } else {
                String e164PhoneNumberWithoutPlus = ZangiEngineUtils.getE164WithoutPlus(participantNumber.getNumber(), zipcode, false);
                if (e164PhoneNumberWithoutPlus != null) {
                    ChatMember chatMember = new ChatMember(e164PhoneNumberWithoutPlus, MemberRole.MEMBER);
                    chatMember.setGroupUid(filedUid);
                    chatMember.setMemberEmail(participantNumber.getEmail());
                    addMember(chatMember);
                }
            }
        }
    }

    /**
     * Always the file avatar.png inside a folder named after the uid.
     */
    @JsonIgnore
    public String getAvatarDir() {
        return PathManager.INSTANCE.getGROUP_CHAT_DIR() + filedUid + "/avatar.png";
    }

    @JsonIgnore
    public Boolean isDeleted() {
        return isStateExist(GroupState.DELETED) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * True for both LEAVED and DELETED.
     */
    @JsonIgnore
    public Boolean isKicked() {
        return isStateExist(GroupState.LEAVED) || isStateExist(GroupState.DELETED) ? Boolean.TRUE : Boolean.FALSE;
    }

    @JsonIgnore
    public Boolean isAvatarExist() {
        return new File(getAvatarDir()).exists();
    }

    /**
     * The result of delete is not checked.
     */
    @JsonIgnore
    public void removeAvatar() {
        File file = new File(getAvatarDir());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * An unset value counts as false.
     */
    public boolean isSyncProfile() {
        if (syncProfile == null) return false;
        return syncProfile;
    }


    public void setSyncProfile(boolean syncProfile) {
        this.syncProfile = syncProfile;
    }

    public long getRecentId() {
        return recentId;
    }

    public void setRecentId(long recentId) {
        this.recentId = recentId;
    }
}
