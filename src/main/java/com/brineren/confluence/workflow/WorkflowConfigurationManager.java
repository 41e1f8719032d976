package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

/**
 * Reads and stores the app's configuration in Bandana, under the app's global context. Nothing stored gives the defaults.
 */
public class WorkflowConfigurationManager
{
    private static final String CONFIGURATION_KEY = "com.brineren.workflow.configuration";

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
}
