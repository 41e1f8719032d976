/*
 * Calls the e-signature settings endpoint and the signing-token endpoint directly, with a chosen
 * user set on the thread as the signed-in caller. The first test walks the normal path: the
 * default "confluence" mode, a switch to "otp", creating a token, changing its expiry and deleting
 * it. The second test checks the 400 answers and their reason texts for bad input. The third test
 * checks the 403 and 404 answers that come from permissions and from which apps are enabled. A new
 * host is booted before each test.
 */
package com.brineren.confluence.workflow.esignatures;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.TokenExpiryDateUpdateRequest;
import com.brineren.confluence.workflow.esignatures.resources.ESignaturesResource;
import com.brineren.confluence.workflow.esignatures.resources.SigningTokenResource;
import com.brineren.confluence.workflow.restv2.model.RestESignatures;

import java.util.Date;
import java.util.function.Supplier;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ESignaturesResourceTest
{
    private Host host;
    private ESignaturesResource settings;
    private SigningTokenResource tokens;

    @BeforeEach
    void boot() throws Exception
    {
        host = TestHost.boot();
        AutowireCapableBeanFactory factory = host.context.getAutowireCapableBeanFactory();
        // Here createBean makes a new endpoint whose constructor arguments are taken from the
        // context's beans; the false argument turns off the dependency check.
        settings = (ESignaturesResource) factory.createBean(ESignaturesResource.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        tokens = (SigningTokenResource) factory.createBean(SigningTokenResource.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    /** Calls the endpoint as the REST front does: signed in as the user for the request. */
    private Response as(String user, Supplier<Response> endpoint)
    {
        // The endpoints read the caller from this thread local, so it must be set before the call.
        // The finally block clears it even when the call throws, so no later call runs as the
        // previous user.
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName(user));
        try
        {
            return endpoint.get();
        }
        finally
        {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    /**
     * fromString takes any text without throwing. "OTP" is read regardless of case, since the save
     * answers "otp", and "fingerprint" reaches the endpoint, which then answers 400.
     */
    private static ESignatureCredentials mode(String value)
    {
        ESignatureCredentials credentials = new ESignatureCredentials();
        credentials.setCredentials(ESignatureCredentials.Credentials.fromString(value));
        return credentials;
    }

    /**
     * Either argument may be null; the bad-request test relies on this to reach the endpoint's own
     * checks.
     */
    private static TokenExpiryDateUpdateRequest expiry(String userKey, Date date)
    {
        TokenExpiryDateUpdateRequest request = new TokenExpiryDateUpdateRequest();
        request.setUserKey(userKey);
        request.setExpiryDate(date);
        return request;
    }

    private void setPlugin(String key, PluginState state)
    {
        host.context.getBean(PluginAccessor.class).addPlugin(new Plugin(key, key, "1.0.0", state));
    }

    @Test
    void administratorManagesModeAndTokens()
    {
        // The first read returns the defaults: "confluence" mode and no per-user token data.
        RestESignatures current = (RestESignatures) as("admin", settings::getCredentials).getEntity();
        assertEquals("confluence", current.getCredentials());
        assertTrue(current.getUserEsignatureData().isEmpty());
        // In confluence mode a request for a signing token is refused with 403.
        assertEquals(403, as("alice", tokens::createSigningToken).getStatus(), "no signing tokens in confluence mode");

        assertEquals("otp", ((RestESignatures) as("admin", () -> settings.saveCredentials(mode("OTP"))).getEntity()).getCredentials());
        Response created = as("alice", tokens::createSigningToken);
        assertEquals(200, created.getStatus());
        // The answer is JSON text with a "secret" field. Only the secret's length of 32 is
        // checked, not its content.
        assertEquals(32, new JSONObject((String) created.getEntity()).getString("secret").length());

        // 86,400,000 ms is one day, so this date is a day ahead and meets the future-date rule.
        Date next = new Date(System.currentTimeMillis() + 86_400_000L);
        // The update answers with the per-user data. The token created above made exactly one
        // entry, read at index 0, which now carries the new date and a failed-attempt count of 0.
        RestESignatures updated = (RestESignatures) as("admin", () -> settings.updateTokenExpiryTimeStamp(expiry("alice", next))).getEntity();
        assertEquals("alice", updated.getUserEsignatureData().get(0).getUserKey());
        assertEquals(next, updated.getUserEsignatureData().get(0).getExpiryTimestamp());
        assertEquals(0, updated.getUserEsignatureData().get(0).getFailedAttempts());

        // Deleting the token keeps the "otp" mode but leaves no per-user entries.
        RestESignatures purged = (RestESignatures) as("admin", () -> settings.deleteSigningToken("alice")).getEntity();
        assertEquals("otp", purged.getCredentials());
        assertTrue(purged.getUserEsignatureData().isEmpty());
    }

    @Test
    void badRequestsAreRefusedWithTheirReason()
    {
        // An unknown mode and a missing body both get 400. The read that follows shows the mode is
        // still the default, so a refused save stores nothing.
        assertEquals(400, as("admin", () -> settings.saveCredentials(mode("fingerprint"))).getStatus());
        assertEquals(400, as("admin", () -> settings.saveCredentials(null)).getStatus());
        assertEquals("confluence", ((RestESignatures) as("admin", settings::getCredentials).getEntity()).getCredentials());

        Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
        // A key made only of a space counts as missing. Each error(...) call also asserts that the
        // status is 400.
        assertEquals("A user key is required.", error(as("admin", () -> settings.deleteSigningToken(" "))));
        assertEquals("No user has the key nobody.", error(as("admin", () -> settings.updateTokenExpiryTimeStamp(expiry("nobody", tomorrow)))));
        assertEquals("An expiry date is required.", error(as("admin", () -> settings.updateTokenExpiryTimeStamp(expiry("alice", null)))));
        // new Date(0) is the epoch, far in the past.
        assertEquals("The expiry date must be in the future.",
                error(as("admin", () -> settings.updateTokenExpiryTimeStamp(expiry("alice", new Date(0))))));
        assertEquals("The request has no body.", error(as("admin", () -> settings.updateTokenExpiryTimeStamp(null))));
    }

    /**
     * Asserts the 400 status and returns the "message" field of the JSON body, so each bad-request
     * check compares the exact reason text.
     */
    private static String error(Response response)
    {
        assertEquals(400, response.getStatus());
        return new JSONObject((String) response.getEntity()).getString("message");
    }

    @Test
    void appsAndPermissionsGateTheEndpoints()
    {
        // A user who is not an administrator gets 403 from the settings endpoints, yet once OTP
        // mode is on they may create a token for themselves.
        assertEquals(403, as("bob", settings::getCredentials).getStatus());
        assertEquals(403, as("bob", () -> settings.deleteSigningToken("alice")).getStatus());
        // OTP mode is switched on first, because in confluence mode token creation would be
        // refused whatever the caller's rights.
        as("admin", () -> settings.saveCredentials(mode("otp")));
        assertEquals(200, as("bob", tokens::createSigningToken).getStatus(), "any user creates their own token");

        // With the main app disabled and no lite app registered, both endpoints answer 404 to
        // every caller, administrator included.
        setPlugin(WorkflowsFeatureManager.WORKFLOWS_APP_KEY, PluginState.DISABLED);
        assertEquals(404, as("admin", settings::getCredentials).getStatus());
        assertEquals(404, as("bob", tokens::createSigningToken).getStatus());
        // Enabling the lite app brings the endpoints back: the administrator gets 200 again, and
        // the permission check once more gives the other user 403.
        setPlugin(WorkflowsFeatureManager.WORKFLOWS_LITE_APP_KEY, PluginState.ENABLED);
        assertEquals(200, as("admin", settings::getCredentials).getStatus(), "the lite app is enough");
        assertEquals(403, as("bob", settings::getCredentials).getStatus());
    }
}
