/*
 * Backs a space administration page for the lite workflows. The action demands a space, view
 * permission and space ADMINISTER rights. On execute it copies the workflow version number and
 * name from the configuration manager into fields that the getters expose, next to a fixed
 * documentation link. It returns SUCCESS whether or not a configuration manager was supplied.
 */
package com.brineren.confluence.workflows.lite.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

@ReadOnlyAccessBlocked
public class WorkflowsLiteSpaceAdminAction extends AbstractSpaceAction implements SpaceAware {

  /**
   * Supplied only through the setter; while it is null, execute leaves both version fields null.
   */
  private WorkflowConfigurationManager workflowConfigurationManager;
  private String workflowsLiteVersionNumber;
  private String workflowsLiteVersionName;
  private String docoUrl;

  public WorkflowsLiteSpaceAdminAction() {
    docoUrl = "https://docs.vendor.example/workflows-lite";
  }

  @Override
  public String execute() {
    // Without a configuration manager the page still renders, just with null version number and
    // name.
    if (workflowConfigurationManager != null) {
      workflowsLiteVersionNumber =
          workflowConfigurationManager.getConfiguration().getWorkflowVersionNumber();
      workflowsLiteVersionName =
          workflowConfigurationManager.getConfiguration().getWorkflowVersionName();
    }

    return SUCCESS;
  }

  @Override
  public boolean isSpaceRequired() {
    return true;
  }

  @Override
  public boolean isViewPermissionRequired() {
    return true;
  }

  @Override
  public boolean isPermitted() {
    // Both checks must pass, and the inherited one runs first. Only then is the current user
    // tested for ADMINISTER on the resolved space, so view rights alone are not enough.
    return super.isPermitted()
        && permissionManager.hasPermission(
            getAuthenticatedUser(), Permission.ADMINISTER, getSpace());
  }

  public WorkflowConfigurationManager getWorkflowConfigurationManager() {
    return workflowConfigurationManager;
  }

  public void setWorkflowConfigurationManager(
      WorkflowConfigurationManager workflowConfigurationManager) {
    this.workflowConfigurationManager = workflowConfigurationManager;
  }

  public String getWorkflowsLiteVersionNumber() {
    return workflowsLiteVersionNumber;
  }

  public String getWorkflowsLiteVersionName() {
    return workflowsLiteVersionName;
  }

  public String getDocoUrl() {
    return docoUrl;
  }
}
