/*
 * Exposes REST endpoints under /documentactivity/upgrade that report on the document activity
 * upgrade, read, start and cancel per-space pre-checks, and stream a per-space support file. Each
 * endpoint wraps its work in an anonymous RestCommand or RestSpaceCommand from the parent class,
 * puts the logic in doExecute, and returns the Response that execute() yields. Data goes from
 * DocumentActivityUpgradeService or SpaceUpgradeManager into domain objects such as Upgrade and
 * PreCheck. The private build helpers at the end turn those into Rest model objects for the JSON
 * body. Failures inside doExecute are caught and become a JSON body with status and message
 * fields.
 */
package com.brineren.confluence.documentActivity.upgrade.resources;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.manager.SpaceUpgradeManager;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestPreCheck;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpacePreCheckRunResponse;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestUpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestUpgradeResponse;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Space upgrades resource for the global (pre)upgrades report.
 *
 */
@Api(value = "/documentactivity", produces = MediaType.APPLICATION_JSON)
@Path("/documentactivity/upgrade")
@Produces({MediaType.APPLICATION_JSON})
public class SpaceUpgradeResource extends AbstractSpaceUpgradeResource {
    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeResource.class);

    // Source of upgrade report data, per-space pre-check state and support file paths; the read
    // endpoints and the support download use it.
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    // Starts and cancels pre-check tasks; only the two POST endpoints use it, while the reads go
    // through the upgrade service.
    private final SpaceUpgradeManager spaceUpgradeManager;

    // Only the permission manager, space manager and feature manager go to the parent, which also
    // provides the spaceManager field used by the key lookups below.
    public SpaceUpgradeResource(final DocumentActivityUpgradeService documentActivityUpgradeService,
                                final WorkflowsFeatureManager workflowsFeatureManager,
                                final PermissionManager permissionManager,
                                final SpaceManager spaceManager,
                                final SpaceUpgradeManager spaceUpgradeManager) {
        super(permissionManager, spaceManager, workflowsFeatureManager);
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.spaceUpgradeManager = spaceUpgradeManager;
    }

    @GET
    @Path("/report")
    @PermissionRequired("ADMINISTER")
    @ApiOperation(value = "Retrieves the update reports, giving the information about the spaces with workflows and their respective statistics.", response = RestUpgradeResponse.class)
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "the update report is generated and returned."),
            @io.swagger.annotations.ApiResponse(code = 500, message = "Something went wrong, Unable to retrieve space upgrade report."),
            @io.swagger.annotations.ApiResponse(code = 401, message = "The application has no permission over this method"),
            @io.swagger.annotations.ApiResponse(code = 403, message = "the given user does not have access.")
    })
    public Response getUpgradesReport() {
        // The report takes no space key, so it uses the plain RestCommand rather than the
        // space-bound variant used by the pre-check endpoints.
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    // getUpgradeData may return null; buildUpgradeResponse then still gives a body
                    // with an empty space list and no metadata, not an error.
                    return Response.ok().entity(buildUpgradeResponse(documentActivityUpgradeService.getUpgradeData())).type(MediaType.APPLICATION_JSON).build();
                } catch (Exception e) {
                    // Any failure, including one while building the Rest model, ends here as a 500
                    // with a fixed localized message; the exception detail is only logged.
                    log.error("Unable to retrieve space upgrade report.", e);
                    // The same two-field JSON shape (status and message) is used by every error
                    // branch in this class, except the 400 and 404 branches that build their
                    // responses directly.
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", ConfluenceActionSupport.getTextStatic( "brineren.upgrade.checks.reporting.error"));
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    @GET
    @Path("/prechecks/{spaceKey}")
    @PermissionRequired("ADMINISTER")
    @ApiOperation(value = "Retrieves the space pre-check of the space provided.", response = RestPreCheck.class)
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "the space pre-check is generated and returned."),
            @io.swagger.annotations.ApiResponse(code = 500, message = "Something went wrong, Unable to retrieve the space pre-check status."),
            @io.swagger.annotations.ApiResponse(code = 401, message = "The application has no permission over this method"),
            @io.swagger.annotations.ApiResponse(code = 403, message = "the given user does not have access.")
    })
    public Response getSpacePreCheckStatus(@ApiParam(value = "space key to get preCheck data", required = true, example = "spacekey")
                                           @PathParam("spaceKey") String spaceKey) {
        // The space key goes to RestSpaceCommand, and doExecute reads the target back with
        // getValidationTarget, which this code casts to Space.
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    // If the validation target is not a Space, the cast throws ClassCastException,
                    // which the catch below turns into a 500.
                    final Space space = (Space) getValidationTarget();
                    PreCheck preCheck = documentActivityUpgradeService.getSpacePreCheck(space);
                    // buildPreCheckResponse stamps the space key onto the Rest pre-check, so the
                    // client gets the key next to the status.
                    return Response.ok().entity(buildPreCheckResponse(space, preCheck)).type(MediaType.APPLICATION_JSON).build();
                } catch (Exception e) {
                    log.error("Unable to retrieve the space pre-check status.", e);
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", ConfluenceActionSupport.getTextStatic( "brineren.upgrade.checks.reporting.error"));
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    @POST
    @Path("/prechecks")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @ApiOperation( value = "Run the space preCheck task given a list of space keys to upgrade ", response = RestSpacePreCheckRunResponse.class)
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "The preCheck task is running for the list of given spaces."),
            @io.swagger.annotations.ApiResponse(code = 500, message = "Something went wrong, Unable to run the space pre-check task."),
            @io.swagger.annotations.ApiResponse(code = 400, message = "The given space key does not exist."),
            @io.swagger.annotations.ApiResponse(code = 401, message = "The application has no permission over this method"),
            @io.swagger.annotations.ApiResponse(code = 403, message = "the given user does not have access.")
    })
    public Response runSpacePreCheck(@ApiParam( name = "spaceKeys", value = "list of space keys over which the preChecks operation will be run", example = "[\"DEMO\", \"TEST\"]")
                                        List<String> spaceKeys) {
        // A plain RestCommand is used because the body holds a list of keys, not one path key, so
        // each key is checked by hand below.
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    // A missing or empty JSON array gives a 400 with no body, unlike the
                    // unknown-key case below, which explains itself in the body.
                    if (spaceKeys == null || spaceKeys.isEmpty()) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                    List<Space> spaces = new ArrayList<>();
                    // Every key is resolved before any task starts, so one bad key aborts the
                    // whole request. Example: ["DEMO", "NOPE"] resolves DEMO, finds no NOPE,
                    // returns 400 "The space key NOPE does not exist", and no pre-check is
                    // launched.
                    for(String key : spaceKeys){
                        Space space = spaceManager.getSpace(key);
                        if(space == null){
                            return Response.status(Response.Status.BAD_REQUEST).entity("The space key " + key + " does not exist").build();
                        }
                        spaces.add(space);
                    }
                    // Tasks launch only in this second pass, once all spaces are known to exist.
                    List<RestPreCheck> preChecks = new ArrayList<>();
                    // Launch order and response order follow the request order, and a key given
                    // twice is launched twice and appears twice in the result.
                    spaces.forEach(space -> {
                        // The PreCheck that launchSpacePreCheckTask returns is what the client
                        // sees, so the response shows each check's state right after launch, not a
                        // later one.
                        preChecks.add(buildPreCheckResponse(space, spaceUpgradeManager.launchSpacePreCheckTask(space)));
                    });

                    // If one launch throws partway through, the catch returns a 500, but tasks
                    // launched for earlier spaces in the list are not undone.
                    return Response.ok().entity(buildPreChecksRunResponse(preChecks)).type(MediaType.APPLICATION_JSON).build();
                } catch (Exception ex) {
                    log.error("Unable to run the space pre-check task.", ex);
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", ConfluenceActionSupport.getTextStatic( "brineren.upgrade.checks.reporting.error"));
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    @POST
    @Path("/prechecks/cancel/{spaceKey}")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @ApiOperation( value = "given a space cancels the running space preCheck task")
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "preCheck successfully cancelled"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "There is no preCheck for the given space"),
            @io.swagger.annotations.ApiResponse(code = 500, message = "Something went wrong, unable to cancel the space pre-check status."),
            @io.swagger.annotations.ApiResponse(code = 401, message = "The application has no permission over this method"),
            @io.swagger.annotations.ApiResponse(code = 403, message = "the given user does not have access.")
    })
    public Response cancelSpacePreCheck( @ApiParam( required = true )
                                             @PathParam("spaceKey") String spaceKey) {
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    final Space space = (Space) getValidationTarget();
                    // The current state comes from the upgrade service, while the cancel itself
                    // goes through the manager, so the two must agree on what IN_PROGRESS means.
                    PreCheck preCheck = documentActivityUpgradeService.getSpacePreCheck(space);
                    // The constant is the receiver of equals, so a null status fails the check and
                    // gives a 404, not an exception. A null PreCheck, though, throws on getStatus
                    // and gives a 500.
                    if(PreCheckStatus.IN_PROGRESS.equals(preCheck.getStatus())){
                        // A cancel is requested only for a running check; a finished, failed or
                        // never-started check gets the 404 below.
                        spaceUpgradeManager.cancelSpacePreCheckTask(space);
                        return Response.ok().build();
                    }

                    // Here 404 means "no running pre-check", not "unknown space".
                    return Response.status(Response.Status.NOT_FOUND).build();
                } catch (Exception e) {
                    log.error("Unable to cancel the space pre-check status.", e);
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", ConfluenceActionSupport.getTextStatic( "brineren.upgrade.checks.reporting.error"));
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    @GET
    @Path("/support/{spaceKey}")
    @PermissionRequired("ADMINISTER")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @StatusCodes({@ResponseCode(code = 200, condition = "Support file is generated and returned"),
            @ResponseCode(code = 400, condition = "Space key is null or does not exist"),
            @ResponseCode(code = 403, condition = "User is not administrator"),
            @ResponseCode(code = 404, condition = "No support package content"),
            @ResponseCode(code = 500, condition = "Cannot generate support data")})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Support file is generated and returned"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "Space key is null or does not exist"),
            @io.swagger.annotations.ApiResponse(code = 403, message = "User is not administrator"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "No support package content"),
            @io.swagger.annotations.ApiResponse(code = 500, message = "Cannot generate support data"),
            @io.swagger.annotations.ApiResponse(code = 401, message = "The application has no permission over this method"),
    })
    @ApiOperation("get support file for the document activity upgrade")
    public Response getSupportFile(@PathParam("spaceKey") String spaceKey) {
        // This endpoint also uses the plain RestCommand and looks the space up itself, so an
        // unknown key gives a 400 with a message, not whatever RestSpaceCommand would do.
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    // Guard for a null path value; the 400 carries no body, unlike the
                    // unknown-space case that follows.
                    if (spaceKey == null) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                    final Space space = spaceManager.getSpace(spaceKey);
                    if (space == null) {
                        return Response.status(Response.Status.BAD_REQUEST).entity("The space key " + spaceKey + " does not exist").build();
                    }
                    // The service gives only a path; no file bytes are read until the stream below
                    // is written.
                    final java.nio.file.Path supportFile = documentActivityUpgradeService.getSupportFile(space);
                    // The lambda runs when the JAX-RS runtime writes the body, after doExecute has
                    // returned, so an IOException from Files.copy is not caught by the handlers in
                    // this method.
                    final StreamingOutput stream = outputStream -> Files.copy(supportFile, outputStream);
                    // Files.size runs now, so a missing file surfaces here as NoSuchFileException
                    // and gets the 404 branch before any bytes are sent. Content-Length comes from
                    // this early size, and the attachment name is the file's own name.
                    return Response.ok(stream, MediaType.APPLICATION_OCTET_STREAM)
                            .header("Content-Length", String.valueOf(Files.size(supportFile)))
                            .header("Content-Disposition", "attachment; filename=" + supportFile.getFileName().toString()).build();
                } catch (NoSuchFileException e) {
                    // The exception message is logged with the stack trace, while the client gets
                    // only a fixed localized support-error text.
                    log.error(e.getMessage(), e);
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.NOT_FOUND.getStatusCode());
                    error.put("message", ConfluenceActionSupport.getTextStatic( "brineren.awp.global.workflows.upgrade.checks.reporting.support.error"));
                    return Response.status(Response.Status.NOT_FOUND).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                } catch (Exception e) {
                    // Unlike the other endpoints, this 500 branch returns the exception's own
                    // message to the client.
                    log.error(e.getMessage(), e);
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    // getMessage can be null (for example a bare NullPointerException), so a fixed
                    // text keeps the message field filled.
                    error.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }
    // Wraps the per-space pre-check list so the POST response is a JSON object with a preChecks
    // list, not a bare array.
    private RestSpacePreCheckRunResponse buildPreChecksRunResponse(List<RestPreCheck> preChecks){
        RestSpacePreCheckRunResponse restSpacePreCheckRunResponse = new RestSpacePreCheckRunResponse();
        restSpacePreCheckRunResponse.setPreChecks(preChecks);
        return restSpacePreCheckRunResponse;
    }

    // Shared by the GET and POST pre-check endpoints so both return the same shape; the space key
    // is set from the Space object, not from the request text.
    private RestPreCheck buildPreCheckResponse(Space space, PreCheck preCheck){
        RestPreCheck restPreCheck = new RestPreCheck(preCheck);
        restPreCheck.setSpaceKey(space.getKey());
        return restPreCheck;
    }

    // The space list is always set, even when upgradeData is null, so clients get an empty list,
    // not a missing field. Metadata is set only when upgradeData is present.
    private RestUpgradeResponse buildUpgradeResponse(Upgrade upgradeData){
        RestUpgradeResponse response = new RestUpgradeResponse();
        List<RestSpaceUpgrade> restSpaceUpgrades = new ArrayList<>();
        if (upgradeData != null){
            List<SpaceUpgrade> spaceUpgrades = upgradeData.getSpaceUpgrades();
            // Each domain SpaceUpgrade becomes a RestSpaceUpgrade one-to-one, keeping the order of
            // getSpaceUpgrades.
            for(SpaceUpgrade spaceUpgrade : spaceUpgrades ){
                restSpaceUpgrades.add(new RestSpaceUpgrade(spaceUpgrade));
            }

            response.setRestUpgradeMetadata(buildUpgradeMetadata(upgradeData.getUpgradeMetadata()));
        }
        response.setRestSpaceUpgradeList(restSpaceUpgrades);
        return response;
    }

    // Copies seven statistics field by field. With null input it returns an empty
    // RestUpgradeMetadata with no fields set, not null, so the report body still holds a metadata
    // object.
    private RestUpgradeMetadata buildUpgradeMetadata(UpgradeMetadata upgradeMetadata){
        RestUpgradeMetadata restUpgradeMetadata = new RestUpgradeMetadata();
        if (upgradeMetadata != null){
            // Any new statistic added to UpgradeMetadata will not reach clients unless it is also
            // copied here.
            restUpgradeMetadata.setHighestNumPagesWithWorkflowPerSpace(upgradeMetadata.getHighestNumPagesWithWorkflowPerSpace());
            restUpgradeMetadata.setMedianPagesWithWorkflowPerSpace(upgradeMetadata.getMedianPagesWithWorkflowPerSpace());
            restUpgradeMetadata.setTotalSpaces(upgradeMetadata.getTotalSpaces());
            restUpgradeMetadata.setTotalUpgradeSpacesChecked(upgradeMetadata.getTotalUpgradeSpacesChecked());
            restUpgradeMetadata.setTotalSpacesWithHistory(upgradeMetadata.getTotalSpacesWithHistory());
            restUpgradeMetadata.setTotalPagesWithHistory(upgradeMetadata.getTotalPagesWithHistory());
            restUpgradeMetadata.setTotalDocActivityEntries(upgradeMetadata.getTotalDocActivityEntries());
        }
        return restUpgradeMetadata;
    }
}
