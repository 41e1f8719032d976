package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.documentActivity.domain.entities.Actor;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Puts the cloud ids of the users in place of their user keys: of the actors and of the users the details name. The
 * users mapping knows a user as the prefix of the users namespace followed by the user key; a user it does not know
 * keeps the user key.
 */
public class UserCloudPopulationData implements CloudPopulationData {

    @Override
    public Activity populateCloudData(Activity activity, Map<String, String> mapping) {
        Stream<Actor> participants = activity.getActionDetails() == null ? Stream.empty()
                : activity.getActionDetails().stream().flatMap(detail -> detail.getParticipants().stream());
        Stream.concat(activity.getActors().stream(), participants).forEach(actor ->
                actor.setId(mapping.getOrDefault(MigrationNamesSpaces.USERS_KEY_PREFIX + actor.getId(), actor.getId())));
        return activity;
    }
}
