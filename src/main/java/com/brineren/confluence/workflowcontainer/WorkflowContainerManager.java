package com.brineren.confluence.workflowcontainer;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Where workflows are kept: the bundled system workflows (the global templates) and, per space, the markup of each
 * space workflow in the space's Bandana context under com.brineren.workflow.production.template.NAME.
 */
public class WorkflowContainerManager
{
    public static final String SPACE_WORKFLOW_KEY_PREFIX = "com.brineren.workflow.production.template.";
    private static final List<String> SYSTEM_WORKFLOWS = List.of("workflows_lite/sample.simple.workflow",
            "workflows_lite/sample.qms.workflow", "workflows_lite/sample.expiry.workflow");

    private final BandanaManager bandanaManager;
    private final WorkflowMarkupManager workflowMarkupManager;

    public WorkflowContainerManager(BandanaManager bandanaManager, WorkflowMarkupManager workflowMarkupManager)
    {
        this.bandanaManager = bandanaManager;
        this.workflowMarkupManager = workflowMarkupManager;
    }

    /** The markup of a workflow bundled with the plug-in, by its class path resource name. */
    public String loadSystemWorkflow(String resource) throws WorkflowException
    {
        try (InputStream in = WorkflowContainerManager.class.getClassLoader().getResourceAsStream(resource))
        {
            if (in == null)
                throw new WorkflowException("There is no system workflow " + resource);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new WorkflowException("The system workflow " + resource + " cannot be read: " + e.getMessage());
        }
    }

    /** The markup of each global template. */
    public List<String> getGlobalTemplates() throws WorkflowException
    {
        List<String> templates = new ArrayList<>();
        for (String resource : SYSTEM_WORKFLOWS)
            templates.add(loadSystemWorkflow(resource));
        return templates;
    }

    /** The markup of each workflow of the space, in the order they were stored. */
    public List<String> getSpaceWorkflows(String spaceKey)
    {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);
        List<String> markups = new ArrayList<>();
        for (String key : bandanaManager.getKeys(context))
        {
            if (key.startsWith(SPACE_WORKFLOW_KEY_PREFIX))
                markups.add((String) bandanaManager.getValue(context, key));
        }
        return markups;
    }

    public void saveSpaceWorkflow(String spaceKey, String workflowName, String markup)
    {
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), SPACE_WORKFLOW_KEY_PREFIX + workflowName, markup);
    }

    public void removeSpaceWorkflow(String spaceKey, String workflowName)
    {
        bandanaManager.removeValue(new ConfluenceBandanaContext(spaceKey), SPACE_WORKFLOW_KEY_PREFIX + workflowName);
    }

    /** Whether the page's space has an active workflow. */
    public boolean hasProductionWorkflows(AbstractPage page)
    {
        if (page.getSpace() == null)
            return false;
        return getSpaceWorkflows(page.getSpace().getKey()).stream()
                .anyMatch(markup -> workflowMarkupManager.parseFromWikiMarkup(markup).isActive());
    }
}
