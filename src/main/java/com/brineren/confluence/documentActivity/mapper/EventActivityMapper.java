package com.brineren.confluence.documentActivity.mapper;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.workflow.WorkflowUserException;

/**
 * Maps a workflow event to the document activity it records; an event the mapper does not handle gives null.
 */
public interface EventActivityMapper {
    Activity map(ConfluenceEvent confluenceEvent) throws WorkflowUserException;
}
