/*
 * Checks the one-time code helper in three ways. It compares the codes computed for a fixed secret
 * at fixed millisecond times, and it checks the window of 30-second steps in which isValid accepts
 * a code. It also checks inputs that must be rejected: an extra digit, a space, and a null code or
 * secret. Finally it checks that a freshly generated secret validates its own code.
 */
package com.brineren.confluence.workflow.esignatures.service;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TOTPHelperTest
{
    /** RFC 6238's SHA-1 test secret, "12345678901234567890", in base 32. */
    private static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private final TOTPHelper helper = new TOTPHelper();

    @Test
    void codesAreThoseOfRfc6238()
    {
        // Times are given in milliseconds: 59,000 ms is 59 s, which falls in step 1 of 30-second
        // steps, counting from 0.
        assertEquals("287082", helper.getCode(RFC_SECRET, 59_000L));
        assertEquals("081804", helper.getCode(RFC_SECRET, 1_111_111_109_000L));
        assertEquals("005924", helper.getCode(RFC_SECRET, 1_234_567_890_000L));
    }

    @Test
    void aCodeIsValidForItsStepAndOneStepAround()
    {
        long time = 1_234_567_890_000L;
        String code = helper.getCode(RFC_SECRET, time);
        assertTrue(helper.isValid(RFC_SECRET, code, time));
        // Shifting by 30,000 ms moves one step and is still accepted. Shifting by 60,000 ms moves
        // two steps and is refused, so the window is the code's own step plus one step on each
        // side.
        assertTrue(helper.isValid(RFC_SECRET, code, time - 30_000L));
        assertTrue(helper.isValid(RFC_SECRET, code, time + 30_000L));
        assertFalse(helper.isValid(RFC_SECRET, code, time - 60_000L));
        assertFalse(helper.isValid(RFC_SECRET, code, time + 60_000L));
    }

    @Test
    void onlySixDigitsAgainstASecretCanPass()
    {
        long time = 1_234_567_890_000L;
        String code = helper.getCode(RFC_SECRET, time);
        // A seventh digit fails even though the first six match. A leading space keeps the length
        // at six but is not a digit, and it fails too.
        assertFalse(helper.isValid(RFC_SECRET, code + "0", time));
        assertFalse(helper.isValid(RFC_SECRET, " " + code.substring(1), time));
        assertFalse(helper.isValid(RFC_SECRET, null, time));
        assertFalse(helper.isValid(null, code, time));
        String secret = helper.generateSecret();
        assertTrue(helper.isValid(secret, helper.getCode(secret, time), time));
    }
}
