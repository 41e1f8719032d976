/*
 * Shows the workflow audit log on an admin page that requires WebSudo. execute() fetches the audit
 * records and hands the whole list to a PaginationSupport, which the page uses together with the
 * start index from the request. Helper methods let the page template turn stored user keys into
 * users and show the audit logging status as a lozenge.
 */
package com.brineren.confluence.workflow.audit.action;

import bucket.core.actions.PaginationSupport;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.workflow.audit.AuditRecord;
import com.brineren.workflow.audit.WorkflowAuditService;

import java.util.List;

@WebSudoRequired
public class GlobalWorkflowsViewAuditLogAction extends ConfluenceActionSupport
{
    /**
     * The page size used by the no-argument constructor.
     */
    public static final int    ITEMS_PER_PAGE = 100;

    private WorkflowAuditService workflowAuditService;
    private UserAccessor userAccessor;
    private WorkflowConfigurationManager workflowConfigurationManager;
    protected PaginationSupport paginationSupport;

    private String docoUrl = "https://docs.example/doc/auditlog";

    public GlobalWorkflowsViewAuditLogAction()
    {
        this(ITEMS_PER_PAGE);
    }

    /**
     * The pagination holder is created here, so setStartIndex can take the start index from the
     * request before execute() supplies the records.
     */
    public GlobalWorkflowsViewAuditLogAction(int itemsPerPage)
    {
        this.paginationSupport = new PaginationSupport(itemsPerPage);
    }


    /**
     * When getItems() returns null, the pagination holder is given no items, and the page still
     * returns SUCCESS.
     */
    @Override
    public String execute() throws Exception
    {
        List<AuditRecord> items = getItems();
        if (items != null)
        {
            getPaginationSupport().setItems(items);
        }

        return SUCCESS;
    }

    public List<AuditRecord> getItems()
    {
        // Fetches the whole list the audit service returns for a null argument on every request;
        // paging is left to PaginationSupport.
        return workflowAuditService.getRecords(null);
    }

    public PaginationSupport getPaginationSupport()
    {
        return paginationSupport;
    }

    public void setStartIndex(int startIndex)
    {
        paginationSupport.setStartIndex(startIndex);
    }

    public ConfluenceUser getUserByKey(String key){
        return userAccessor.getUserByKey(new UserKey(key));
    }

    /**
     * A null setting counts as disabled. When enabled, the lozenge gets the success class and the
     * text key ending in ".true"; when disabled, it gets no extra class and the key ending in
     * ".false".
     */
    public String getAuditLoggingStatusHtml()
    {
        Boolean auditLoggingEnabled = workflowConfigurationManager.isAuditLoggingEnabled();

        boolean enabled = (auditLoggingEnabled == null ? false : auditLoggingEnabled.booleanValue());

        String css = (enabled ? "aui-lozenge-success" : "");
        return String.format("<span class=\"aui-lozenge %s\">%s</span>", css, getText("approvalsworkflow.configuration.section.auditlog.enabled." + enabled));
    }

    public void setUserAccessor(UserAccessor userAccessor)
    {
        this.userAccessor = userAccessor;
    }

    public void setWorkflowAuditService(WorkflowAuditService workflowAuditService)
    {
        this.workflowAuditService = workflowAuditService;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public String getDocoUrl()
    {
        return docoUrl;
    }
}
