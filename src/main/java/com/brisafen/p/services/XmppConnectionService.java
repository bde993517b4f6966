/*
 * An Android service that holds the account list and sends chat messages for the screens bound to
 * it. A screen binds, gets the service through XmppConnectionBinder, finds its account and calls
 * sendMessage. That call records the message at once and hands the network work to one background
 * thread. The thread opens one XmppConnection per account on first use and keeps it for later
 * sends. After a failure it drops the connection, so the next send reconnects.
 */
package com.brisafen.p.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.brisafen.p.entities.Account;
import com.brisafen.p.entities.Conversation;
import com.brisafen.p.entities.Message;
import com.brisafen.p.xmpp.XmppConnection;
import com.brisafen.p.xmpp.jid.Jid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XmppConnectionService extends Service {
    private final IBinder mBinder = new XmppConnectionBinder();
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Keyed by Account identity, since Account does not override equals.
     */
    private final Map<Account, XmppConnection> connections = new HashMap<>();
    /**
     * One thread, so messages go out in the order sendMessage was called and connections is only
     * touched from this thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * Matches on the full JID text, resource included, so a bare JID does not match one with a
     * resource. Gives null when no account matches.
     */
    public Account findAccountByJid(Jid jid) {
        for (Account account : accounts) {
            if (account.getJid().toString().equals(jid.toString())) {
                return account;
            }
        }
        return null;
    }

    /* Adds the message to its conversation and sends it to the contact, off the main thread. */
    public void sendMessage(final Message message) {
        final Conversation conversation = message.getConversation();
        // Added on the caller's thread before the send, so the message shows in the conversation
        // even if sending later fails.
        conversation.getMessages().add(message);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                Account account = conversation.getAccount();
                if (!connections.containsKey(account)) {
                    connections.put(account, new XmppConnection(account));
                }
                try {
                    connections.get(account).sendMessage(conversation.getContact().getJid(), message.getBody());
                } catch (IOException e) {
                    Log.e("XmppConnectionService", "sending failed", e);
                    connections.remove(account);
                }
            }
        });
    }

    public class XmppConnectionBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }
}
