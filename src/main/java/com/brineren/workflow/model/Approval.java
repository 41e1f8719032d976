package com.brineren.workflow.model;

import java.util.List;

/**
 * An approval of a state: {approval:Review|users=alice,@Users@|groups=reviewers|minimum=2|assignable=true}{approval}.
 */
public class Approval extends WorkflowElement
{
    public String getApproveLabel()
    {
        return getAttributes().get("approvelabel");
    }

    public String getRejectLabel()
    {
        return getAttributes().get("rejectlabel");
    }

    /** How many approvals are needed; 1 when the markup does not say. */
    public int getMinimum()
    {
        String minimum = getAttributes().get("minimum");
        return minimum == null ? 1 : Integer.parseInt(minimum.trim());
    }

    /** What an approver must give to approve (e.g. true: the password), or null. */
    public String getCredentials()
    {
        return getAttributes().get("credentials");
    }

    public boolean isAssignable()
    {
        return Boolean.parseBoolean(getAttributes().get("assignable"));
    }

    /** The users who may approve, as written (a name or a @parameter@). */
    public List<String> getUsers()
    {
        return getList("users");
    }

    public List<String> getGroups()
    {
        return getList("groups");
    }
}
