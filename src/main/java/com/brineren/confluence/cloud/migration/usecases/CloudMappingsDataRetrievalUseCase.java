/*
 * Fetches server-to-cloud ID mappings from the migration gateway for one namespace. It either
 * reads a single page of up to 5000 entries, or looks up an explicit set of IDs in batches of at
 * most 99.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CloudMappingsDataRetrievalUseCase implements CloudMappingsData {

    public Map<String,String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace) {
        // Only the first page of results is read; next() must run before getMapping returns any
        // entries.
        PaginatedMapping paginatedMapping = gateway.getPaginatedMapping(transferId, namespace,5000);
        paginatedMapping.next();
        return paginatedMapping.getMapping();
    }

    public Map<String,String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace, Set<String> mappingIds) {
        // Example: 250 IDs give three gateway calls of 99, 99 and 52; an empty set makes no call
        // and returns an empty, mutable map, while a null set fails in the loop.
        final int MAX_SIZE = 99;
        Set<String> batch = new HashSet<>(MAX_SIZE);
        Map<String,String> mappings = new HashMap<>();
        for(String id : mappingIds) {
            batch.add(id);
            if (batch.size() == MAX_SIZE) {
                mappings.putAll(gateway.getMappingById(transferId, namespace, batch));
                batch = new HashSet<>(MAX_SIZE);
            }
        }
        if (!batch.isEmpty()) {
            mappings.putAll(gateway.getMappingById(transferId, namespace, batch));
        }
        return mappings;
    }
}
