/*
 * Keeps one Conversation in a static instance created at class load. One screen sets it and the
 * next reads it back; it is null until first set.
 */
package com.brisafen.p.cu;

import com.brisafen.p.entities.Conversation;

/* Hands the open Conversation from one screen to the next. */
public class Singleton {
    private static final Singleton instance = new Singleton();
    private Conversation conv;

    public static Singleton getInstance() {
        return instance;
    }

    public Conversation getConv() {
        return conv;
    }

    public void setConv(Conversation conv) {
        this.conv = conv;
    }
}
