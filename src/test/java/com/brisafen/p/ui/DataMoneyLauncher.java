/*
 * Prepares what opening DataMoneyActivity needs, in order. First the account with its stored hash,
 * then a started XmppConnectionService whose binder bindService will return, then the shared
 * Conversation in Singleton. Only then is the activity built, and open waits for its first
 * request. The tests reuse open and waitFor; launch prints the fields of one screen.
 */
package com.brisafen.p.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brisafen.p.R;
import com.brisafen.p.cu.Singleton;
import com.brisafen.p.entities.Account;
import com.brisafen.p.entities.Contact;
import com.brisafen.p.entities.Conversation;
import com.brisafen.p.services.XmppConnectionService;
import com.brisafen.p.xmpp.jid.Jid;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/*
 * The start, with Robolectric as Android: does what the chat screen and Android do to open the
 * Data Money screen for two users of stubs/users.txt, then prints what the screen shows.
 * stubs/run.sh mvn test -Dtest=DataMoneyLauncher [-Daccount=alice@localhost -Dcontact=eve@localhost]
 */
@RunWith(RobolectricTestRunner.class)
public class DataMoneyLauncher {
    @Test
    public void launch() throws Exception {
        DataMoneyActivity screen = open(System.getProperty("account", "alice@localhost"), System.getProperty("contact", "eve@localhost"));
        for (int id : new int[]{R.id.receiverDetails, R.id.dMUserType, R.id.accountBalanceCurrency, R.id.account_balance,
                R.id.exchangeRate, R.id.chargeCurrency, R.id.transferFee}) {
            System.out.println(screen.getResources().getResourceEntryName(id) + ": " + ((TextView) screen.findViewById(id)).getText());
        }
        System.out.println("transactionStatus: " + screen.list);
    }

    /* Opens the screen as the chat screen does, and waits for the balance's answer. */
    static DataMoneyActivity open(String account, String contact) throws Exception {
        // Takes the first line that starts with the JID and a comma and uses its third field, the
        // SHA-1 password hash. An unlisted JID fails in get.
        String hash = Files.readAllLines(Paths.get("stubs/users.txt")).stream()
                .filter(line -> line.startsWith(account + ",")).findFirst().get().split(",")[2];
        Account mAccount = new Account(Jid.fromString(account), hash);
        Application app = RuntimeEnvironment.getApplication();
        XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
        // Added before binding, so the screen finds this account through the service.
        service.getAccounts().add(mAccount);
        // Makes the screen's bindService connect to this service's binder, which triggers
        // onBackendConnected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppConnectionService.class), service.onBind(null));
        // Set before the screen is built, as the chat screen would. Tests read this same
        // Conversation back for its messages.
        Singleton.getInstance().setConv(new Conversation(mAccount, new Contact(Jid.fromString(contact))));
        return open(new Intent(app, DataMoneyActivity.class).putExtra("account", account).putExtra("contact", contact));
    }

    static DataMoneyActivity open(Intent intent) throws InterruptedException {
        // setup runs create, start and resume. The wait ends once the opening request's dialog no
        // longer shows.
        DataMoneyActivity screen = Robolectric.buildActivity(DataMoneyActivity.class, intent).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /* Lets the main looper run the answers from other threads, for ten seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. On timeout it returns quietly and leaves the
        // caller's assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
