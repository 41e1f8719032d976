package com.brineren.confluence.documentActivity.util;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActivity.domain.entities.Actor;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the actors of document activity from the usernames the workflow history keeps.
 */
public class ActorUtils {
    private final UserAccessor userAccessor;

    public ActorUtils(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /**
     * A blank username gives the anonymous actor. A known user is identified by the user's key; a user no longer known
     * keeps the username as id.
     */
    public Actor buildActor(String username) {
        if (StringUtils.isBlank(username)) {
            return new Actor(Actor.ANONYMOUS, Actor.ANONYMOUS);
        }
        ConfluenceUser user = userAccessor.getUserByName(username);
        return new Actor(user != null ? user.getKey().getStringValue() : username, username);
    }
}
