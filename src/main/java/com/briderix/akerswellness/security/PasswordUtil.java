package com.briderix.akerswellness.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility functions to create hash passwords for sending to the web api
 */
public final class PasswordUtil {

    /**
     * Creates a message digest for the given input string using the md5 algorithm
     * @param input
     * @return the hex encoded digest, or null if MD5 is unavailable
     */
    private static String md5(String input) {
        String result = null;
        MessageDigest message_digest;
        try {

            // Get an instance of the MD5 message digest algorithm
            message_digest = MessageDigest.getInstance("MD5");
            message_digest.update(input.getBytes());

            // Generate the digest hash
            byte[] hash_bytes = message_digest.digest();

            // Convert the byte array into a hex string, represented below by the StringBuilder
            StringBuilder hex_hash_string = new StringBuilder();

            // Iterate over the hash bytes array
            for (byte b : hash_bytes) {

                // Convert the byte into hex format
                String hex_value = Integer.toHexString(0xff & b);

                // Pad with a leading 0 so that every byte is represented by 2 hex characters
                while(hex_value.length() < 2) {
                    hex_value = "0" + hex_value;
                }

                // Add the hex value to the MD5 hash string
                hex_hash_string.append(hex_value);
            }

            // Now we have a proper MD5 hex hash string
            result = hex_hash_string.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static Password hashPassword(String input) {
        Password p = new Password();
        p.setCipher(md5(input));
        return p;
    }
}
