package com.brineren.confluence.workflow;

import com.brineren.workflow.model.WorkflowParameter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A workflow of this wiki: the model read from its markup, where it is kept (its type), the markup itself and, when the
 * markup could not be read, the error that tells why.
 */
public class Workflow extends com.brineren.workflow.model.Workflow
{
    /** Where a workflow lives: on one page, in a space, in a space that uses a global one, or as a global template. */
    public enum WorkflowType
    {
        PAGE, SPACE, LINKED_SPACE, GLOBALE_TEMPLATE
    }

    private WorkflowType type = WorkflowType.SPACE;
    private String markup;
    private String errorMessage;

    public WorkflowType getType()
    {
        return type;
    }

    public void setType(WorkflowType type)
    {
        this.type = type;
    }

    public String getMarkup()
    {
        return markup;
    }

    public void setMarkup(String markup)
    {
        this.markup = markup;
    }

    /** Why the markup could not be read, or null when it was read. */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /** The workflow's parameters by name, with the values the markup gives them. */
    public Map<String, String> getProperties()
    {
        Map<String, String> properties = new LinkedHashMap<>();
        for (WorkflowParameter parameter : getParameters())
            properties.put(parameter.getName(), parameter.getValue());
        return properties;
    }
}
