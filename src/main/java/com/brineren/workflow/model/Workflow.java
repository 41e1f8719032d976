package com.brineren.workflow.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A workflow as its markup defines it: {workflow:name=...|description=...} with its parameters, states and other
 * macros (triggers, page header and footer, ...). A workflow whose macro says disabled=true is not active.
 */
public class Workflow extends WorkflowElement
{
    public static final String DISABLED = "disabled";

    private final List<State> states = new ArrayList<>();
    private final List<WorkflowParameter> parameters = new ArrayList<>();

    public boolean isActive()
    {
        return !Boolean.parseBoolean(getAttributes().get(DISABLED));
    }

    public List<State> getStates()
    {
        return states;
    }

    public List<String> getStateNames()
    {
        return states.stream().map(State::getName).collect(Collectors.toList());
    }

    public State getState(String name)
    {
        return states.stream().filter(state -> state.getName().equals(name)).findFirst().orElse(null);
    }

    public List<WorkflowParameter> getParameters()
    {
        return parameters;
    }

    /** The {trigger:event|...}actions{trigger} macros, in the order written. */
    public List<MarkupElement> getTriggers()
    {
        return getElements().stream().filter(element -> "trigger".equals(element.getMacro())).collect(Collectors.toList());
    }
}
