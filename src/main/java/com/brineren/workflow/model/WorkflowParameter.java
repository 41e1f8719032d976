package com.brineren.workflow.model;

/**
 * A named value a workflow refers to as @name@, e.g. the users of an approval. The workflow gives the default value; a
 * space may set its own when the parameter is editable.
 */
public class WorkflowParameter
{
    private String name;
    private WorkflowParameterType type = WorkflowParameterType.STRING;
    private String value;
    private String description;
    private String options;
    private boolean editable = true;

    public WorkflowParameter()
    {
    }

    public WorkflowParameter(String name, WorkflowParameterType type, String value)
    {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public WorkflowParameterType getType()
    {
        return type;
    }

    public void setType(WorkflowParameterType type)
    {
        this.type = type;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /** The choices of a LIST parameter, comma separated. */
    public String getOptions()
    {
        return options;
    }

    public void setOptions(String options)
    {
        this.options = options;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }
}
