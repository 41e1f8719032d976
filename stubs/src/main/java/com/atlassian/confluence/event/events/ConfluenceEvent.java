// Stand-in for Confluence's base class of its events: an event with the object that raised it.
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public abstract class ConfluenceEvent extends EventObject
{
    protected ConfluenceEvent(Object source)
    {
        super(source);
    }
}
