package com.brineren.confluence.workflow.esignatures.service;

import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238) of a signing token: six digits from an HMAC-SHA1 of the
 * secret over the 30-second step of the time, as authenticator apps show them. The secret is kept
 * in base 32, the form these apps take it in.
 */
public class TOTPHelper {

    private static final long STEP_MILLIS = 30_000L;
    private static final int DIGITS = 6;
    /** Codes of this many steps before and after the current one still pass: clocks drift, typing takes time. */
    private static final int WINDOW = 1;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A new secret of 160 random bits, in base 32.
     */
    public String generateSecret() {
        final byte[] secret = new byte[20];
        RANDOM.nextBytes(secret);
        return BaseEncoding.base32().omitPadding().encode(secret);
    }

    public boolean isValid(String secret, String code) {
        return isValid(secret, code, System.currentTimeMillis());
    }

    /**
     * True when the code is the secret's code of the step of the time, or of a step within the
     * window around it.
     */
    public boolean isValid(String secret, String code, long timeMillis) {
        if (secret == null || code == null || !code.matches("\\d{" + DIGITS + "}")) {
            return false;
        }
        final long step = timeMillis / STEP_MILLIS;
        boolean valid = false;
        for (long candidate = step - WINDOW; candidate <= step + WINDOW; candidate++) {
            // Every candidate is computed and compared in constant time, so timing tells nothing.
            valid |= MessageDigest.isEqual(code(secret, candidate).getBytes(StandardCharsets.US_ASCII),
                    code.getBytes(StandardCharsets.US_ASCII));
        }
        return valid;
    }

    /**
     * The code an authenticator shows at the time.
     */
    public String getCode(String secret, long timeMillis) {
        return code(secret, timeMillis / STEP_MILLIS);
    }

    private String code(String secret, long step) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(BaseEncoding.base32().omitPadding().decode(secret), "HmacSHA1"));
            final byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(step).array());
            // Dynamic truncation: four bytes from the offset the last nibble gives, sign bit dropped.
            final int offset = hash[hash.length - 1] & 0x0f;
            final int binary = ByteBuffer.wrap(hash, offset, Integer.BYTES).getInt() & 0x7fffffff;
            return String.format("%0" + DIGITS + "d", binary % (int) Math.pow(10, DIGITS));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 is not available", e);
        }
    }
}
