package com.brineren.confluence.workflow.tasks.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * A queued workflow action: the page, the action's wiki text, the user who queued it, the event to announce after it,
 * and the workflow's and the value store's values at the time.
 */
@Data
public class WorkflowActionModel
{
    private long pageId;
    private String action;
    private String userName;
    private String newEventName;
    private Map<String, String> workflowProperties;
    private Map<String, String> valueStoreProperties;

    public WorkflowActionModel(long pageId, String action, String userName, String newEventName,
                               Map<String, String> workflowProperties, Map<String, String> valueStoreProperties)
    {
        this.pageId = pageId;
        this.action = action;
        this.userName = userName;
        this.newEventName = newEventName;
        this.workflowProperties = new LinkedHashMap<>(workflowProperties);
        this.valueStoreProperties = new LinkedHashMap<>(valueStoreProperties);
    }
}
