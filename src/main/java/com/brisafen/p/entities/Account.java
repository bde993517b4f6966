/*
 * Holds an account's JID and the password string given to the XMPP server. Both are fixed at
 * construction. Equality is by object identity, since equals is not overridden.
 */
package com.brisafen.p.entities;

import com.brisafen.p.xmpp.jid.Jid;

public class Account {
    private final Jid jid;
    private final String password;

    /* password: the SHA-1 hex of the user's password, which is also the XMPP password */
    public Account(Jid jid, String password) {
        this.jid = jid;
        this.password = password;
    }

    public Jid getJid() {
        return jid;
    }

    public String getPassword() {
        return password;
    }
}
