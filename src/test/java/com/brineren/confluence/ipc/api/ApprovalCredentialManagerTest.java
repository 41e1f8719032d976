/*
 * Tests ApprovalCredentialManager's signer checks with alice signed in on a freshly booted host
 * each time, so settings and tokens do not carry over. In the default mode, the user check
 * compares a name with the signed-in user, and the password check tests alice's own password. In
 * "otp" mode, the password argument is a one-time code checked against alice's signing token.
 * Wrong codes raise her failed-attempt count, and a valid code resets it. A token past its expiry
 * or with an unreadable secret signs nothing.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.workflow.WorkflowException;

import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ApprovalCredentialManagerTest
{
    private Host host;
    private ApprovalCredentialManager credentials;
    private ESignaturesService tokens;

    @BeforeEach
    void boot() throws Exception
    {
        host = TestHost.boot();
        credentials = host.context.getBean(ApprovalCredentialManager.class);
        tokens = host.context.getBean(ESignaturesService.class);
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName("alice"));
    }

    @AfterEach
    void signOut()
    {
        AuthenticatedUserThreadLocal.set(null);
    }

    private String currentCode(String secret)
    {
        // The TOTP code for the secret at the current time.
        return new TOTPHelper().getCode(secret, System.currentTimeMillis());
    }

    private int failedAttempts()
    {
        // Failed attempts on the first e-signature record of the signed-in user.
        return tokens.getUserESignatureData().get(0).getFailedAttempts();
    }

    @Test
    void signerIsTheCurrentUserWithTheirPassword() throws Exception
    {
        // The name match ignores case, and any other name is refused.
        assertTrue(credentials.checkUserCredential("ALICE"));
        assertFalse(credentials.checkUserCredential("bob"));
        assertFalse(credentials.checkUserCredential(""));
        assertTrue(credentials.checkPasswordCredential("alice"));
        // Checking the password leaves alice as the signed-in user.
        assertEquals("alice", AuthenticatedUserThreadLocal.getUsername());
        assertFalse(credentials.checkPasswordCredential("bob"));
        assertFalse(credentials.checkPasswordCredential(null));
    }

    @Test
    void otpModeCountsFailedCodesUntilAValidOne() throws Exception
    {
        host.context.getBean(ESignaturesConfigurationManager.class).setESignaturesCredentials("otp");
        // With no signing token, any code is refused and no record is created.
        assertFalse(credentials.checkPasswordCredential("123456"), "no signing token yet");
        assertTrue(tokens.getUserESignatureData().isEmpty());

        String secret = tokens.createSigningToken("alice");
        assertFalse(credentials.checkPasswordCredential("alice"), "the password is no code");
        // Shifts the current code by 500000 modulo one million and pads it to six digits, for
        // example 123456 to 623456 or 700001 to 200001, so it always differs from the current
        // code.
        String wrong = String.format("%06d", (Integer.parseInt(currentCode(secret)) + 500_000) % 1_000_000);
        assertFalse(credentials.checkPasswordCredential(wrong));
        // Both the password and the wrong code counted as failures.
        assertEquals(2, failedAttempts());
        assertTrue(credentials.checkPasswordCredential(currentCode(secret)));
        assertEquals(0, failedAttempts());

        // Stores a record whose expiry is one second in the past for alice's token record.
        SigningTokenRegistry expired = new SigningTokenRegistry();
        expired.setUserKey("alice");
        expired.setExpiryTimestamp(new Date(System.currentTimeMillis() - 1000));
        tokens.updateSigningTokeRecord(expired);
        assertFalse(credentials.checkPasswordCredential(currentCode(secret)), "an expired token signs nothing");
        // A valid code refused for expiry does not count as a failed attempt.
        assertEquals(0, failedAttempts());
    }

    @Test
    void unreadableSecretRemovesTheToken() throws Exception
    {
        host.context.getBean(ESignaturesConfigurationManager.class).setESignaturesCredentials("otp");
        String secret = tokens.createSigningToken("alice");
        // Overwrites the stored encryption key after the token was made, so the secret saved with
        // the old key no longer reads.
        host.context.getBean(BandanaManager.class).setValue(BrinerenBandanaContext.BRINEREN_CONTEXT,
                "com.brineren.workflow.esignatures.encryption.key", Base64.getEncoder().encodeToString(new byte[16]));

        // The check throws, and alice's token is removed, so the next check is simply false.
        WorkflowException error = assertThrows(WorkflowException.class, () -> credentials.checkPasswordCredential(currentCode(secret)));
        assertTrue(error.getMessage().startsWith("Your signing token can no longer be read"), error.getMessage());
        assertTrue(tokens.getUserESignatureData().isEmpty());
        assertFalse(credentials.checkPasswordCredential(currentCode(secret)));
    }
}
