package com.brisafen.p.http;

/*
 * The web service's address is a setting: the system property brisafen.ws, by default this
 * machine's stand-in (stubs/DataMoneyService.java). dCD hands it on unchanged.
 */
public class BrisafenConnectionManager {
    public static String p2WS = System.getProperty("brisafen.ws", "http://localhost:8089/");
    public static final BrisafenConnectionManager g7bed = new BrisafenConnectionManager();

    public String dCD(String address) {
        return address;
    }
}
