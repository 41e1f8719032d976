package com.brineren.confluence.documentActivity.mapper.readack;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;

/**
 * Maps a user's read confirmation of a page version to an {@link Activity}.
 */
public class ReadAckCompletedMapper extends GenericEventActivityMapper {

    public ReadAckCompletedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /** By the reader at the confirmation's date, on the page at the version read, with the state the page was in. */
    public Activity buildActivity(AbstractPage page, PageState state, ReadAckActivity readAck) {
        Action action = new Action(new ActionType(ActionType.Type.READ_CONFIRMATION, ActionType.Subtype.READACK_COMPLETED),
                actorUtils.buildActor(readAck.getPerformer()), buildStateActionDetails(state));
        return new Activity(new Activity.Target(page.getLatestVersion().getId(), readAck.getVersion()), readAck.getDate().getTime(), action);
    }
}
