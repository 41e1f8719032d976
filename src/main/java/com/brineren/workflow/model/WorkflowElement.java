package com.brineren.workflow.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a workflow, a state and an approval have in common: a name, the macro's other parameters as written (keys in
 * lower case) and the macros inside it that the model keeps as written.
 */
public abstract class WorkflowElement
{
    private String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<MarkupElement> elements = new ArrayList<>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return attributes.get("description");
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public List<MarkupElement> getElements()
    {
        return elements;
    }

    /** The comma-separated names of an attribute, trimmed; empty when the attribute is absent. */
    protected List<String> getList(String key)
    {
        String value = attributes.get(key);
        if (value == null || value.trim().isEmpty())
            return Collections.emptyList();
        return Arrays.stream(value.split(",")).map(String::trim).filter(name -> !name.isEmpty()).toList();
    }
}
