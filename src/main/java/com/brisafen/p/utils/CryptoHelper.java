/*
 * Hashes the text's UTF-8 bytes with SHA-1 and writes each of the 20 digest bytes as two
 * lower-case hex digits, 40 characters in all. A negative byte such as -1 prints as ff under %02x.
 */
package com.brisafen.p.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoHelper {
    /* The lower-case hex SHA-1 of the text's UTF-8 bytes. */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
