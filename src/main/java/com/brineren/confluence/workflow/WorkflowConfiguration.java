package com.brineren.confluence.workflow;

/**
 * The app's configuration that the screens read, kept in Bandana by WorkflowConfigurationManager.
 */
public class WorkflowConfiguration
{
    private boolean showWelcome = true;
    private String welcomeUrl = "https://docs.vendor.example/workflows/welcome";
    private String workflowVersionNumber;
    private String workflowVersionName;
    private boolean auditLoggingEnabled;
    /** How many actions a user may run on one page within a minute before the workflow is taken to loop. */
    private int infiniteLoopThreshold = 20;

    public boolean isShowWelcome()
    {
        return showWelcome;
    }

    public void setShowWelcome(boolean showWelcome)
    {
        this.showWelcome = showWelcome;
    }

    public String getWelcomeUrl()
    {
        return welcomeUrl;
    }

    public String getWorkflowVersionNumber()
    {
        return workflowVersionNumber;
    }

    public void setWorkflowVersionNumber(String workflowVersionNumber)
    {
        this.workflowVersionNumber = workflowVersionNumber;
    }

    public String getWorkflowVersionName()
    {
        return workflowVersionName;
    }

    public void setWorkflowVersionName(String workflowVersionName)
    {
        this.workflowVersionName = workflowVersionName;
    }

    public boolean isAuditLoggingEnabled()
    {
        return auditLoggingEnabled;
    }

    public void setAuditLoggingEnabled(boolean auditLoggingEnabled)
    {
        this.auditLoggingEnabled = auditLoggingEnabled;
    }

    public int getInfiniteLoopThreshold()
    {
        return infiniteLoopThreshold;
    }

    public void setInfiniteLoopThreshold(int infiniteLoopThreshold)
    {
        this.infiniteLoopThreshold = infiniteLoopThreshold;
    }
}
