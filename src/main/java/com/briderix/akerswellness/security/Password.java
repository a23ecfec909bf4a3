package com.briderix.akerswellness.security;

/**
 * A password as its hash (the cipher); PasswordUtil makes one from the typed text.
 */
public class Password {
    /**
     * Null until setCipher is called.
     */
    private String cipher;

    public String getCipher() {
        return cipher;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }
}
