/*
 * Computes the MD5 digest of a string's CP1252 bytes and returns it as lowercase hex, or null if
 * the algorithm or encoding is unavailable.
 */
package com.belmerix.onappdroid.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    public static String hex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            // Setting bit 0x100 always gives three hex digits, so taking characters 1 to 2 yields
            // a zero-padded byte; for example, 0x0A becomes "10a" and then "0a".
            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
        }
        return sb.toString();
    }
    public static String md5Hex (String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            return hex (md.digest(message.getBytes("CP1252")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return null;
    }
}
