package com.brineren.confluence.documentActivity.mapper.state;

import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.util.ActorUtils;

/**
 * Maps the state a page got when its space workflow started (the SPACE_INITIALISE reason) to an {@link Activity}: as
 * an override, under its own subtype.
 */
public class StateInitMapper extends StateOverrideMapper {

    public StateInitMapper(ActorUtils actorUtils) {
        super(actorUtils, ActionType.Subtype.STATE_INIT);
    }
}
