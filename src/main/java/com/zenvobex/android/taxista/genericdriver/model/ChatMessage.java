/*
 * A data holder for one message, built through chained setters. id, bytes, fileName, typeMessage,
 * createdAt and sender can be read back; type, recipients and recipientsAck have setters only.
 */
package com.zenvobex.android.taxista.genericdriver.model;

/**
 * One chat message: text in bytes (type_message 1) or an audio clip named by fileName (type_message
 * 0). Setters return this.
 */
public class ChatMessage {

    private String id;
    /**
     * Text content held as a String, not as a byte array.
     */
    private String bytes;
    private String fileName;
    private int type;
    private int typeMessage;
    /**
     * Kept as a String; nothing here parses the date.
     */
    private String createdAt;
    /**
     * Integer[] rather than int[], so entries can be null. The setters store the given arrays
     * themselves, not copies.
     */
    private Integer[] recipientsAck;
    private Integer[] recipients;
    private ChatUser sender;

    public String getId() {
        return id;
    }

    public ChatMessage setId(String id) {
        this.id = id;
        return this;
    }

    public String getBytes() {
        return bytes;
    }

    public ChatMessage setBytes(String bytes) {
        this.bytes = bytes;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public ChatMessage setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ChatMessage setType(int type) {
        this.type = type;
        return this;
    }

    public int getTypeMessage() {
        return typeMessage;
    }

    public ChatMessage setTypeMessage(int typeMessage) {
        this.typeMessage = typeMessage;
        return this;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public ChatMessage setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public ChatMessage setRecipientsAck(Integer[] recipientsAck) {
        this.recipientsAck = recipientsAck;
        return this;
    }

    public ChatMessage setRecipients(Integer[] recipients) {
        this.recipients = recipients;
        return this;
    }

    public ChatUser getSender() {
        return sender;
    }

    public ChatMessage setSender(ChatUser sender) {
        this.sender = sender;
        return this;
    }
}
