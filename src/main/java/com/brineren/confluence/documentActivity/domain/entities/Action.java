package com.brineren.confluence.documentActivity.domain.entities;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What was done: its kind, who did it (the first actor is the performer) and the details that describe it.
 */
@Data
public class Action {
    private ActionType actionType;
    private List<Actor> actors = new ArrayList<>();
    private ActionDetails actionDetails;

    public Action(ActionType actionType, Actor actor, ActionDetails actionDetails) {
        this.actionType = actionType;
        this.actors.add(actor);
        this.actionDetails = actionDetails;
    }
}
