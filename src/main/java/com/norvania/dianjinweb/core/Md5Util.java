/*
 * Hashes bytes with MD5 and renders the digest as lowercase hex, two characters per byte, which
 * gives 32 characters.
 */
package com.norvania.dianjinweb.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(byte[] source) {
        String s = "";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(source);
            s = toHex(md5.digest(), "");
        } catch (NoSuchAlgorithmException e) {
        }

        // Stays empty when the MD5 algorithm is unavailable.
        return s;
    }

    private static String toHex(byte[] bytes, String split) {
        StringBuilder ret = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps a negative byte from sign-extending, so byte -1 prints as
            // ff.
            ret.append(String.format("%02x", b & 0xFF)).append(split);
        }
        return ret.toString();
    }

}
