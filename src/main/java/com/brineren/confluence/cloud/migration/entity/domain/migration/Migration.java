/*
 * Carries migration entities, an item count and a peer value under version "1". The empty
 * constructor starts a new list, and the other constructor stores the given list as is.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import java.util.ArrayList;
import java.util.List;

public class Migration {

	public String version = "1";

	/**
	 * Collection of {@link MigrationEntity} entries.
	 */
	public List<MigrationEntity> migrationEntities;
	public int totalNumberOfMigrationItems;
	public String migrationPeerSEN;

	public Migration() {
		this.migrationEntities = new ArrayList<MigrationEntity>();
	}

	public Migration(final List<MigrationEntity> migrationEntities) {
		this.migrationEntities = migrationEntities;
	}
}
