package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.workflow.model.Trigger;

/**
 * Runs the actions of workflow triggers on pages, now or later through the job queue.
 */
public interface WorkflowActionManager
{
    /** Renders the action's macros in execute mode on the render context; a new event, when named, is published after. */
    void executeAction(ValueStore valueStore, String action, String newEventName, RenderContext renderContext);

    /** Runs the trigger's action for the value store's event on the page, unless the page's actions loop. */
    void doAction(Workflow workflow, ValueStore valueStore, Trigger trigger) throws WorkflowException;

    /** Queues the trigger's action to run later as the current user. */
    void queueAction(Workflow workflow, ValueStore valueStore, Trigger trigger);

    void queueAction(AbstractPage page, String action);
}
