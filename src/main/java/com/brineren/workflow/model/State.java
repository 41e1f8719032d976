package com.brineren.workflow.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A state of a workflow: {state:Review|approved=Published|rejected=Draft|colour=#2684ff}approvals{state}. The
 * transitions are the parameters named after what moves a page on: submit, approved, rejected, expired, updated.
 */
public class State extends WorkflowElement
{
    public static final List<String> TRANSITIONS = Arrays.asList("submit", "approved", "rejected", "expired", "updated");

    private final List<Approval> approvals = new ArrayList<>();

    public String getColour()
    {
        return getAttributes().get("colour");
    }

    public boolean isFinal()
    {
        return Boolean.parseBoolean(getAttributes().get("final"));
    }

    /** When a page in this state is due, as written (a date, a duration or a @parameter@), or null. */
    public String getDueDate()
    {
        return getAttributes().get("duedate");
    }

    /** The next state of each transition, e.g. approved -> Published, in the order written. */
    public Map<String, String> getTransitions()
    {
        Map<String, String> transitions = new LinkedHashMap<>();
        getAttributes().forEach((key, value) -> {
            if (TRANSITIONS.contains(key))
                transitions.put(key, value);
        });
        return transitions;
    }

    public List<Approval> getApprovals()
    {
        return approvals;
    }

    public Approval getApproval(String name)
    {
        return approvals.stream().filter(approval -> approval.getName().equals(name)).findFirst().orElse(null);
    }
}
