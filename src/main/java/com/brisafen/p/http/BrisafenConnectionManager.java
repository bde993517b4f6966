/*
 * Keeps the web service base address in a mutable static field that tests reassign and then
 * restore. It is read from the brisafen.ws system property when the class loads, with a local
 * default on port 8089.
 */
package com.brisafen.p.http;

/*
 * The web service's address is a setting: the system property brisafen.ws, by default this
 * machine's stand-in (stubs/DataMoneyService.java). It is plain text, so decode hands it on unchanged.
 */
public class BrisafenConnectionManager {
    public static String webServiceAddress = System.getProperty("brisafen.ws", "http://localhost:8089/");
    public static final BrisafenConnectionManager instance = new BrisafenConnectionManager();

    public String decode(String address) {
        return address;
    }
}
