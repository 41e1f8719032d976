/*
 * REST endpoints for admins to read and set the global e-signature credentials mode and to delete
 * or re-date a user's signing token record. The class carries both app annotations, so the base
 * validate accepts either the full or the lite app, and each method requires ADMINISTER. Every
 * successful call answers with the same body: the current mode plus all user e-signature data from
 * the service. Delete and update check their input before building the command, so a malformed
 * request gets 400 before any permission check.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.model.TokenExpiryDateUpdateRequest;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.confluence.workflow.esignatures.validator.ESignatureValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.model.RestESignatures;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This Class operates with eSignatures credentials type
 */
@WorkflowsAppRequired
@WorkflowsLiteAppRequired
@Path("/admin/esignatures")
@Produces({ MediaType.APPLICATION_JSON })
public class ESignaturesResource extends AbstractRestESignaturesResource {

    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;

    private final ESignaturesService  eSignaturesService;

    private final ESignatureValidator validator;

    public ESignaturesResource(final ESignaturesConfigurationManager eSignaturesConfigurationManager,
                               final WorkflowsFeatureManager workflowsFeatureManager,
                               final PermissionManager permissionManager,
                               final ESignaturesService eSignaturesService,
                               final UserAccessor userAccessor) {
        super(permissionManager, workflowsFeatureManager);
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.eSignaturesService=eSignaturesService;
        // The validator is built here with a new TOTPHelper rather than injected, so each resource
        // instance has its own.
        this.validator= new ESignatureValidator(new TOTPHelper(), userAccessor);
    }

    @GET
    @PermissionRequired("ADMINISTER")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCredentials() {

        // Declared inside the endpoint method so the base class can read its ADMINISTER annotation
        // through getEnclosingMethod.
        return new RestCommand() {

            @Override
            public Response doExecute() {
               return getESignatureCredentialsResponse();
            }
        }.execute();
    }

    @POST
    @ReadOnlyAccessAllowed
    @PermissionRequired("ADMINISTER")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveCredentials(final ESignatureCredentials credentials) {

        return new RestCommand() {
            @Override
            public Response doExecute() {
                // A missing body or a missing credentials field returns 400 before anything is
                // written.
                if (credentials == null || credentials.getCredentials() == null) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
                // The manager drops values that do not parse, so the response shows whatever mode
                // is stored afterward, which may be the old one.
                eSignaturesConfigurationManager.setESignaturesCredentials(credentials.getCredentials().getValue());
                return getESignatureCredentialsResponse();
            }
        }.execute();
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @PermissionRequired("ADMINISTER")
    @Path("/{userKey}")
    @Produces({ MediaType.APPLICATION_JSON })
    @StatusCodes({
            @ResponseCode(code = 200, condition = "User ESingnature data is deleted"),
            @ResponseCode(code = 403, condition = "User is not administrator"),
            @ResponseCode(code = 404, condition = "Cannot find credentials type after deleting the user data"),
            @ResponseCode(code = 400, condition = "Blank or empty user key")
    })
    public Response deleteSigningToken(@PathParam("userKey") final String userKey){
        // Runs before the permission checks. A key the validator rejects, such as a blank one,
        // returns 400 with the validator's JSON error even for a non-admin.
        if(!validator.isUserValid(userKey)){
            return  Response.status(Response.Status.BAD_REQUEST).entity(validator.getJSONError()).build();
        }
        return new RestCommand() {
            @Override
            public Response doExecute(){
                // The token is purged first, then the refreshed data is returned, so the response
                // already reflects the deletion.
                eSignaturesService.purgeSigningToken(userKey);
                return getESignatureCredentialsResponse();
            }

        }.execute();
    }

    @PUT
    @ReadOnlyAccessAllowed
    @PermissionRequired("ADMINISTER")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @StatusCodes({
            @ResponseCode(code = 200, condition = "User ESingnature data is deleted"),
            @ResponseCode(code = 403, condition = "User is not administrator"),
            @ResponseCode(code = 404, condition = "Cannot find credentials type after deleting the user data")
    })
    public Response updateTokenExpiryTimeStamp(final TokenExpiryDateUpdateRequest tokenExpiryDateUpdateRequest) {
        // True means the request is rejected, and the body then carries the validator's JSON
        // error.
        if (validator.isInvalidValidUpdateRequest(tokenExpiryDateUpdateRequest)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validator.getJSONError()).build();
        }
        // Qualifying RestCommand with the outer class here has the same effect as the plain
        // RestCommand used in the other endpoints.
        return new AbstractRestESignaturesResource.RestCommand() {
            @Override
            public Response doExecute() {
                // Only the user key and expiry timestamp are copied into a new record, and the
                // service's update receives just that.
                final SigningTokenRegistry record = new SigningTokenRegistry();
                record.setUserKey(tokenExpiryDateUpdateRequest.getUserKey());
                record.setExpiryTimestamp(tokenExpiryDateUpdateRequest.getExpiryDate());
                eSignaturesService.updateSigningTokeRecord(record);
                return getESignatureCredentialsResponse();
            }
        }.execute();
    }

    /**
     * Read current esignatures credentials value from storage and return it wrapped as a rest resource
     */
    private Response getESignatureCredentialsResponse() {
        final String credentials = eSignaturesConfigurationManager.getESignaturesCredentials();
        // 404 is returned only when the manager gives null for the mode.
        if (credentials != null) {
            return buildRestESignatures(credentials);
        } else {
            return  Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /* return response to JSON type for frontend */
    protected Response buildRestESignatures(String eSignaturesCredentials){
        // The payload pairs the global mode with every user's e-signature data, so all endpoints
        // return the same shape.
        RestESignatures restESignatures = new RestESignatures(eSignaturesCredentials);
        restESignatures.setUserEsignatureData(eSignaturesService.getUserESignatureData());
        return Response.ok()
                .entity(restESignatures)
                .type("application/json")
                .build();
    }

}
