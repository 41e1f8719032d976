package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;

import org.apache.commons.lang3.EnumUtils;

/**
 * Reads and stores the app's configuration in Bandana, under the app's global context. Nothing stored gives the defaults.
 */
public class WorkflowConfigurationManager
{
    private static final String CONFIGURATION_KEY = "com.brineren.workflow.configuration";
    /** Per space: the name of a WorkflowVisibilityInternal. */
    public static final String HISTORY_VISIBILITY_KEY = "com.brineren.workflow.history.visibility";

    private final BandanaManager bandanaManager;

    public WorkflowConfigurationManager(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    public WorkflowConfiguration getConfiguration()
    {
        Object stored = bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, CONFIGURATION_KEY);
        return stored instanceof WorkflowConfiguration ? (WorkflowConfiguration) stored : new WorkflowConfiguration();
    }

    public void saveConfiguration(WorkflowConfiguration configuration)
    {
        bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, CONFIGURATION_KEY, configuration);
    }

    public boolean isAuditLoggingEnabled()
    {
        return getConfiguration().isAuditLoggingEnabled();
    }

    /** Who may see the space's workflow history, or null when the space sets no (known) rule. */
    public WorkflowVisibilityInternal getHistoryVisibility(String spaceKey)
    {
        Object stored = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), HISTORY_VISIBILITY_KEY);
        return stored instanceof String ? EnumUtils.getEnum(WorkflowVisibilityInternal.class, (String) stored) : null;
    }
}
