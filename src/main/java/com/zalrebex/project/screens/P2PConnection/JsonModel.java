package com.zalrebex.project.screens.P2PConnection;

import java.util.List;

/**
 * The first packet of a chat move: the group chats, the text messages and how many messages will
 * come in all.
 */
public class JsonModel {
    private List<ConversationP2P> conversations;
    private List<ZangiMessageP2P> messages;
    private int messageCount;

    public List<ConversationP2P> getConversations() { return conversations; }
    public void setConversations(List<ConversationP2P> conversations) { this.conversations = conversations; }
    public List<ZangiMessageP2P> getMessages() { return messages; }
    public void setMessages(List<ZangiMessageP2P> messages) { this.messages = messages; }
    public int getMessageCount() { return messageCount; }
    public void setMessageCount(int messageCount) { this.messageCount = messageCount; }
}
