/*
 * Converts page or blog-post task due-date-deleted events into a single activity of type TASK and
 * subtype TASK_DUE_DATE_DELETED. map takes the content, the state and the task from either event
 * type. The three-argument buildActivity uses the task's current due-date record and passes it to
 * the four-argument form. That form credits the activity to the record's performer, times it by
 * the record's date, and attaches the task name followed by the state details.
 */
package com.brineren.confluence.documentActivity.mapper.task;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.event.BlogPostTaskDueDateDeletedEvent;
import com.brineren.confluence.states.event.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

/**
 * Maps {@link PageTaskDueDateDeletedEvent} and {@link BlogPostTaskDueDateDeletedEvent} objects to the {@link Activity} domain model
 */
public class TaskDueDateDeletionMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskDueDateDeletionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Any other event type returns null rather than throwing; WorkflowUserException is declared
     * here because both buildActivity methods declare it.
     */
    @Override
    public Activity map(ConfluenceEvent confluenceEvent) throws WorkflowUserException {

        if (confluenceEvent instanceof PageTaskDueDateDeletedEvent) {
            PageTaskDueDateDeletedEvent pageTaskDueDateDeletedEvent = (PageTaskDueDateDeletedEvent) confluenceEvent;

            return buildActivity(pageTaskDueDateDeletedEvent.getPage(), pageTaskDueDateDeletedEvent.getState(), pageTaskDueDateDeletedEvent.getTask());
        } else if (confluenceEvent instanceof BlogPostTaskDueDateDeletedEvent) {
            BlogPostTaskDueDateDeletedEvent blogPostTaskDueDateDeletedEvent = (BlogPostTaskDueDateDeletedEvent) confluenceEvent;

            return buildActivity(blogPostTaskDueDateDeletedEvent.getBlogPost(), blogPostTaskDueDateDeletedEvent.getState(), blogPostTaskDueDateDeletedEvent.getTask());
        }

        return null;
    }

    /**
     * Whatever getCurrentDueDate returns at mapping time is treated as the deleted record. A null
     * record makes the four-argument form fail with a NullPointerException on its first line.
     */
    protected Activity buildActivity(final AbstractPage abstractPage, final PageState state, final PageTask task) throws WorkflowUserException {
        return this.buildActivity(abstractPage, state, task, task.getCurrentDueDate());
    }
    
    /**
     * Actor and timestamp come from the given record, not from the state or the task, so the
     * caller chooses which due-date record the activity describes.
     */
    protected Activity buildActivity(final AbstractPage abstractPage, final PageState state, final PageTask task, final DueDateRecord dueDateRecord) throws WorkflowUserException {

        Actor actor = actorUtils.buildActor(dueDateRecord.getPerformer());

        ActionDetails details = new ActionDetails();
        // The task name is the only detail taken from the task; all other details come from the
        // state.
        details.addDetail(ActionDetail.Type.TASK_NAME, task.getName());
        details.addAll(buildStateActionDetails(state));

        Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DUE_DATE_DELETED), actor, details);

        return new Activity(buildTarget(abstractPage), dueDateRecord.getDate().getTime(), action);
    }
}
