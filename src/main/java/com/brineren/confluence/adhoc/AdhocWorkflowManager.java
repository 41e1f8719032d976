package com.brineren.confluence.adhoc;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;

/**
 * Ad hoc workflows: a workflow of one page, whose markup is kept on the page as the text content property
 * {@value #WORKFLOW_KEY} (the plug-in's queries find ad hoc workflow pages by the prefix com.brineren.workflow.adhoc.).
 */
public class AdhocWorkflowManager {
    public static final String WORKFLOW_KEY = "com.brineren.workflow.adhoc.workflow";

    private final ContentPropertyManager contentPropertyManager;
    private final WorkflowMarkupManager workflowMarkupManager;

    public AdhocWorkflowManager(ContentPropertyManager contentPropertyManager, WorkflowMarkupManager workflowMarkupManager) {
        this.contentPropertyManager = contentPropertyManager;
        this.workflowMarkupManager = workflowMarkupManager;
    }

    /** Whether the page (an old version: its current page) has a workflow of its own. */
    public boolean hasWorkflow(AbstractPage page) {
        if (page == null) {
            return false;
        }
        String markup = contentPropertyManager.getTextProperty(page.getLatestVersion(), WORKFLOW_KEY);
        return markup != null && !markup.isEmpty();
    }

    /** The page's own workflow, read from its markup; null when it has none or its markup cannot be read. */
    public Workflow getWorkflow(AbstractPage page) {
        if (!hasWorkflow(page)) {
            return null;
        }
        Workflow workflow = workflowMarkupManager.parseFromWikiMarkup(contentPropertyManager.getTextProperty(page.getLatestVersion(), WORKFLOW_KEY));
        return workflow.getErrorMessage() == null ? workflow : null;
    }
}
