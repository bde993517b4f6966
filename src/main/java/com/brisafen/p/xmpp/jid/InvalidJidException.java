/*
 * Thrown by Jid.fromString when the text cannot be split into a usable localpart and domainpart.
 */
package com.brisafen.p.xmpp.jid;

public class InvalidJidException extends Exception {
    public InvalidJidException(String message) {
        super(message);
    }
}
