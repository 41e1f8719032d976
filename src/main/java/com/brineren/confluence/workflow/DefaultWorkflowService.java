/*
 * Manages a space's workflows as stored markup strings: every read parses the markup again through
 * the markup manager, and a workflow is found by rebuilding its handle and comparing it with the
 * one asked for. Copying a template saves its markup under the space with the disabled attribute
 * set or cleared, then registers its parameters in the space. Activation and deactivation rewrite
 * only that attribute in the stored markup. No parsed workflow is cached, so each call works from
 * the container's current markup.
 */
package com.brineren.confluence.workflow;

import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Space workflows kept as markup by the container manager; a workflow's handle is its type and name, e.g.
 * "template.Simple Approval" for the bundled template and "space.Simple Approval" for its copy in a space.
 */
public class DefaultWorkflowService implements WorkflowService
{
    /**
     * createHandle has a prefix only for these four types; a type missing here gives the text null
     * as the prefix.
     */
    private static final Map<Workflow.WorkflowType, String> HANDLE_PREFIXES = Map.of(
            Workflow.WorkflowType.PAGE, "page",
            Workflow.WorkflowType.SPACE, "space",
            Workflow.WorkflowType.LINKED_SPACE, "linked",
            Workflow.WorkflowType.GLOBALE_TEMPLATE, "template");

    private final WorkflowContainerManager workflowContainerManager;
    private final WorkflowMarkupManager workflowMarkupManager;
    private final InternalWorkflowParameterManager workflowParameterManager;

    public DefaultWorkflowService(WorkflowContainerManager workflowContainerManager, WorkflowMarkupManager workflowMarkupManager,
                                  InternalWorkflowParameterManager workflowParameterManager)
    {
        this.workflowContainerManager = workflowContainerManager;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowParameterManager = workflowParameterManager;
    }

    /**
     * The same workflow name gives the same handle for the same type, so a space copy of a template is recognised by
     * the template's handle rebuilt with the SPACE type.
     */
    public static String createHandle(Workflow.WorkflowType type, com.brineren.workflow.model.Workflow workflow)
    {
        // Example: type SPACE and a workflow named Review give "space.Review"; a name containing
        // dots is kept whole, since the handle is never split.
        return HANDLE_PREFIXES.get(type) + "." + workflow.getName();
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getWorkflows(String spaceKey)
    {
        List<com.brineren.workflow.model.Workflow> workflows = new ArrayList<>();
        for (String markup : workflowContainerManager.getSpaceWorkflows(spaceKey))
        {
            Workflow workflow = workflowMarkupManager.parseFromWikiMarkup(markup);
            // Every stored markup is typed SPACE here, so findSpaceWorkflow can rebuild handles
            // with the SPACE prefix.
            workflow.setType(Workflow.WorkflowType.SPACE);
            workflows.add(workflow);
        }
        return workflows;
    }

    @Override
    public void copyWorkflowToSpace(String spaceKey, String templateHandle, boolean activate) throws WorkflowException
    {
        Workflow template = null;
        // The loop does not stop at a match, so when two templates share a name the last one read
        // wins.
        for (String markup : workflowContainerManager.getGlobalTemplates())
        {
            Workflow candidate = workflowMarkupManager.parseFromWikiMarkup(markup);
            if (createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, candidate).equals(templateHandle))
                template = candidate;
        }
        if (template == null)
            throw new WorkflowException("There is no workflow template " + templateHandle);
        // A template whose markup could not be parsed carries an error message and is not copied.
        if (template.getErrorMessage() != null)
            throw new WorkflowException(template.getErrorMessage());
        // The copy's handle is the template's name under the SPACE prefix, e.g. template.Review
        // looks for space.Review, so copying the same template twice fails here.
        if (findSpaceWorkflow(spaceKey, createHandle(Workflow.WorkflowType.SPACE, template)) != null)
            throw new WorkflowException("The space " + spaceKey + " already has the workflow " + template.getName());
        // activate true passes null, clearing the disabled attribute; false stores "true".
        workflowContainerManager.saveSpaceWorkflow(spaceKey, template.getName(), workflowMarkupManager.setWorkflowAttribute(
                template.getMarkup(), com.brineren.workflow.model.Workflow.DISABLED, activate ? null : "true"));
        // Runs only after the markup is saved; a parameter name the space already has keeps its
        // current value.
        for (WorkflowParameter parameter : template.getParameters())
            workflowParameterManager.registerWorkflowParameter(spaceKey, parameter);
    }

    @Override
    public void deleteWorkflow(String spaceKey, String workflowHandle)
    {
        Workflow workflow = findSpaceWorkflow(spaceKey, workflowHandle);
        if (workflow != null)
            workflowContainerManager.removeSpaceWorkflow(spaceKey, workflow.getName());
    }

    /** Fails for a handle the space does not have and for a workflow whose markup cannot be read. */
    @Override
    public void activateWorkflow(String spaceKey, String workflowHandle) throws WorkflowException
    {
        Workflow workflow = findSpaceWorkflow(spaceKey, workflowHandle);
        if (workflow == null)
            throw new WorkflowException("The space " + spaceKey + " has no workflow " + workflowHandle);
        if (workflow.getErrorMessage() != null)
            throw new WorkflowException(workflow.getErrorMessage());
        setDisabled(spaceKey, workflow, null);
    }

    /** A handle the space does not have changes nothing. */
    @Override
    public void deactivateWorkflow(String spaceKey, String workflowHandle)
    {
        Workflow workflow = findSpaceWorkflow(spaceKey, workflowHandle);
        if (workflow != null)
            setDisabled(spaceKey, workflow, "true");
    }

    /**
     * disabled is the attribute's new value, null to clear it or "true" to set it; the rewritten
     * markup replaces the stored one under the same name.
     */
    private void setDisabled(String spaceKey, Workflow workflow, String disabled)
    {
        workflowContainerManager.saveSpaceWorkflow(spaceKey, workflow.getName(), workflowMarkupManager.setWorkflowAttribute(
                workflow.getMarkup(), com.brineren.workflow.model.Workflow.DISABLED, disabled));
    }

    /**
     * Parses every space workflow on each call; the first matching handle wins.
     */
    private Workflow findSpaceWorkflow(String spaceKey, String workflowHandle)
    {
        for (com.brineren.workflow.model.Workflow workflow : getWorkflows(spaceKey))
        {
            if (createHandle(Workflow.WorkflowType.SPACE, workflow).equals(workflowHandle))
                return (Workflow) workflow;
        }
        return null;
    }
}
