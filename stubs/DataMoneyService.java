/*
 * Stand-in for the Data Money web service, which can't be had: a JDK HttpServer answering
 * CDMB/ (balance), SDM/ (send, deposit, withdraw) and CDML/ (login check) from stubs/users.txt
 * (JID, full name, SHA-1 password hash, currency, type, balance, daily maximum) and
 * stubs/rates.txt (from, to, rate). Balances move in memory, fees by the project's own tariff.
 * Run from the project, after mvn compile: java -cp target/classes stubs/DataMoneyService.java [port]
 */

import com.brisafen.p.cu.DataMoneyUtilities;
import com.brisafen.p.utils.CryptoHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class DataMoneyService {
    static final int NAME = 1, HASH = 2, CURRENCY = 3, TYPE = 4, BALANCE = 5, MAX = 6;
    static final Map<String, String[]> users = new HashMap<>();
    static final Map<String, Double> rates = new HashMap<>();
    static final Map<String, Double> todayTotals = new HashMap<>();
    static int transactions = 0;

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/users.txt"))) {
            String[] user = line.split(",");
            users.put(user[0], user);
        }
        for (String line : Files.readAllLines(Path.of("stubs/rates.txt"))) {
            String[] rate = line.split(" ");
            rates.put(rate[0] + " " + rate[1], Double.valueOf(rate[2]));
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", DataMoneyService::handle);
        server.start();
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[kv.length - 1], StandardCharsets.UTF_8));
        }
        String answer;
        int status = 200;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/CDMB/": answer = balance(params.get("number"), params.get("receiver")); break;
                case "/SDM/": answer = send(params); break;
                case "/CDML/": answer = json("pswd_check", String.valueOf(CryptoHelper.SHA1(params.get("password")).equals(user(params.get("number"))[HASH]))); break;
                default: answer = "not found"; status = 404;
            }
        } catch (Exception e) {
            answer = String.valueOf(e.getMessage());
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String balance(String number, String receiver) {
        String[] user = user(number), other = user(receiver);
        Double today = todayTotals.get(number + " " + LocalDate.now());
        return json("ac_bal", user[BALANCE], "currency", user[CURRENCY], "receiver_currency", other[CURRENCY],
                "user_type", user[TYPE], "receiver_type", other[TYPE], "daily_dm_max_amount", user[MAX],
                "exchange_rate", String.valueOf(rate(user, other)), "today_transaction_amount", today == null ? null : String.valueOf(today));
    }

    static String send(Map<String, String> params) {
        String[] sender = user(params.get("sender")), receiver = user(params.get("receiver"));
        double amount = Double.parseDouble(params.get("amounttosend"));
        DataMoneyUtilities tariff = new DataMoneyUtilities();
        double fee = 0;
        switch (params.get("transactionstatus")) {
            case "Send":
                fee = sender[TYPE].equals("agent") ? tariff.sendingChargesAgent(amount, sender[CURRENCY]) : tariff.sendingCharges(amount, sender[CURRENCY]);
                break;
            case "Withdraw":
                fee = tariff.withdrawCharges(amount, sender[CURRENCY]);
                break;
        }
        double total = round(amount + round(fee)), converted = round(amount * rate(sender, receiver));
        if (total > Double.parseDouble(sender[BALANCE])) {
            throw new IllegalArgumentException("insufficient balance");
        }
        sender[BALANCE] = String.valueOf(round(Double.parseDouble(sender[BALANCE]) - total));
        receiver[BALANCE] = String.valueOf(round(Double.parseDouble(receiver[BALANCE]) + converted));
        todayTotals.merge(params.get("sender") + " " + LocalDate.now(), total, Double::sum);
        boolean differ = !sender[CURRENCY].equals(receiver[CURRENCY]);
        return json("ti", String.valueOf(++transactions), "dm_fullname", sender[NAME],
                "dm_advert", "Send money to any contact with Data Money.", "diff_location", differ ? "yes" : "no",
                "receiver_currency", receiver[CURRENCY], "sent_converted_amount", String.valueOf(converted));
    }

    static String[] user(String jid) {
        if (!users.containsKey(jid)) {
            throw new IllegalArgumentException("unknown user " + jid);
        }
        return users.get(jid);
    }

    static double rate(String[] from, String[] to) {
        return from[CURRENCY].equals(to[CURRENCY]) ? 1 : rates.get(from[CURRENCY] + " " + to[CURRENCY]);
    }

    static double round(double value) {
        return Math.round(value * 10000) / 10000.0;
    }

    /* The pairs as a JSON object of strings; a null value stays JSON null. */
    static String json(String... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i == 0 ? "\"" : ",\"").append(pairs[i]).append("\":")
                    .append(pairs[i + 1] == null ? "null" : "\"" + pairs[i + 1] + "\"");
        }
        return out.append("}").toString();
    }
}
