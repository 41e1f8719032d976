package com.brineren.workflow.event.admin;

import java.util.Map;

/**
 * Published when a save changed at least one advanced setting. Both maps use the same keys, and
 * hold every setting as text, before and after the save.
 */
public interface WorkflowAdvancedConfigurationUpdatedEvent
{
    Map<String, String> getOldConfiguration();

    Map<String, String> getNewConfiguration();
}
