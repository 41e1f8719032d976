package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;
import java.util.Map;

/**
 * Contract for turning the activities gathered per page during an app migration into the Migration
 * payload that the listener serializes to JSON and uploads.
 */
public interface GenerateCloudMappings {

    /**
     * Transforms the collected page activities into the migration data that is sent to the cloud.
     *
     * @param gateway           gateway of the current app migration.
     * @param pageActivitiesMap activities grouped by page.
     * @param transferId        id of the current transfer.
     * @return <code>Migration</code> holding the entities to migrate.
     */
    Migration generateMigrationData(AppCloudMigrationGateway gateway, Map<AbstractPage, List<Activity>> pageActivitiesMap, String transferId);
}
