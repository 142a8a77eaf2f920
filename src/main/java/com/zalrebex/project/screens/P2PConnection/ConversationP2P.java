package com.zalrebex.project.screens.P2PConnection;

/**
 * A group chat as sent to the other phone when chats are moved: its jid, name and members
 * (encoded by P2PUtils.getGroupMemberNumbersEncode).
 */
public class ConversationP2P {
    private String uid;
    private String name;
    private String members;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMembers() { return members; }
    public void setMembers(String members) { this.members = members; }
}
