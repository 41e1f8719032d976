/*
 * A Struts action behind a space page that shows and starts the attach-activity task. view loads
 * the stored task record for the space. createAttachActivity reloads it and, unless the task is
 * already IN_PROGRESS, starts a long-running AttachActivityTask over the IDs of the space's pages
 * that have a workflow. It then puts the new task ID on the record. The page then reads status
 * flags, start date, duration and a job link from that record. Access requires the base space and
 * view checks plus either Confluence or space administration rights.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.cloud.migration.tasks.AttachActivityTask;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachActivityAction extends AbstractSpaceAction implements SpaceAware {
    // logging
    private static final Logger log = LoggerFactory.getLogger(AttachActivityAction.class);

    private DefaultCloudMigrationContentService defaultCloudMigrationContentService;
    private LongRunningTaskManager longRunningTaskManager;
    /**
     * Only view or createAttachActivity sets this field. getTaskId and the status getters
     * dereference it without a null check, so one of those two methods must run first.
     */
    private AttachActivityTaskRecord record;
    private XsrfTokenGenerator xsrfTokenGenerator;
    private ServletActionContextCompatManager servletActionContextCompatManager;
    private ReadWriteTransactionService readWriteTransactionService;


    public String view() {
        record = defaultCloudMigrationContentService.getStatus(getSpaceKey());

        return SUCCESS;
    }

    @ReadOnlyAccessBlocked
    public String createAttachActivity() {
        record = defaultCloudMigrationContentService.getStatus(getSpaceKey());
        // Prevents a second task from starting while one is running. NOT_RUN, FAIL or any other
        // status starts a fresh task.
        if (!AttachActivityTaskStatus.IN_PROGRESS.equals(record.getStatus())) {
            //Invoke long-running
            List<Long> pagesWithWorkflow = defaultCloudMigrationContentService.getPagesWithWorkflow(space.getId());

            // The task receives the same record instance that this action goes on to update with
            // the task ID.
            LongRunningTask attachCSVTask = new AttachActivityTask(this.getSpace(),
                    this.record, this.defaultCloudMigrationContentService,
                    this.readWriteTransactionService, pagesWithWorkflow);

            // Starts the task as the user held in WorkflowAuthenticatedUserThreadLocal.
            LongRunningTaskId longRunningTaskId = this.longRunningTaskManager.startLongRunningTask(
                    WorkflowAuthenticatedUserThreadLocal.get(), attachCSVTask);
            if(longRunningTaskId != null) {
                record.setLongRunningTaskId(longRunningTaskId.toString());
            }else {
                log.debug("Space CSV attachment task did not start, no long running task id was identified for the space:" + space.getKey());
            }
        }

        return SUCCESS;
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    /**
     * Is this action bound to a particular space?
     *
     * @return true if this action should be bound to a particular space
     */
    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    /**
     * @return {@code true}, calling this action requires View Permission
     */
    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        // The base checks must pass first. After that, either application-wide ADMINISTER or
        // ADMINISTER on this space is enough, and the space check is skipped when the first one
        // holds.
        return super.isPermitted() && ((isConfluenceAdministrator()) ||
                (permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace())));
    }

    public String getTaskId() {
        return (this.record.getLongRunningTaskId() != null) ? this.record.getLongRunningTaskId() : null;
    }

    /**
     * Putting the constant first means a null status gives false instead of throwing. The same
     * holds for the two status getters below.
     */
    public boolean getIsNotRunStatus() {
        return AttachActivityTaskStatus.NOT_RUN.equals(this.record.getStatus());
    }

    public boolean getIsInProgressStatus() {
        return AttachActivityTaskStatus.IN_PROGRESS.equals(this.record.getStatus());
    }

    public boolean getIsInFailStatus() {
        return AttachActivityTaskStatus.FAIL.equals(this.record.getStatus());
    }

    public Date getStartDate() {
        if (this.record != null && this.record.getStartedTimestamp() != null) {
            // The stored timestamp is used as milliseconds since the epoch, which is what the Date
            // constructor expects.
            return new Date(this.record.getStartedTimestamp());
        }

        return null;
    }

    public String getDuration() {
        if (this.record != null && this.record.getStartedTimestamp() != null && this.record.getEndedTimestamp() != null) {
            // Integer division truncates to whole seconds. For example, started 1000 and ended
            // 4500 gives 3500 / 1000 = 3, returned as "3".
            return (this.record.getEndedTimestamp() - this.record.getStartedTimestamp()) / 1000 + "";
        }

        return null;
    }

    public String getJobLink() {
        // Joins the global base URL, longrunningtask.action, the task ID and a freshly generated
        // XSRF token into one link.
        return this.settingsManager.getGlobalSettings().getBaseUrl() + "/longrunningtask.action?taskId=" + this.getTaskId() + "&atl_token=" + getAtlToken();
    }

    private String getAtlToken() {
        // The token is generated from the current servlet request, so this getter only works while
        // a request is being handled.
        return this.xsrfTokenGenerator.generateToken(this.servletActionContextCompatManager.getRequest());
    }

    /**
     * The framework injects dependencies through these setters. A field whose setter is never
     * called stays null.
     */
    public void setDefaultCloudMigrationContentService(DefaultCloudMigrationContentService defaultCloudMigrationContentService) {
        this.defaultCloudMigrationContentService = defaultCloudMigrationContentService;
    }

    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    public void setXsrfTokenGenerator(XsrfTokenGenerator xsrfTokenGenerator) {
        this.xsrfTokenGenerator = xsrfTokenGenerator;
    }

    public void setServletActionContextCompatManager(ServletActionContextCompatManager servletActionContextCompatManager) {
        this.servletActionContextCompatManager = servletActionContextCompatManager;
    }

    public void setReadWriteTransactionService(ReadWriteTransactionService readWriteTransactionService) {
        this.readWriteTransactionService = readWriteTransactionService;
    }
}
