package com.brineren.confluence.workflow.rest.model;

import com.brineren.workflow.model.WorkflowParameterType;

import lombok.Data;

/**
 * A workflow parameter of a space as REST gives and takes it; label and description are texts for the screen.
 */
@Data
public class RestWorkflowParam
{
    private String name;
    private String label;
    private String description;
    private WorkflowParameterType type;
    private String value;
    private String options;
}
