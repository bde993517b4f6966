/*
 * Robolectric tests of DataMoneyActivity against the web service at
 * BrisafenConnectionManager.webServiceAddress and an XMPP server whose offline messages are read
 * from files under target/prosody. Each test opens the screen through DataMoneyLauncher.open,
 * which waits for the opening request to finish. The test then types amounts, picks spinner items
 * and clicks buttons, idling the main looper so dialogs and answers from other threads arrive. The
 * address is a static shared by all tests, so any test that changes it restores it in a finally
 * block. The expected figures follow the DataMoneyUtilities tariff and the users' data the service
 * answers with.
 */
package com.brisafen.p.ui;

import static com.brisafen.p.ui.DataMoneyLauncher.open;
import static com.brisafen.p.ui.DataMoneyLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.brisafen.p.R;
import com.brisafen.p.cu.Singleton;
import com.brisafen.p.entities.Conversation;
import com.brisafen.p.http.BrisafenConnectionManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataMoneyActivityTest {

    @Test
    public void opensWithBalanceTypesAndExchangeRate() throws Exception {
        DataMoneyActivity screen = open("alice@localhost", "eve@localhost");
        // Balance, currencies and user types come from the balance answer fetched on opening. The
        // rate line shows one unit of alice's currency in eve's.
        assertEquals("500.0", screen.acctBalance.getText().toString());
        assertEquals("USD ", screen.accountBalanceCurrency.getText().toString());
        assertEquals("USD ", screen.chargeCurrency.getText().toString());
        assertEquals("NORMAL", screen.userType.getText().toString());
        assertEquals("eve (NORMAL)", screen.receiverDetails.getText().toString());
        assertEquals("1 USD = EUR 0.92", screen.exchangeRate.getText().toString());
        // alice is offered only Send and Withdraw. An agent sender such as carol also gets
        // Deposit.
        assertEquals(Arrays.asList("Send", "Withdraw"), screen.list);
    }

    @Test
    public void typingShowsFeeAndConvertedAmount() throws Exception {
        DataMoneyActivity screen = open("alice@localhost", "eve@localhost");
        screen.sendAmount.setText("10");
        // Fee and conversion update with each change of the text: 10 × 0.20 / 100 = 0.02 and 10 ×
        // 0.92 = 9.2.
        assertEquals("0.02", screen.transferFee.getText().toString());
        assertEquals("10.0 USD = EUR 9.2", screen.exchangeRate.getText().toString());
        // A lone point is no number and must give a fee of 0.0 rather than an error.
        screen.sendAmount.setText(".");
        assertEquals("0.0", screen.transferFee.getText().toString());

        Locale locale = Locale.getDefault();
        // Under the German locale the default decimal separator is a comma, yet the fee must still
        // read 0.02. The old default is restored so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            screen.sendAmount.setText("10");
            assertEquals("0.02", screen.transferFee.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void transactionTypesFollowTheAgentRules() throws Exception {
        DataMoneyActivity screen = open("alice@localhost", "bob@localhost");
        // Withdraw towards bob is refused with error_not_agent, and the spinner goes back to Send.
        select(screen, 1);
        assertEquals(screen.getString(R.string.error_not_agent), latestAlert());
        assertEquals("Send", spinner(screen).getSelectedItem());

        screen = open("alice@localhost", "carol@localhost");
        // Towards carol, Withdraw is accepted and uses the withdraw rate: 100 × 0.80 / 100 = 0.8.
        select(screen, 1);
        screen.sendAmount.setText("100");
        assertEquals("0.8", screen.transferFee.getText().toString());
        select(screen, 0);
        // Switching back to Send towards carol gives error_agent.
        assertEquals(screen.getString(R.string.error_agent), latestAlert());

        screen = open("carol@localhost", "dave@localhost");
        // With carol as sender, Deposit is offered too, and her Send fee uses the agent rate: 100
        // × 0.15 / 100 = 0.15.
        assertEquals(Arrays.asList("Send", "Deposit", "Withdraw"), screen.list);
        screen.sendAmount.setText("100");
        assertEquals("0.15", screen.transferFee.getText().toString());
        select(screen, 1);
        // Choosing Deposit here gives error_agent_2 and resets the spinner to Send.
        assertEquals(screen.getString(R.string.error_agent_2), latestAlert());
        assertEquals("Send", spinner(screen).getSelectedItem());
    }

    @Test
    public void sendChecksShowTheirAlerts() throws Exception {
        DataMoneyActivity screen = open("alice@localhost", "bob@localhost");
        // 500 plus its fee of 1.0 is more than alice's 500.0 balance.
        assertEquals(screen.getString(R.string.insufficient_balance), alertOnSend(screen, "500"));
        // 150 is over the maximum, which the alert shows with its currency and value.
        assertEquals(screen.getString(R.string.maximum_dm_amount) + " USD 100.0", alertOnSend(screen, "150"));
        // An amount of 1 is under the minimum.
        assertEquals(screen.getString(R.string.less_than_minimum_dm), alertOnSend(screen, "1"));
        screen = open("alice@localhost", "carol@localhost");
        // Sending to carol is refused with error_agent whatever the amount.
        assertEquals(screen.getString(R.string.error_agent), alertOnSend(screen, "10"));
    }

    @Test
    public void sendMovesMoneyAndDeliversTheReceipt() throws Exception {
        DataMoneyActivity screen = open("bob@localhost", "eve@localhost");
        // The balance before sending, compared after reopening.
        double balance = screen.accountBalance;
        Conversation conv = Singleton.getInstance().getConv();
        // The wrong password ends with the wrong_pass alert, and no message is sent.
        submitPassword(screen, "10", "wrong");
        assertEquals(screen.getString(R.string.wrong_pass), latestAlert());

        // A service answering HTML makes the send fail: the progress dialog must close and an
        // error_try_again toast must show.
        HttpServer notJson = notJsonService();
        String address = BrisafenConnectionManager.webServiceAddress;
        BrisafenConnectionManager.webServiceAddress = "http://localhost:" + notJson.getAddress().getPort() + "/";
        try {
            submitPassword(screen, "10", "bobpass");
            // The answer comes from another thread, so the main looper is idled until the dialog
            // closes.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(screen.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        } finally {
            BrisafenConnectionManager.webServiceAddress = address;
            notJson.stop(0);
        }

        submitPassword(screen, "10", "bobpass");
        // The receipt reaches the conversation through XmppConnectionService.sendMessage once the
        // send answer is handled.
        waitFor(() -> conv.getMessages().size() == 1);
        // 10 sent with a fee of 10 × 0.20 / 100 = 0.02.
        assertEquals("You have sent USD 10 with a fee of USD 0.02", latestAlert());
        String receipt = conv.getMessages().get(0).getBody();
        // The receipt states the converted amount, 10 × 0.92 = EUR 9.2, in the receiver's
        // currency.
        assertTrue(receipt, receipt.startsWith("Data Money: You have received EUR 9.2 from BOB PHIRI Transaction number: "));
        // Delivery is checked in eve's offline store file, polled until the receipt appears or the
        // wait ends.
        waitFor(() -> offlineStore("eve").contains(receipt));
        assertTrue(offlineStore("eve").contains(receipt));

        // OK on the receipt alert finishes the screen and starts it again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The reopened screen fetches the balance anew, which must have fallen by amount plus fee,
        // 10.02.
        DataMoneyActivity reopened = open(shadowOf(screen).getNextStartedActivity());
        assertEquals(balance - 10.02, reopened.accountBalance, 0.00001);
    }

    @Test
    public void webServiceLoginCheckGatesTheSend() throws Exception {
        DataMoneyActivity screen = open("carol@localhost", "dave@localhost");
        Conversation conv = Singleton.getInstance().getConv();
        screen.sendAmount.setText("5");
        String wrongPass = screen.getString(R.string.wrong_pass);
        // dMCheckLogin asks the service at CDML/. A wrong password shows wrong_pass once the
        // answer reaches the main looper.
        screen.dMCheckLogin("CDML/", "carol@localhost", "wrong");
        waitFor(() -> latestAlert().equals(wrongPass));
        assertEquals(wrongPass, latestAlert());

        // The right password goes on to the send, and the receipt carries USD 5 unconverted.
        screen.dMCheckLogin("CDML/", "carol@localhost", "carolpass");
        waitFor(() -> conv.getMessages().size() == 1);
        String receipt = conv.getMessages().get(0).getBody();
        assertTrue(receipt, receipt.startsWith("Data Money: You have received USD 5 from CAROL BANDA Transaction number: "));
    }

    @Test
    public void backendFindsTheAccount() throws Exception {
        DataMoneyActivity screen = open("alice@localhost", "bob@localhost");
        // mAccount is private, so it is read by reflection. It must be the very Account the
        // launcher registered and the service returns.
        Field account = DataMoneyActivity.class.getDeclaredField("mAccount");
        account.setAccessible(true);
        assertNotNull(screen.xmppConnectionService);
        assertSame(Singleton.getInstance().getConv().getAccount(), account.get(screen));
    }

    @Test
    public void menuInflatesAndResultOkFinishes() throws Exception {
        DataMoneyActivity screen = open("alice@localhost", "bob@localhost");
        assertTrue(screen.onCreateOptionsMenu(new RoboMenu(screen)));
        // Request code 1 with RESULT_OK must finish the screen and pass RESULT_OK back.
        screen.onActivityResult(1, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void noConnectionShowsToast() throws Exception {
        String address = BrisafenConnectionManager.webServiceAddress;
        // Nothing is expected to listen on port 1, so the opening request cannot connect and
        // no_internet_connection is shown.
        BrisafenConnectionManager.webServiceAddress = "http://localhost:1/";
        try {
            DataMoneyActivity screen = open("alice@localhost", "bob@localhost");
            assertEquals(screen.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

            // This server answers, but not with JSON, so opening must close its dialog and show
            // error_try_again.
            HttpServer notJson = notJsonService();
            BrisafenConnectionManager.webServiceAddress = "http://localhost:" + notJson.getAddress().getPort() + "/";
            screen = open("alice@localhost", "bob@localhost");
            // Stopping is safe here because open has already waited for the answer.
            notJson.stop(0);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(screen.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        } finally {
            BrisafenConnectionManager.webServiceAddress = address;
        }
    }

    /* A web service that answers every request with a page that is not JSON. */
    static HttpServer notJsonService() throws java.io.IOException {
        // Port 0 lets the system choose a free port, which callers read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>Service unavailable</html>".getBytes();
            // Status 200 with a correct length, so only the body's format is wrong.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return server;
    }

    static Spinner spinner(DataMoneyActivity screen) {
        return (Spinner) screen.findViewById(R.id.transactionStatus);
    }

    static void select(DataMoneyActivity screen, int position) {
        spinner(screen).setSelection(position);
        // The selection listener runs through the main looper, so it is idled for the alert to
        // appear.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String alertOnSend(DataMoneyActivity screen, String amount) {
        screen.sendAmount.setText(amount);
        screen.sendDMToContact.performClick();
        return latestAlert();
    }

    static void submitPassword(DataMoneyActivity screen, String amount, String password) {
        screen.sendAmount.setText(amount);
        screen.sendDMToContact.performClick();
        // After the click, the latest alert is the password prompt.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.confirmPasswordDMA)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String offlineStore(String user) {
        try {
            // The path is relative to the working directory. A missing file reads as empty so
            // polling can go on.
            return new String(Files.readAllBytes(Paths.get("target/prosody/localhost/offline/" + user + ".list")));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
