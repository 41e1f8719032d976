package com.brineren.workflow.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A macro of workflow markup that the model keeps as written: {macro:value|key=value}body{macro}, e.g. a trigger and its
 * actions or a page footer.
 */
public class MarkupElement
{
    private final String macro;
    private final String value;
    private final Map<String, String> attributes;
    private final String body;

    public MarkupElement(String macro, String value, Map<String, String> attributes, String body)
    {
        this.macro = macro;
        this.value = value;
        this.attributes = new LinkedHashMap<>(attributes);
        this.body = body;
    }

    public String getMacro()
    {
        return macro;
    }

    /** The macro's first parameter when it has no key, e.g. the event of {trigger:pageapproved}. */
    public String getValue()
    {
        return value;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public String getBody()
    {
        return body;
    }
}
