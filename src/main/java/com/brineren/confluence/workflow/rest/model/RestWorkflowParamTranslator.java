/*
 * Static conversions between WorkflowParameter and its REST form RestWorkflowParam, each building
 * a new object field by field; the class keeps no state and cannot be instantiated.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.workflow.model.WorkflowParameter;

/**
 * Converts workflow parameters between the model and REST.
 */
public final class RestWorkflowParamTranslator
{
    private RestWorkflowParamTranslator()
    {
    }

    public static RestWorkflowParam toRest(WorkflowParameter parameter)
    {
        RestWorkflowParam rest = new RestWorkflowParam();
        rest.setName(parameter.getName());
        // The label is filled from the parameter's name as well.
        rest.setLabel(parameter.getName());
        rest.setDescription(parameter.getDescription());
        rest.setType(parameter.getType());
        rest.setValue(parameter.getValue());
        rest.setOptions(parameter.getOptions());
        return rest;
    }

    public static WorkflowParameter toModel(RestWorkflowParam rest)
    {
        // Only name, type, value and options go back into the model object.
        WorkflowParameter parameter = new WorkflowParameter(rest.getName(), rest.getType(), rest.getValue());
        parameter.setOptions(rest.getOptions());
        return parameter;
    }
}
