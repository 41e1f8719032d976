package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * A workflow action named a new event: published once the action has run on the page, with whether it succeeded and
 * its message (the rendered output, or the error that stopped it).
 */
public class WorkflowCustomEvent
{
    private final Object source;
    private final AbstractPage page;
    private final String name;
    private final boolean success;
    private final String message;

    public WorkflowCustomEvent(Object source, AbstractPage page, String name, boolean success, String message)
    {
        this.source = source;
        this.page = page;
        this.name = name;
        this.success = success;
        this.message = message;
    }

    public Object getSource()
    {
        return source;
    }

    public AbstractPage getPage()
    {
        return page;
    }

    public String getName()
    {
        return name;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getMessage()
    {
        return message;
    }
}
