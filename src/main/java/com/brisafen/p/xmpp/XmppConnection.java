/*
 * Connects on the first sendMessage and keeps the socket for every later message. The connect
 * sequence is fixed: open the stream and read its features, authenticate, open a second stream,
 * bind, and only then write message stanzas. Reader and writer share the one socket. All reads go
 * through readUntil, and nothing is read once binding is done.
 */
package com.brisafen.p.xmpp;

import com.brisafen.p.entities.Account;
import com.brisafen.p.xmpp.jid.Jid;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/*
 * The account's client connection to the XMPP server of its domain, only what sending needs:
 * plain socket, SASL PLAIN, resource bind, then chat messages. No TLS, roster or receiving.
 */
public class XmppConnection {
    private static final int PORT = 5222;

    private final Account account;
    private Socket socket;
    private Reader in;
    private Writer out;

    public XmppConnection(Account account) {
        this.account = account;
    }

    public void sendMessage(Jid to, String body) throws IOException {
        // A null socket means no connection yet. Once set, the socket is reused, and each message
        // gets a fresh random UUID as its stanza id.
        if (socket == null) {
            connect();
        }
        write("<message to='" + escape(to.toString()) + "' type='chat' id='" + UUID.randomUUID()
                + "'><body>" + escape(body) + "</body></message>");
    }

    private void connect() throws IOException {
        Jid jid = account.getJid();
        socket = new Socket(jid.getDomainpart(), PORT);
        in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        openStream(jid);
        // PLAIN credentials are an empty authorization identity, then the localpart, then the
        // password, separated by NUL. For alice@localhost with password p, the bytes before Base64
        // are \0alice\0p.
        String auth = "\0" + jid.getLocalpart() + "\0" + account.getPassword();
        write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)) + "</auth>");
        // A mark matches as soon as its text appears, so the rest of the success or failure
        // element stays in the reader. The next readUntil skips past it while scanning for its own
        // mark.
        if (!readUntil("<success", "<failure").startsWith("<success")) {
            socket.close();
            throw new IOException("not authorized: " + jid);
        }
        // After SASL success the client must open a new stream, and that stream's features offer
        // resource binding.
        openStream(jid);
        write("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
        // The bind answer is waited for but not checked. Since no resource is asked for, the
        // server assigns one.
        readUntil("</iq>");
    }

    private void openStream(Jid jid) throws IOException {
        write("<?xml version='1.0'?><stream:stream to='" + escape(jid.getDomainpart())
                + "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        readUntil("</stream:features>");
    }

    /* Reads the stream until one of the marks; returns the text from the mark on. */
    private String readUntil(String... marks) throws IOException {
        StringBuilder read = new StringBuilder();
        // Reads one char at a time, so nothing past a mark is taken from the reader. If the stream
        // ends before any mark, an IOException is thrown that carries what was read.
        for (int c; (c = in.read()) != -1; ) {
            read.append((char) c);
            for (String mark : marks) {
                int at = read.indexOf(mark);
                if (at >= 0) {
                    return read.substring(at);
                }
            }
        }
        throw new IOException("stream closed: " + read);
    }

    private void write(String xml) throws IOException {
        out.write(xml);
        out.flush();
    }

    private static String escape(String text) {
        // & is replaced first so the ampersands of the entities added later are not escaped again;
        // a<b becomes a&lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
