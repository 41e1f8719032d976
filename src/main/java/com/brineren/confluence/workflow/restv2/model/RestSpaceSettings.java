package com.brineren.confluence.workflow.restv2.model;

import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParam;

import java.util.List;

/**
 * The workflow settings of a space: its selected workflow (active or not, name, comma-separated state names,
 * description, handle), the parameters a space administrator may set, and messages.
 */
public class RestSpaceSettings
{
    public boolean active;
    public String name;
    public String states;
    public String description;
    public String handle;
    public List<RestWorkflowParam> spaceParams;
    public List<Message> messages;

    public RestSpaceSettings(boolean active, String name, String states, String description)
    {
        this.active = active;
        this.name = name;
        this.states = states;
        this.description = description;
    }
}
