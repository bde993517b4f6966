/*
 * Wraps the JID of the other party in a conversation, fixed at construction.
 */
package com.brisafen.p.entities;

import com.brisafen.p.xmpp.jid.Jid;

public class Contact {
    private final Jid jid;

    public Contact(Jid jid) {
        this.jid = jid;
    }

    public Jid getJid() {
        return jid;
    }
}
