package com.briderix.akerswellness.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Utility functions to create salted password hashes, kept to check the password typed later
 */
public final class PasswordUtil {

    private static final int ITERATIONS = 10000;
    /**
     * 160 bits is 20 bytes, which becomes a 40 character hex string.
     */
    private static final int HASH_BITS = 160;

    /**
     * Hashes the given input string with PBKDF2 and the given salt
     * @param input
     * @return the hex encoded hash, or null if PBKDF2 is unavailable
     */
    private static String pbkdf2(String input, String salt) {
        String result = null;
        try {

            // Get an instance of the PBKDF2 key derivation and generate the hash
            byte[] hash_bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(input.toCharArray(), salt.getBytes(), ITERATIONS, HASH_BITS)).getEncoded();

            // Convert the byte array into a hex string, represented below by the StringBuilder
            StringBuilder hex_hash_string = new StringBuilder();

            // Iterate over the hash bytes array
            for (byte b : hash_bytes) {

                // Convert the byte into hex format
                String hex_value = Integer.toHexString(0xff & b);

                // Pad with a leading 0 so that every byte is represented by 2 hex characters
                while(hex_value.length() < 2) {
                    // Example: byte 0x0A gives "a", which is padded to "0a". The 0xff mask first
                    // maps negative bytes into 0 to 255.
                    hex_value = "0" + hex_value;
                }

                // Add the hex value to the hash string
                hex_hash_string.append(hex_value);
            }

            // Now we have a proper hex hash string
            result = hex_hash_string.toString();

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        // Null when PBKDF2 or the key spec was rejected.
        return result;
    }

    /**
     * Hashes the input with a new random salt; the cipher is the salt, a colon and the hash.
     */
    public static Password hashPassword(String input) {
        SecureRandom random = new SecureRandom();
        // The salt is two longs in hex, 2 to 32 characters. It never contains a colon, which
        // matches relies on to split the cipher.
        return hashPassword(input, Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
    }

    /**
     * The same input and salt always give the same cipher, which is what matches compares against.
     */
    private static Password hashPassword(String input, String salt) {
        Password p = new Password();
        p.setCipher(salt + ":" + pbkdf2(input, salt));
        return p;
    }

    /**
     * Whether the input hashes, with the stored cipher's salt, to the stored cipher.
     */
    public static boolean matches(String input, Password stored) {
        String cipher = stored.getCipher();
        // The split is at the first colon. colon > 0 rejects a null cipher, a cipher with no colon
        // and an empty salt.
        int colon = cipher == null ? -1 : cipher.indexOf(':');
        // The whole cipher, salt included, is compared.
        return colon > 0 && cipher.equals(hashPassword(input, cipher.substring(0, colon)).getCipher());
    }
}
