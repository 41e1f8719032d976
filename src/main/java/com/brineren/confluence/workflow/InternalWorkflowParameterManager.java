/*
 * Keeps one list of parameters per space under a single Bandana key. Every change reads the whole
 * list, edits the copy and writes the whole list back, and parameters are matched by name within a
 * space. Registration adds a name once, unregistering removes it by name, and setting a value goes
 * through only for a registered parameter marked editable.
 */
package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The workflow parameters registered in a space, with the space's values, kept in the space's Bandana context.
 */
public class InternalWorkflowParameterManager
{
    private static final String PARAMETERS_KEY = "com.brineren.workflow.parameters";

    private final BandanaManager bandanaManager;

    public InternalWorkflowParameterManager(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    public List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey)
    {
        Object stored = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), PARAMETERS_KEY);
        // No value or anything but a List gives an empty list; a stored list is copied, but its
        // parameter objects are not.
        return stored instanceof List ? new ArrayList<>((List<WorkflowParameter>) stored) : new ArrayList<>();
    }

    /** With editableOnly, only the parameters a space administrator may set. */
    public List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey, boolean editableOnly)
    {
        return getSpaceWorkflowsParameters(spaceKey).stream()
                .filter(parameter -> !editableOnly || parameter.isEditable())
                .collect(Collectors.toList());
    }

    /** Adds the parameter with its default value; a parameter of that name already registered is kept as it is. */
    public void registerWorkflowParameter(String spaceKey, WorkflowParameter parameter)
    {
        List<WorkflowParameter> parameters = getSpaceWorkflowsParameters(spaceKey);
        // A name already present skips the write, so its stored value is not reset to the new
        // default.
        if (find(parameters, parameter.getName()) == null)
        {
            parameters.add(parameter);
            save(spaceKey, parameters);
        }
    }

    public void unRegisterWorkflowParameter(String spaceKey, WorkflowParameter parameter)
    {
        List<WorkflowParameter> parameters = getSpaceWorkflowsParameters(spaceKey);
        // Every parameter of that name is removed; nothing is written when none matched.
        if (parameters.removeIf(registered -> registered.getName().equals(parameter.getName())))
            save(spaceKey, parameters);
    }

    /** Sets the space's value of a registered, editable parameter. */
    public void setSpaceWorkflowParameter(String spaceKey, WorkflowParameter parameter) throws WorkflowException
    {
        List<WorkflowParameter> parameters = getSpaceWorkflowsParameters(spaceKey);
        WorkflowParameter registered = find(parameters, parameter.getName());
        if (registered == null)
            throw new WorkflowException("The space " + spaceKey + " has no workflow parameter " + parameter.getName());
        if (!registered.isEditable())
            throw new WorkflowException("The workflow parameter " + parameter.getName() + " cannot be changed");
        // Only the value is taken from the argument; the registered parameter's other fields stay
        // as stored.
        registered.setValue(parameter.getValue());
        save(spaceKey, parameters);
    }

    private static WorkflowParameter find(List<WorkflowParameter> parameters, String name)
    {
        // Names are compared exactly, case included.
        return parameters.stream().filter(parameter -> parameter.getName().equals(name)).findFirst().orElse(null);
    }

    private void save(String spaceKey, List<WorkflowParameter> parameters)
    {
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), PARAMETERS_KEY, parameters);
    }
}
