/*
 * Holds the advanced workflow configuration as it was before and after an update, for listeners of
 * WorkflowAdvancedConfigurationUpdatedEvent.
 */
package com.brineren.confluence.workflow.events.admin;

import com.brineren.workflow.event.admin.WorkflowAdvancedConfigurationUpdatedEvent;

import java.util.Map;

public class WorkflowAdvancedConfigurationUpdatedEventImpl implements WorkflowAdvancedConfigurationUpdatedEvent
{
    /**
     * Both maps are the objects given to the constructor, not copies, so later changes to them
     * show through the getters.
     */
    private final Map<String, String> oldConfiguration;
    private final Map<String, String> newConfiguration;

    public WorkflowAdvancedConfigurationUpdatedEventImpl(Map<String, String> oldConfiguration, Map<String, String> newConfiguration)
    {
        this.oldConfiguration = oldConfiguration;
        this.newConfiguration = newConfiguration;
    }

    @Override
    public Map<String, String> getOldConfiguration()
    {
        return oldConfiguration;
    }

    @Override
    public Map<String, String> getNewConfiguration()
    {
        return newConfiguration;
    }
}
