/*
 * Pairs an account with a contact and keeps their messages in a mutable list that getMessages
 * hands out directly. XmppConnectionService.sendMessage appends to that list. getNextEncryption
 * always gives ENCRYPTION_NONE.
 */
package com.brisafen.p.entities;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final Account account;
    private final Contact contact;
    private final List<Message> messages = new ArrayList<>();

    public Conversation(Account account, Contact contact) {
        this.account = account;
        this.contact = contact;
    }

    public Account getAccount() {
        return account;
    }

    public Contact getContact() {
        return contact;
    }

    public int getNextEncryption() {
        return Message.ENCRYPTION_NONE;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
