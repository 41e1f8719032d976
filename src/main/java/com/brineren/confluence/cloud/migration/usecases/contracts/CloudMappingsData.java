package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;

import java.util.Map;
import java.util.Set;

/**
 * The cloud ids of server ids, as the migration gateway maps them in a namespace.
 */
public interface CloudMappingsData {
    /** The cloud ids of the given server ids (those that have one), by server id. */
    Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace, Set<String> mappingIds);
}
