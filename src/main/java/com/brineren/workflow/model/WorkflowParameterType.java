package com.brineren.workflow.model;

/**
 * The kinds of value a workflow parameter holds; the markup names them in lower case (type=user).
 */
public enum WorkflowParameterType
{
    STRING, USER, GROUP, LIST, DATE, DURATION;

    /** The type a markup name gives, or null when no type has that name. */
    public static WorkflowParameterType fromMarkup(String name)
    {
        for (WorkflowParameterType type : values())
        {
            if (type.name().equalsIgnoreCase(name))
                return type;
        }
        return null;
    }

    public String toMarkup()
    {
        return name().toLowerCase();
    }
}
