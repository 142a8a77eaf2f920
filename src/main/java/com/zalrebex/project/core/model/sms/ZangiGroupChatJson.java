/*
 * Plain data carrier for a group chat exchanged as JSON: room uid, title, description, avatar
 * size, type, role, three number lists split by role, and per-member permission ints, plus a
 * helper that serializes it with Jackson.
 */
package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.utils.Log;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZangiGroupChatJson implements Serializable {
    private static final String TAG = ZangiGroupChatJson.class.getCanonicalName();

    /**
     * Request id carried with the payload; the shown conversions never set it.
     */
    private String requestId;
    private String roomUid;
    private String title;
    private String description;
    private long avatarSize;
    private int type;
    /**
     * ZangiGroup.toJsonObj sets this to MemberRole.ADMIN's ordinal.
     */
    private int role;
    /**
     * The three lists start empty so callers can append without a null check; each ZangiGroup
     * conversion adds to them through the getters.
     */
    private List<String> members = new ArrayList<>();
    private List<String> admins = new ArrayList<>();
    private List<String> owners = new ArrayList<>();

    private String email;

    /**
     * Permission ints carried as plain numbers; the shown conversions neither read nor set them.
     */
    private int memberAddMember;
    private int memberEditName;
    private int memberEditAvatar;

    /**
     * The shown conversions leave this at 0.
     */
    private int allAdmins;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> users) {
        this.members = users;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getMemberAddMember() {
        return memberAddMember;
    }

    public void setMemberAddMember(int memberAddMember) {
        this.memberAddMember = memberAddMember;
    }

    public int getMemberEditName() {
        return memberEditName;
    }

    public void setMemberEditName(int memberEditName) {
        this.memberEditName = memberEditName;
    }

    public int getMemberEditAvatar() {
        return memberEditAvatar;
    }

    public void setMemberEditAvatar(int memberEditAvatar) {
        this.memberEditAvatar = memberEditAvatar;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public void setAdmins(List<String> admins) {
        this.admins = admins;
    }

    public List<String> getOwners() {
        return owners;
    }

    public void setOwners(List<String> owners) {
        this.owners = owners;
    }

    public int getAllAdmins() {
        return allAdmins;
    }

    public void setAllAdmins(int allAdmins) {
        this.allAdmins = allAdmins;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Creates a new ObjectMapper on each call and serializes every property reachable through
     * getters. A failure is logged and null is returned, so callers must handle a null string.
     */
    @JsonIgnore
    public static String toJsonString(ZangiGroupChatJson jsonObj) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonInString = null;
        try {
            jsonInString = mapper.writeValueAsString(jsonObj);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return jsonInString;
    }

}
