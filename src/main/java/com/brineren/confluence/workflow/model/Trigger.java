package com.brineren.confluence.workflow.model;

import com.brineren.workflow.model.MarkupElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A trigger of a workflow, {trigger:event1,event2|newevent=name}actions{trigger}: its actions (wiki text of action
 * macros) run when one of its events happens; the new event, when named, is announced once they have run.
 */
public class Trigger
{
    private final List<String> events;
    private final String action;
    private final String newEvent;

    public Trigger(MarkupElement markup)
    {
        this.events = markup.getValue() == null ? Collections.emptyList()
                : Arrays.stream(markup.getValue().split(",")).map(String::trim).collect(Collectors.toList());
        this.action = markup.getBody() == null ? "" : markup.getBody();
        this.newEvent = markup.getAttributes().get("newevent");
    }

    /** The actions as written when the trigger listens to the event, or for no event (null); else none (""). */
    public String getAction(String event)
    {
        return event == null || events.stream().anyMatch(event::equalsIgnoreCase) ? action : "";
    }

    public String getTrimmedAction(String event)
    {
        return getAction(event).trim();
    }

    /** The event to announce after the actions, or null. */
    public String getNewEvent()
    {
        return newEvent;
    }
}
