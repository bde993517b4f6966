/*
 * Parses JID text once into localpart and domainpart, and keeps the original text, resource
 * included, as its string form.
 */
package com.brisafen.p.xmpp.jid;

/* An XMPP address: localpart@domainpart/resource, the localpart and resource optional. */
public class Jid {
    private final String localpart;
    private final String domainpart;
    private final String jid;

    private Jid(String localpart, String domainpart, String jid) {
        this.localpart = localpart;
        this.domainpart = domainpart;
        this.jid = jid;
    }

    public static Jid fromString(String jid) throws InvalidJidException {
        // Only the part before the first slash is checked; for alice@localhost/phone that is
        // alice@localhost.
        String bare = jid.split("/", 2)[0];
        // With no @, at is -1, so the whole bare text becomes the domain and the localpart is
        // empty.
        int at = bare.indexOf('@');
        String domain = bare.substring(at + 1);
        // Rejected cases: a leading @ as in @host, an empty domain as in alice@ or /res, and a
        // second @.
        if (at == 0 || domain.isEmpty() || domain.contains("@")) {
            throw new InvalidJidException("Invalid JID: " + jid);
        }
        return new Jid(at < 0 ? "" : bare.substring(0, at), domain, jid);
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomainpart() {
        return domainpart;
    }

    @Override
    public String toString() {
        return jid;
    }
}
