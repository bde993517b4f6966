/*
 * An outgoing chat message holding the conversation that XmppConnectionService uses to find the
 * account and contact, the text sent as the stanza body, and an encryption code, where 0 means
 * none.
 */
package com.brisafen.p.entities;

public class Message {
    public static final int ENCRYPTION_NONE = 0;

    private final Conversation conversation;
    private final String body;
    private final int encryption;

    public Message(Conversation conversation, String body, int encryption) {
        this.conversation = conversation;
        this.body = body;
        this.encryption = encryption;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public String getBody() {
        return body;
    }
}
