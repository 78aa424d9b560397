/*
 * A plain holder for one conversation row, filled through chained setters. Only updatedAt,
 * inConversation and receiver can be read back; id and sender have setters only.
 */
package com.zenvobex.android.taxista.genericdriver.model;

/**
 * One conversation of the chat list; the receiver is the other party. Setters return this.
 */
public class ChatListItem {

    private String id;
    /**
     * Kept as a String; nothing here parses it.
     */
    private String updatedAt;
    private boolean inConversation;
    private ChatUser sender;
    private ChatUser receiver;

    public ChatListItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public ChatListItem setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public boolean isInConversation() {
        return inConversation;
    }

    public ChatListItem setInConversation(boolean inConversation) {
        this.inConversation = inConversation;
        return this;
    }

    public ChatListItem setSender(ChatUser sender) {
        this.sender = sender;
        return this;
    }

    public ChatUser getReceiver() {
        return receiver;
    }

    public ChatListItem setReceiver(ChatUser receiver) {
        this.receiver = receiver;
        return this;
    }
}
