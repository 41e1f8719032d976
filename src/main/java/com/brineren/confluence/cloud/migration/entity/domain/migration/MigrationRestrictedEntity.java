package com.brineren.confluence.cloud.migration.entity.domain.migration;

import lombok.Data;

/**
 * Restricted content of a migration, by its server and cloud ids.
 */
@Data
public class MigrationRestrictedEntity {
    private Long contentServerId;
    private String contentCloudId;
    private String spaceKey;
}
