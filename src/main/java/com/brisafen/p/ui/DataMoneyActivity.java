/*
 * Lets the signed-in account move money to the contact of the current conversation. onCreate posts
 * a balance request, and its JSON reply fills the balance, currency, user-type and exchange-rate
 * views and adds transaction kinds to the spinner. As the amount is typed, a TextWatcher works out
 * the fee for the selected kind through DataMoneyUtilities and shows it, along with the converted
 * amount when the two currencies differ. The send button runs checks on balance, daily limit,
 * minimum fee and agent rules, then asks for the password. On a match it posts the transfer,
 * messages the receiver over XMPP and restarts this screen; until the balance reply arrives, the
 * shared fields hold their defaults.
 */
package com.brisafen.p.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.brisafen.p.R;
import com.brisafen.p.cu.DataMoneyUtilities;
import com.brisafen.p.cu.Singleton;
import com.brisafen.p.entities.Account;
import com.brisafen.p.entities.Conversation;
import com.brisafen.p.entities.Message;
import com.brisafen.p.http.BrisafenConnectionManager;
import com.brisafen.p.utils.CryptoHelper;
import com.brisafen.p.xmpp.jid.InvalidJidException;
import com.brisafen.p.xmpp.jid.Jid;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataMoneyActivity extends XmppActivity {
    TextView acctBalance;
    TextView accountBalanceCurrency;
    TextView chargeCurrency;
    TextView exchangeRate;
    /**
     * Lowest fee a non-deposit transfer may carry. A fee that rounds below this is refused by the
     * third check of the send click handler.
     */
    private double minimum_charge_amount = 0.003;
    /**
     * Conversation read from Singleton in onCreate. It supplies the receiver's display name, the
     * account whose stored password is checked, and the conversation that receives the
     * notification message.
     */
    Conversation conv;
    TextView receiverDetails;
    TextView transferFee;

    EditText sendAmount;
    Button sendDMToContact;
    TextView userType;
    String agent_commission;
    /**
     * Raw text of the amount field. It is replaced by "0.000" when the field is empty so that
     * parsing yields zero.
     */
    String sender_amount;
    private Account mAccount;
    /**
     * Account and contact identifiers from the Intent extras. They are posted to the endpoints and
     * passed on again when the activity restarts itself after a transfer.
     */
    String sender = null;
    String receiver = null;
    /**
     * Stays "normal" until the balance reply sets it from user_type. "agent" switches fees to the
     * agent schedule and adds Deposit to the spinner.
     */
    String sender_type = "normal";
    String receiver_type = "normal";
    /**
     * Sender balance from the reply's ac_bal field. It is compared against amount plus fee before
     * any send.
     */
    double accountBalance = 0.00;
    double amount = 0.00;
    double fee = 0.0;
    /**
     * Balance left after the typed amount and fee. It is recomputed on every keystroke.
     */
    double remainingBalance = 0.00;
    /**
     * Daily cap and the amount already moved today, both from the balance reply. A new amount plus
     * fee added to today's sum must not exceed the cap.
     */
    double dailyDMMaxAmount = 0.00;
    double todayTransactionAmount = 0.0;
    String currency = "";
    String receiver_currency = "";
    /**
     * Receiver-currency units per one sender unit. It is parsed only when the currencies differ,
     * so it stays 0.0 for same-currency transfers.
     */
    double exchange_rate = 0.0;
    private Spinner spinner;
    /**
     * Starts as the send constant and is reset to a per-kind constant when the spinner changes.
     * onTextChanged then overwrites it with the charge computed for the typed amount, and that
     * value becomes fee.
     */
    double charge = DataMoneyUtilities.SEND_PER_CENT;
    /**
     * Single progress dialog shared by all requests. Each network callback dismisses it on
     * success, parse failure and network error alike, so whichever request is pending owns it.
     */
    private ProgressDialog pd = null;
    Activity context = this;
    /**
     * Backing list of the spinner adapter. It starts with "Send" only and grows after the balance
     * reply. "Send" always sits at position 0, so setSelection(0) returns the spinner to it.
     */
    List<String> list = new ArrayList<String>();

    @Override
    protected void refreshUiReal() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_money);

        // Both extras are expected on the launching Intent. They are read before anything else
        // because the balance request below needs them.
        sender = getIntent().getExtras().getString("account");
        receiver = getIntent().getExtras().getString("contact");


        /*Here Conversation object is accessed through Singleton.*/
        Singleton singleton = Singleton.getInstance();
        // The launching screen must have stored the conversation in Singleton. The success dialog
        // in sendDM does the same before restarting, and conv is dereferenced below without a
        // check.
        conv = singleton.getConv();

        // Non-cancelable (last argument false), so the user waits until a balance callback
        // dismisses it.
        pd = ProgressDialog.show(DataMoneyActivity.this, null, "Loading...", true, false);
        // The request is sent before the views are looked up. This works because Volley delivers
        // its callbacks on the main thread, so they run only after onCreate returns and every view
        // field is assigned.
        dMCheckBalance("CDMB/", sender, receiver);
        acctBalance = findViewById(R.id.account_balance);
        accountBalanceCurrency = findViewById(R.id.accountBalanceCurrency);
        chargeCurrency = findViewById(R.id.chargeCurrency);
        exchangeRate = findViewById(R.id.exchangeRate);
        receiverDetails = findViewById(R.id.receiverDetails);
        transferFee = findViewById(R.id.transferFee);
        userType = findViewById(R.id.dMUserType);
        sendAmount = findViewById(R.id.sendAmount);
        sendDMToContact = findViewById(R.id.sendDMToContact);


        // Shows only the receiver's local part for now. The balance reply later appends the
        // receiver type in brackets.
        receiverDetails.setText(conv.getContact().getJid().getLocalpart());
        // The spinner must exist before any text change, because onTextChanged reads its selected
        // item.
        addItemsOnTransactionSpinner();
        final DataMoneyUtilities dMU = new DataMoneyUtilities();
        sendAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed slice, so each edit recomputes
                // everything from scratch.
                sender_amount = sendAmount.getText().toString();

                if (sender_amount.equals("") || sender_amount.equals(null)) {
                    sender_amount = "0.000";
                } else {
                    // Once enabled, the button is not disabled again here. The click handler
                    // itself ignores an empty field.
                    sendDMToContact.setEnabled(true);
                }

                try {
                    // The amount is rounded to four places before any fee math, e.g. "12.345678"
                    // becomes 12.3457.
                    amount = roundFourDecimals(Double.parseDouble(sender_amount));
                } catch (NumberFormatException e) {
                    // Text that is not a number, such as a lone ".", counts as zero.
                    amount = 0.00;
                }

             /*
             Calculate the transaction charge according to the below conditions.
              */
                if (spinner.getSelectedItem().equals("Send")) {
                    // Send fees depend on the amount and the sender currency. An agent sender gets
                    // the separate agent schedule, computed after the normal one and replacing it.
                    charge = dMU.sendingCharges(amount, currency);
                    if (sender_type.equals("agent")) {
                        charge = dMU.sendingChargesAgent(amount, currency);
                    }
                }

                if (spinner.getSelectedItem().equals("Deposit")) {
                    // Deposits carry no fee.
                    charge = 0.00;
                }

                if (spinner.getSelectedItem().equals("Withdraw")) {
                    charge = dMU.withdrawCharges(amount, currency);
                }

                // Example: a computed charge of 0.123456 becomes a fee of 0.1235, which is both
                // shown and checked against minimum_charge_amount.
                fee = roundFourDecimals(charge);
                // Each term is rounded before subtracting. For example, a balance of 100, an
                // amount of 10 and a fee of 0.2 leave 89.8.
                remainingBalance = roundFourDecimals(
                        (roundFourDecimals(accountBalance)) - roundFourDecimals(amount + fee));

                // The rate line is rewritten only for cross-currency transfers. Same-currency
                // transfers leave it as the layout set it.
                if (!currency.equals(receiver_currency)) {
                    exchangeRate.setTextColor(getResources().getColor(R.color.red800));
                    if (amount != 0.00) {
                        // Shows the converted total, e.g. an amount of 10 at a rate of 3.5 gives
                        // "10.0 X = Y 35.0".
                        exchangeRate.setText(amount + " " + currency + " = " + receiver_currency + " " + roundFourDecimals(exchange_rate * amount));
                    } else {
                        // With a zero amount, the line falls back to the per-unit rate.
                        exchangeRate.setText("1 " + currency + " = " + receiver_currency + " " + roundFourDecimals(exchange_rate));
                    }
                }

                transferFee.setText(String.valueOf(fee));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });


        sendDMToContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field does nothing. The checks below run in order, and the first one
                // that fails shows a dialog whose button clears the amount.
                if (!sendAmount.getText().toString().equals("") && !sendAmount.getText().toString().equals(null)) {
                    // Uses >=, so a send that would leave exactly zero is refused. For example, a
                    // balance of 10 with an amount of 9.8 and a fee of 0.2 gives 10 >= 10.
                    if (roundFourDecimals(amount + fee) >= roundFourDecimals(accountBalance)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.insufficient_balance));
                        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendAmount.setText("");
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if ((roundFourDecimals(amount + fee) + roundFourDecimals(todayTransactionAmount)) > dailyDMMaxAmount) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.maximum_dm_amount) + " " + currency + " " + dailyDMMaxAmount);
                        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendAmount.setText("");
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (roundFourDecimals(fee) < minimum_charge_amount && !spinner.getSelectedItem().toString().equals("Deposit")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.less_than_minimum_dm));
                        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendAmount.setText("");
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (receiver_type.equals("agent") && spinner.getSelectedItem().toString().equals("Send") && !sender_type.equals("agent")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.error_agent));
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendAmount.setText("");
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        spinner.setSelection(0);
                    } else if (receiver_type.equals("agent") && sender_type.equals("agent") && spinner.getSelectedItem().toString().equals("Deposit")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.error_agent_2));
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendAmount.setText("");
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        spinner.setSelection(0);
                    } else {
                        /*** validate if user is certain he wants to make transaction ***/
                        checkLogins(sender);
                    }
                }

            }
        });

    }


    /**
     * Builds the spinner with only "Send"; the balance reply appends more kinds and notifies the
     * adapter. On every selection, the listener clears the amount, resets charge to that kind's
     * constant and shows an error for a forbidden agent combination. The type checks read
     * sender_type and receiver_type, which keep their "normal" defaults if the balance reply has
     * not yet arrived.
     */
    public void addItemsOnTransactionSpinner() {
        list.add("Send");

        spinner = findViewById(R.id.transactionStatus);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the field runs the TextWatcher, which recomputes fee for a zero amount
                // under the new kind.
                if (spinner.getSelectedItem().equals("Send")) {
                    charge = DataMoneyUtilities.SEND_PER_CENT;
                    sendAmount.setText("");
                    if (sender_type.equals("agent")) {
                        charge = DataMoneyUtilities.SEND_AGENT_PER_CENT;
                    }
                    // Mirrors the click-time rule that a normal user cannot Send to an agent.
                    if (receiver_type.equals("agent") && !sender_type.equals("agent")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.error_agent));
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        spinner.setSelection(0);
                    }
                }

                // Deposit clears the amount and zeroes the charge. An agent-to-agent deposit is
                // refused and the spinner returns to "Send".
                if (spinner.getSelectedItem().equals("Deposit")) {
                    sendAmount.setText("");
                    charge = 0.00;
                    if (receiver_type.equals("agent") && sender_type.equals("agent")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.error_agent_2));
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendAmount.setText("");
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        spinner.setSelection(0);
                    }
                }

                // Withdraw is allowed only when the receiver is an agent. Otherwise the error is
                // shown and the spinner goes back to "Send".
                if (spinner.getSelectedItem().equals("Withdraw")) {
                    sendAmount.setText("");
                    charge = DataMoneyUtilities.WITHDRAW_PER_CENT;
                    if (!receiver_type.equals("agent")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.error_not_agent));
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        spinner.setSelection(0);
                    }
                }
            }


            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }


    /**************************************CHECK BALANCE ********************************/

    public void dMCheckBalance(final String urlParams, final String number, final String receiver) {
        // The endpoint URL is the decoded base address followed by the path given by the caller,
        // "CDMB/" in onCreate.
        String url = BrisafenConnectionManager.instance.decode(
                BrisafenConnectionManager.webServiceAddress) + urlParams;

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply that is not JSON falls to the outer catch, which shows a
                            // retry toast and dismisses the progress dialog.
                            JSONObject jsonObj = new JSONObject(response);
                            try {
                                // A missing key throws into the inner catch, which only logs.
                                // Fields after the failing key keep their previous values, and the
                                // dialog is still dismissed below.
                                accountBalance = Double.parseDouble(jsonObj.getString("ac_bal"));
                                acctBalance.setText(jsonObj.getString("ac_bal"));
                                accountBalanceCurrency.setText(jsonObj.getString("currency") + " ");
                                chargeCurrency.setText(jsonObj.getString("currency") + " ");
                                currency = jsonObj.getString("currency");
                                receiver_currency = jsonObj.getString("receiver_currency");
                                sender_type = jsonObj.getString("user_type");
                                receiver_type = jsonObj.getString("receiver_type");
                                dailyDMMaxAmount = Double.parseDouble(jsonObj.getString("daily_dm_max_amount"));
                                // When there has been no transaction today, the server returns the
                                // text "null" here, and todayTransactionAmount stays 0.0.
                                if (!jsonObj.getString("today_transaction_amount").equals("null")) {
                                    todayTransactionAmount = Double.parseDouble(jsonObj.getString("today_transaction_amount"));
                                }
                                userType.setText(sender_type.toUpperCase());

                                // Only a cross-currency pair reads exchange_rate and shows the red
                                // per-unit line.
                                if (!currency.equals(receiver_currency)) {
                                    exchangeRate.setTextColor(getResources().getColor(R.color.red800));
                                    exchange_rate = Double.parseDouble(jsonObj.getString("exchange_rate"));
                                    exchangeRate.setText("1 " + currency + " = " + receiver_currency + " " + exchange_rate);
                                }


                                // Replaces the earlier label with the local part plus the receiver
                                // type in upper case.
                                receiverDetails.setText(conv.getContact().getJid().getLocalpart() + " (" + receiver_type.toUpperCase() + ")");
                                // Agents gain Deposit and Withdraw, normal users gain Withdraw
                                // only, and any other type keeps just "Send". The list starts
                                // fresh because each transfer restarts the activity, so entries
                                // are added once per instance.
                                if (sender_type.equals("agent")) {
                                    list.add("Deposit");
                                    list.add("Withdraw");
                                }

                                if (sender_type.equals("normal")) {
                                    list.add("Withdraw");
                                }
                                ((ArrayAdapter<?>) spinner.getAdapter()).notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Dismissed even when the inner parse failed, so the screen never
                            // stays blocked.
                            if (pd != null) {
                                pd.dismiss();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DataMoneyActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                            if (pd != null) {
                                pd.dismiss();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Offline failures get their own toast; every other Volley error gets a generic
                // retry message.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(DataMoneyActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DataMoneyActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                }


                if (pd != null) {
                    pd.dismiss();
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<>();
                // The account and contact are posted as form fields named number and receiver.
                params.put("number", number);
                params.put("receiver", receiver);
                return params;
            }

        };

        // Create a new RequestQueue
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        // Each call builds its own queue with a 1 MB disk cache in the app cache directory. The
        // finished listener stops that queue once its single request ends, so its dispatcher
        // threads don't linger.
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                requestQueue.stop();
            }
        });
        // The queue is started before the request is added, and the request is dispatched as soon
        // as it is added.
        requestQueue.start();

        // Longer timeout with a single retry to allow for slow data
        // connections
        int socketTimeout = 30000;
        // The timeout is given in milliseconds, 30000 meaning 30 seconds, and is used with
        // Volley's default retry count and backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        // Add the string request to the system
        requestQueue.add(stringRequest);

    }


    /************************************* SEND DATA MONEY ***********************************************/

    public void sendDM(final String urlParams, final String sender, final String receiver, final String amountToSend, final String transactionStatus) {
        // Posts the transfer to the path given by the caller ("SDM/" from checkLogins). The
        // success handler builds a notice for the sender, sends a chat message to the receiver,
        // and on OK reloads the screen.
        String url = BrisafenConnectionManager.instance.decode(
                BrisafenConnectionManager.webServiceAddress) + urlParams;

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A non-JSON reply skips both the chat message and the success dialog,
                            // showing only a retry toast.
                            JSONObject jsonObj = new JSONObject(response);

                            String msg1 = getString(R.string.success_process_sdm_1);
                            String msg2 = getString(R.string.success_process_sdm_2);
                            String msg_balance_check_direction = getString(R.string.success_process_sdm_balance_check1);
                            SpannableString ctlSpannable = new SpannableString(getString(R.string.action_accounts));
                            ctlSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), 0, getString(R.string.action_accounts).length(), 0);
                            String msg_balance_check_direction2 = ctlSpannable + ".";
                            String msg_balance_check_warning = getString(R.string.version_warning);

                            String msg_balance_check = msg_balance_check_direction + " " + msg_balance_check_direction2 + " " + msg_balance_check_warning + ".";
                            // Uses the raw field text rather than the rounded amount, together
                            // with the computed fee, both in the sender's currency.
                            String msg = msg1 + " " + currency + " " + sendAmount.getText().toString() + " " + msg2 + " " + currency + " " + fee;

                            Message message = null;
                            try {
                                // The keys dm_advert, dm_fullname, diff_location and ti must all
                                // be present. If one is missing, the inner catch leaves message
                                // null, so no chat message is sent but the success dialog still
                                // appears.
                                String dm_advert = jsonObj.getString("dm_advert");
                                String sender_name = jsonObj.getString("dm_fullname");
                                // "no" means same currency, so the notice quotes the sender's
                                // currency and the typed amount.
                                if (jsonObj.getString("diff_location").equals("no")) {

                                    message = new Message(conv, "Data Money: " + getString(R.string.received_money) + " " + currency + " " +
                                            sendAmount.getText().toString() + " " + getString(R.string.from) + " " + sender_name.toUpperCase() + " " +
                                            getString(R.string.transaction_no_msg) + jsonObj.getString("ti") + ". " + getString(R.string.check_balance_msg) +
                                            " " + dm_advert, conv.getNextEncryption());
                                }

                                // "yes" means a converted transfer, so the notice quotes the
                                // receiver currency and the server's converted amount. Any other
                                // value leaves message null.
                                if (jsonObj.getString("diff_location").equals("yes")) {

                                    message = new Message(conv, "Data Money: " + getString(R.string.received_money) + " " + jsonObj.getString("receiver_currency") + " " +
                                            jsonObj.getString("sent_converted_amount") + " " + getString(R.string.from) + " " + sender_name.toUpperCase() + " " +
                                            getString(R.string.transaction_no_msg) + jsonObj.getString("ti") + ". " + getString(R.string.check_balance_msg) +
                                            " " + dm_advert, conv.getNextEncryption());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            if (message != null) {
                                // The notice goes through the inherited xmppConnectionService into
                                // the same conversation, encrypted as the conversation's next
                                // encryption setting dictates.
                                xmppConnectionService.sendMessage(message);
                            }
                            // Shown whether or not a chat message was built.
                            AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                            builder.setMessage(msg);
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    // OK relaunches this activity with the same extras, so
                                    // balance, limits and spinner entries reload. finish() then
                                    // closes the current instance.
                                    Intent intent = new Intent(DataMoneyActivity.this, DataMoneyActivity.class);
                                    intent.putExtra("account", sender);
                                    intent.putExtra("contact", receiver);
                                /*
                                Conversation object is stored in a Singleton class to provide access to other
                                classes
                                */
                                    Singleton singleton = Singleton.getInstance();
                                    // Must run before startActivity, because the new instance
                                    // reads the conversation from Singleton in its onCreate.
                                    singleton.setConv(conv);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            if (pd != null) {
                                pd.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DataMoneyActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                            if (pd != null) {
                                pd.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    Toast.makeText(DataMoneyActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DataMoneyActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                }


                if (pd != null) {
                    pd.dismiss();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<>();
                // The transaction kind is posted as the spinner label, "Send", "Deposit" or
                // "Withdraw".
                params.put("sender", sender);
                params.put("receiver", receiver);
                params.put("amounttosend", amountToSend);
                params.put("transactionstatus", transactionStatus);

                return params;
            }

        };

        // Create a new RequestQueue
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        // Same one-shot queue pattern as in dMCheckBalance: a private queue stopped after its
        // single request finishes.
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                requestQueue.stop();
            }
        });
        requestQueue.start();

        // Longer timeout with a single retry to allow for slow data
        // connections
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        // Add the string request to the system
        requestQueue.add(stringRequest);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_data_money, menu);
        return true;
    }

    /**
     * Resolves the account named in the Intent extra into mAccount once the backend is connected.
     * A missing extra or an invalid JID leaves mAccount unchanged, because the exception is
     * swallowed.
     */
    @Override
    protected void onBackendConnected() {
        try {
            String accountJid;
            if (getIntent() == null) {
                accountJid = null;
            } else {
                accountJid = getIntent().getStringExtra("account");
            }
            if (accountJid != null) {
                // findAccountByJid may return null if no account matches, so mAccount can still be
                // null after this.
                this.mAccount = this.xmppConnectionService.findAccountByJid(Jid.fromString(accountJid));
            }
        } catch (InvalidJidException e) {
        }
    }

    /**
     * Formats with "#.####" and US symbols so the decimal separator is always '.', which
     * Double.valueOf parses on any device locale. The pattern has no grouping, so large values
     * parse too. Examples: 0.123456 gives "0.1235", which becomes 0.1235; 5.0 gives "5", which
     * becomes 5.0.
     */
    double roundFourDecimals(double d) {
        DecimalFormat fourDForm = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(fourDForm.format(d));
    }

    /**
     * Asks for the password in a non-cancelable dialog, so only Submit or Cancel close it. Submit
     * hashes the input with CryptoHelper.SHA1 and compares it with the stored account password
     * locally, without a network call.
     */
    public void checkLogins(final String number) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.prompts, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView.findViewById(R.id.confirmPasswordDMA);

        alertDialogBuilder.setCancelable(false).setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The comparison is against the conversation's account, not mAccount.
                    if (!CryptoHelper.SHA1(userInput.getText().toString()).equals(conv.getAccount().getPassword())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                        builder.setMessage(getString(R.string.wrong_pass));
                        builder.setPositiveButton(getString(R.string.cancel), null);
                        AlertDialog dialog1 = builder.create();
                        dialog1.show();

                    } else {

                        // Reassigns the shared dialog, which sendDM's callbacks later dismiss.
                        pd = ProgressDialog.show(DataMoneyActivity.this, null, getString(R.string.sending_dm), true, false);
                        // Sends the raw field text, not the rounded amount, along with the current
                        // spinner label.
                        sendDM("SDM/", sender, receiver, sendAmount.getText().toString(), spinner.getSelectedItem().toString());
                    }
                } catch (NoSuchAlgorithmException e) {
                    // A hashing failure is only logged. The prompt closes and nothing is sent.
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    /**
     * Server-side alternative to the local password check. It posts the number and password and
     * reads the boolean pswd_check from the reply.
     */
    public void dMCheckLogin(final String urlParams, final String number, final String password) {
        String url = BrisafenConnectionManager.instance.decode(
                BrisafenConnectionManager.webServiceAddress) + urlParams;

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(response);
                            // A reply without pswd_check throws into the catch below, which shows
                            // a retry toast instead of sending.
                            if (!jsonObj.getBoolean("pswd_check")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(DataMoneyActivity.this);
                                builder.setMessage(getString(R.string.wrong_pass));
                                builder.setPositiveButton(getString(R.string.cancel), null);
                                AlertDialog dialog = builder.create();
                                dialog.show();

                            } else {

                                pd = ProgressDialog.show(DataMoneyActivity.this, null, getString(R.string.sending_dm), true, false);
                                sendDM("SDM/", sender, receiver, sendAmount.getText().toString(), spinner.getSelectedItem().toString());
                            }
                            if (pd != null) {
                                pd.dismiss();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DataMoneyActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                            if (pd != null) {
                                pd.dismiss();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    Toast.makeText(DataMoneyActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DataMoneyActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                }


                if (pd != null) {
                    pd.dismiss();
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<>();
                // Posted as form fields named number and password.
                params.put("number", number);
                params.put("password", password);
                return params;
            }

        };

        // Create a new RequestQueue
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        // Same one-shot queue pattern as in the other two requests.
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                requestQueue.stop();
            }
        });
        requestQueue.start();

        // Longer timeout with a single retry to allow for slow data
        // connections
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        // Add the string request to the system
        requestQueue.add(stringRequest);

    }

    /**
     * Any child activity that returns RESULT_OK makes this one finish with RESULT_OK too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Handler handler = new Handler();
            // Posting defers setResult and finish until the current callback has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    setResult(RESULT_OK);
                    finish();

            }});

        }
    }
}
