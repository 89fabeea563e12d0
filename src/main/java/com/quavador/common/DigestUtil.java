/*
 * Hashes a string with the named MessageDigest algorithm, MD5 when none is given, and returns the
 * digest as lowercase hex, or null when the algorithm is unavailable.
 */
package com.quavador.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {
  
    public static String digest(String source, String algorithm) {
        byte[] by = source.getBytes();
        try {
            if (algorithm == null || algorithm.equals("")) {
                algorithm = "MD5";
            }
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(by);
            byte[] digest = md.digest(); 
            String result="";
            for (int i = 0; i < digest.length; i++) {
                // Masking keeps 0..255, so byte -1 gives ff, not ffffffff; a one-digit result such
                // as a for 10 gets a leading 0, so each byte adds two characters.
                String temp = Integer.toHexString(0xFF & digest[i]);
                if (temp.length() == 1) {
                    result = result + "0";
                }
                result = result + temp;
            }        
            return result;
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Invalid algorithm.\n" + e.getMessage());
        }
        return null;
    }
}
