package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.Actor;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns document activity into the activity sent to Cloud, still with server ids. Its actors are new objects, so
 * putting cloud ids in them leaves the document activity as it was.
 */
public class ActivityMapper {

    public Activity map(com.brineren.confluence.documentActivity.domain.entities.Activity activity) {
        Action action = activity.getAction();
        ActionDetails details = null;
        if (action.getActionDetails() != null) {
            details = new ActionDetails();
            for (ActionDetail detail : action.getActionDetails()) {
                details.add(new ActionDetail(detail.getType(), detail.getValue(), copy(detail.getParticipants())));
            }
        }
        return new Activity(String.valueOf(activity.getTarget().getContentId()), activity.getTarget().getTargetVersion(),
                activity.getMoment(), action.getActionType(), copy(action.getActors()), details);
    }

    private static List<Actor> copy(List<Actor> actors) {
        return actors.stream().map(actor -> new Actor(actor.getId(), actor.getName())).collect(Collectors.toList());
    }
}
