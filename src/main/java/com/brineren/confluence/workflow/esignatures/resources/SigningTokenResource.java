/*
 * Gives the signed-in user a new signing token through a POST to /signingtoken. The endpoint hands
 * its body to a RestCommand from the base class and runs it with execute(). The service stores the
 * token under the user's key, replacing any earlier one. The response sends the plain base-32
 * secret back with the user key as JSON.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The signed-in user's signing token, while signatures take one-time codes: creating it replaces
 * any older one and shows its secret, once, to set up an authenticator app.
 */
@WorkflowsAppRequired
@WorkflowsLiteAppRequired
@Path("/signingtoken")
@Produces({ MediaType.APPLICATION_JSON })
public class SigningTokenResource extends AbstractRestOTPResource {

    // Stores the token with its secret encrypted and returns the secret in plain form, to be sent
    // back in the response.
    private final ESignaturesService eSignaturesService;

    public SigningTokenResource(final PermissionManager permissionManager,
                                final WorkflowsFeatureManager workflowsFeatureManager,
                                final ESignaturesConfigurationManager eSignaturesConfigurationManager,
                                final ESignaturesService eSignaturesService) {
        super(permissionManager, workflowsFeatureManager, eSignaturesConfigurationManager);
        this.eSignaturesService = eSignaturesService;
    }

    @POST
    public Response createSigningToken() {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                // The key comes from the thread's authenticated user, not from the request, so
                // callers can only make a token for themselves; a signed-in user is needed, as
                // get() is dereferenced directly.
                final String userKey = AuthenticatedUserThreadLocal.get().getKey().getStringValue();
                final String secret = eSignaturesService.createSigningToken(userKey);
                // The secret is what an authenticator app is set up with; a later POST makes a new
                // secret rather than reading this one back.
                return Response.ok(new JSONObject().put("userKey", userKey).put("secret", secret).toString(),
                        MediaType.APPLICATION_JSON).build();
            }
        }.execute();
    }
}
