/*
 * REST endpoints under /space let a space administrator pick one of three bundled lite workflows
 * (simple, QMS, expiry) for a space, switch it on or off, and edit its parameters. The constructor
 * parses the bundled workflow markups once and keeps their handles. Every endpoint then finds the
 * space's lite workflow in getCurrentlySelectedLiteWorkflowInSpace, by comparing each space
 * workflow's handle with those stored ones. Each endpoint does its work inside a RestSpaceCommand
 * for the given space key. The endpoints that change state end by calling getSpaceLiteSettings, so
 * callers get the refreshed settings. Reading settings for a space with no lite workflow first
 * selects the simple one.
 */
package com.brineren.confluence.workflows.lite.rest.resources;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.DefaultWorkflowService;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParam;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParamTranslator;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestSpaceSettings;
import com.brineren.confluence.workflow.restv2.resources.AbstractRestResource;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;
import com.opensymphony.util.TextUtils;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/space")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@PermissionRequired("ADMINISTER")
public class WorkflowsLiteSpaceAdminResource extends AbstractRestResource {

  /**
   * The expiry workflow returns only a parameter whose name is exactly this, space included.
   */
  private final String DUE_DATE_WORKFLOW_PARAMETER = "Due Date";

  /**
   * When the QMS workflow is selected, only parameters with one of these four exact names are
   * returned. The name also forms the message keys for label and description.
   */
  private final String QMS_USERS_WORKFLOW_PARAMETER = "Users";
  private final String QMS_GROUPS_WORKFLOW_PARAMETER = "Groups";
  private final String QMS_READ_ACK_QMS_GROUPS_WORKFLOW_PARAMETER = "ReadConfirmationGroups";
  private final String QMS_READ_ACK_QMS_USERS_WORKFLOW_PARAMETER = "ReadConfirmationUsers";

  private final WorkflowService workflowService;
  private final InternalWorkflowParameterManager workflowParameterManager;

  /**
   * These handles are set once in the constructor. Only defaultWorkflowHandle is a
   * GLOBALE_TEMPLATE handle, naming the template to copy from. The other three are SPACE handles,
   * matched against workflows already present in a space.
   */
  private String defaultWorkflowHandle;
  private String simpleWorkflowHandle;
  private String qmsWorkflowHandle;
  private String expiryWorkflowHandle;

  public WorkflowsLiteSpaceAdminResource(
      PermissionManager permissionManager,
      SpaceManager spaceManager,
      PageManager pageManager,
      WorkflowMarkupManager workflowMarkupManager,
      WorkflowsFeatureManager workflowsFeatureManager,
      WorkflowService workflowService,
      InternalWorkflowParameterManager workflowParameterManager,
      WorkflowContainerManager workflowContainerManager) {
    super(
        permissionManager,
        spaceManager,
        pageManager,
        workflowMarkupManager,
        workflowsFeatureManager);
    this.workflowService = workflowService;
    this.workflowParameterManager = workflowParameterManager;

    // A WorkflowException at any step ends the sequence, so handles assigned before it keep their
    // values. A null handle matches no space workflow, because String.equals(null) returns false.
    try {
      String simpleWorkflowMarkup =
          workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.simple.workflow");
      Workflow simpleWorkflow = workflowMarkupManager.parseFromWikiMarkup(simpleWorkflowMarkup);
      // One parsed simple workflow yields two handles. The SPACE handle recognises the copy inside
      // a space, and the GLOBALE_TEMPLATE handle names the template copied when nothing is
      // selected.
      simpleWorkflowHandle =
          DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, simpleWorkflow);
      defaultWorkflowHandle =
          DefaultWorkflowService.createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, simpleWorkflow);
      String qmsWorkflowMarkup =
          workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.qms.workflow");
      Workflow qmsWorkflow = workflowMarkupManager.parseFromWikiMarkup(qmsWorkflowMarkup);
      qmsWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, qmsWorkflow);

      String expiryWorkflowMarkup =
          workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.expiry.workflow");
      Workflow expiryWorkflow = workflowMarkupManager.parseFromWikiMarkup(expiryWorkflowMarkup);
      expiryWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, expiryWorkflow);
    } catch (WorkflowException e) {
      // handles not yet computed stay null
    }
  }

  /**
   * Returns the selected lite workflow's active flag, name, state names, description, handle and
   * filtered parameters. Parameters are read from workflowParameterManager for the space.
   */
  @GET
  @Path("/{spaceKey}/settings")
  @TypeHint(RestSpaceSettings.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Space settingss."),
    @ResponseCode(code = 400, condition = "Invalid workflow parameter.")
  })
  public Response getSpaceLiteSettings(@PathParam("spaceKey") final String spaceKey) {
    return new RestSpaceCommand(spaceKey) {
      @Override
      public Response doExecute() {
        com.brineren.workflow.model.Workflow selectedWorkflow =
            getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
        if (selectedWorkflow == null) {
          // On the first read of a fresh space, nothing matches, so this copies the simple
          // template. selectActiveWorkflow then calls back into this method, which finds the copy
          // and answers 200 with an empty parameter list.
          return selectActiveWorkflow(spaceKey, defaultWorkflowHandle);
        } else {
          String workflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, selectedWorkflow);

          // State names are joined with commas and no spaces, e.g. states A and B give "A,B".
          final RestSpaceSettings spaceSettings =
              new RestSpaceSettings(
                  selectedWorkflow.isActive(),
                  selectedWorkflow.getName(),
                  StringUtils.join(selectedWorkflow.getStateNames(), ","),
                  selectedWorkflow.getDescription());

          spaceSettings.handle = workflowHandle;

          List<WorkflowParameter> workflowParameters =
              workflowParameterManager.getSpaceWorkflowsParameters(spaceKey, true);

          final List<RestWorkflowParam> restWorkflowParams = new ArrayList<>();
          // Filtering depends only on the workflow handle, checked for each parameter. The simple
          // workflow keeps none, QMS keeps its four names, and expiry keeps Due Date. With no
          // parameters the loop body never runs, so the response is 200 with an empty list.
          for (WorkflowParameter workflowParameter : workflowParameters) {
            if (workflowHandle.equals(simpleWorkflowHandle)) {
              continue;
            } else if (workflowHandle.equals(qmsWorkflowHandle)) {
              if (workflowParameter.getName().equals(QMS_USERS_WORKFLOW_PARAMETER)
                  || workflowParameter.getName().equals(QMS_GROUPS_WORKFLOW_PARAMETER)
                  || workflowParameter.getName().equals(QMS_READ_ACK_QMS_GROUPS_WORKFLOW_PARAMETER)
                  || workflowParameter.getName().equals(QMS_READ_ACK_QMS_USERS_WORKFLOW_PARAMETER)) {
                RestWorkflowParam restWorkflowParam =
                    RestWorkflowParamTranslator.toRest(workflowParameter);
                // Keys are built from the parameter name, e.g. Users gives
                // "workflows.lite.qms.parameter.Users", and the description key adds
                // ".description".
                restWorkflowParam.setLabel(
                    ConfluenceActionSupport.getTextStatic(
                        "workflows.lite.qms.parameter." + workflowParameter.getName()));
                restWorkflowParam.setDescription(
                    ConfluenceActionSupport.getTextStatic(
                        "workflows.lite.qms.parameter."
                            + workflowParameter.getName()
                            + ".description"));
                restWorkflowParams.add(restWorkflowParam);
              }
            } else if (workflowHandle.equals(expiryWorkflowHandle)) {
              if (workflowParameter.getName().equals(DUE_DATE_WORKFLOW_PARAMETER)) {
                RestWorkflowParam restWorkflowParam =
                    RestWorkflowParamTranslator.toRest(workflowParameter);
                // Expiry keys are fixed strings, not built from the parameter name the way QMS
                // keys are.
                restWorkflowParam.setLabel(
                    ConfluenceActionSupport.getTextStatic("workflows.lite.expiry.parameter.DueDate"));
                restWorkflowParam.setDescription(
                    ConfluenceActionSupport.getTextStatic(
                        "workflows.lite.expiry.parameter.DueDate.description"));
                restWorkflowParams.add(restWorkflowParam);
              }
            } else {
              // A handle outside the three known ones stops at the first parameter. It answers
              // 400, carrying the settings and one closeable error message in place of a parameter
              // list.
              Message message = new Message();
              message.type = "Error";
              message.closeable = true;
              message.title = "Can not get workflows settings";
              message.html = "Invalid workflow";
              spaceSettings.messages = Collections.singletonList(message);
              return Response.status(Response.Status.BAD_REQUEST).entity(spaceSettings).build();
            }
          }
          spaceSettings.spaceParams = restWorkflowParams;
          return Response.ok().entity(spaceSettings).build();
        }
      }
    }.execute();
  }

  /**
   * Replaces the space's lite workflow with a copy of the template named by newWorkflowHandle, a
   * GLOBALE_TEMPLATE handle such as defaultWorkflowHandle. Before the copy, any current lite
   * workflow is deleted, and each parameter that getSpaceWorkflowsParameters returns for the space
   * is unregistered, so old values do not carry over.
   */
  @POST
  @Path("/{spaceKey}/select/{workflowHandle}")
  @TypeHint(RestSpaceSettings.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Space settingss."),
    @ResponseCode(code = 400, condition = "Unable to copy workflow template.")
  })
  public Response selectActiveWorkflow(
      @PathParam("spaceKey") final String spaceKey,
      @PathParam("workflowHandle") final String newWorkflowHandle) {
    return new RestSpaceCommand(spaceKey) {
      @Override
      public Response doExecute() {
        com.brineren.workflow.model.Workflow selectedWorkflow =
            getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
        if (selectedWorkflow != null) {
          String oldWorkflowHandle =
              DefaultWorkflowService.createHandle(
                  Workflow.WorkflowType.SPACE, selectedWorkflow);
          workflowService.deleteWorkflow(spaceKey, oldWorkflowHandle);
          List<WorkflowParameter> spaceParameters =
              workflowParameterManager.getSpaceWorkflowsParameters(spaceKey);
          for (WorkflowParameter param : spaceParameters) {
            workflowParameterManager.unRegisterWorkflowParameter(spaceKey, param);
          }
        }
        try {
          workflowService.copyWorkflowToSpace(spaceKey, newWorkflowHandle, false);
          // The space is searched again to confirm the copy. If no lite workflow is found, or the
          // one found does not match the request, a WorkflowException is raised and handled below.
          com.brineren.workflow.model.Workflow copiedWorkflow =
              getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
          if (copiedWorkflow == null) {
            throw new WorkflowException("Selected workflow was not set");
          }
          String copiedWorkflowHandle =
              DefaultWorkflowService.createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, copiedWorkflow);
          if (!copiedWorkflowHandle.equals(newWorkflowHandle)) {
            throw new WorkflowException("Selected space workflow was not the expected one");
          }
          // On success the fresh settings come from getSpaceLiteSettings, which runs its own
          // RestSpaceCommand.
          return getSpaceLiteSettings(spaceKey);
        } catch (WorkflowException ex) {
          return handleException(ex);
        }
      }
    }.execute();
  }

  /**
   * Activates the selected lite workflow and returns fresh settings. With none selected it answers
   * 204 with no body and changes nothing. A WorkflowException from activation goes to
   * handleException.
   */
  @PUT
  @Path("/{spaceKey}/enable")
  @TypeHint(RestSpaceSettings.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Space settingss."),
    @ResponseCode(code = 400, condition = "Could not enable workflow.")
  })
  public Response enableLiteWorkflow(@PathParam("spaceKey") final String spaceKey) {
    return new RestSpaceCommand(spaceKey) {
      @Override
      public Response doExecute() {
        try {
          com.brineren.workflow.model.Workflow selectedWorkflow =
              getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
          if (selectedWorkflow == null) {
            return Response.noContent().build();
          }
          String workflowHandle =
              DefaultWorkflowService.createHandle(
                  Workflow.WorkflowType.SPACE, selectedWorkflow);
          workflowService.activateWorkflow(spaceKey, workflowHandle);
          return getSpaceLiteSettings(spaceKey);

        } catch (WorkflowException ex) {
          return handleException(ex);
        }
      }
    }.execute();
  }

  /**
   * Deactivates the selected lite workflow, then returns fresh settings. With none selected it
   * answers 204 and changes nothing.
   */
  @PUT
  @Path("/{spaceKey}/disable")
  @TypeHint(RestSpaceSettings.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Space settingss."),
    @ResponseCode(code = 400, condition = "Could not disable workflow.")
  })
  public Response disableCurrentWorkflow(@PathParam("spaceKey") final String spaceKey) {
    return new RestSpaceCommand(spaceKey) {
      @Override
      public Response doExecute() {
        com.brineren.workflow.model.Workflow selectedWorkflow =
            getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
        if (selectedWorkflow == null) {
          return Response.noContent().build();
        }
        String workflowHandle =
            DefaultWorkflowService.createHandle(
                Workflow.WorkflowType.SPACE, selectedWorkflow);
        workflowService.deactivateWorkflow(spaceKey, workflowHandle);
        return getSpaceLiteSettings(spaceKey);
      }
    }.execute();
  }

  /**
   * Writes the given parameters for the space only when at least one has a value, and then writes
   * every one in the list, empty ones included. E.g. Users "" with Groups "admins" stores both,
   * Users with an empty value.
   */
  @PUT
  @Path("/{spaceKey}/params")
  @TypeHint(RestSpaceSettings.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Space settings."),
    @ResponseCode(code = 400, condition = "Unable to store workflow parameters")
  })
  public Response setSpaceParameters(
      @PathParam("spaceKey") final String spaceKey,
      final List<RestWorkflowParam> restWorkflowParams) {
    return new RestSpaceCommand(spaceKey) {
      @Override
      public Response doExecute() {
        try {
          com.brineren.workflow.model.Workflow selectedWorkflow =
              getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
          // A parameter counts as filled when its value is non-null and non-empty, or when it is a
          // DURATION whose value TextUtils.stringSet accepts; one filled parameter is enough. An
          // empty list leaves the flag true.
          boolean allParamEmpty = true;
          for (RestWorkflowParam param : restWorkflowParams) {
            if ((param.getValue() != null && !param.getValue().isEmpty())
                || (param.getType() == WorkflowParameterType.DURATION
                    && TextUtils.stringSet(param.getValue()))) {
              allParamEmpty = false;
            }
          }
          // When every parameter is empty, nothing is written at all. If the selected workflow is
          // not active, or none is selected, the current settings are simply returned.
          if (!allParamEmpty) {
            for (RestWorkflowParam param : restWorkflowParams) {
              workflowParameterManager.setSpaceWorkflowParameter(
                  spaceKey, RestWorkflowParamTranslator.toModel(param));
            }
          } else {
            // if all parameters are empty, must not be active workflow (none selected is none active)
            if (selectedWorkflow != null && selectedWorkflow.isActive()) {
              throw new WorkflowException("Can not set empty parameters in an active workflow");
            }
          }
          return getSpaceLiteSettings(spaceKey);
        } catch (com.brineren.workflow.WorkflowException ex) {
          return handleException(ex);
        }
      }
    }.execute();
  }

  /**
   * Scans the space's workflows in the order getWorkflows returns them and returns the first whose
   * SPACE handle equals one of the three lite handles. Other workflows in the space are ignored,
   * and null means no lite workflow is present.
   */
  private com.brineren.workflow.model.Workflow getCurrentlySelectedLiteWorkflowInSpace(
      final String spaceKey) {
    List<com.brineren.workflow.model.Workflow> spaceWorkflows =
        workflowService.getWorkflows(spaceKey);
    for (com.brineren.workflow.model.Workflow workflow : spaceWorkflows) {
      String workflowHandle =
          DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, workflow);
      if (workflowHandle.equals(simpleWorkflowHandle)
          || workflowHandle.equals(qmsWorkflowHandle)
          || workflowHandle.equals(expiryWorkflowHandle)) {
        return workflow;
      }
    }
    return null;
  }
}
