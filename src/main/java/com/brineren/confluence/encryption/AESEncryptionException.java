package com.brineren.confluence.encryption;

/**
 * A value stored AES-encrypted could not be read back: it is not in the stored form, or it was not
 * encrypted with the current key.
 */
public class AESEncryptionException extends Exception {

    public AESEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
