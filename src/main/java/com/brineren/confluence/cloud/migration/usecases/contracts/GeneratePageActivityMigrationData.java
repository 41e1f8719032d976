package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;
import java.util.Map;

/**
 * Gathers the activity a migration sends.
 */
public interface GeneratePageActivityMigrationData {
    /** The activity of the current state of each page and blog post with workflow history in the spaces, by content. */
    Map<AbstractPage, List<Activity>> generatePageCurrentActivityForSpace(List<String> spaceKeys);
}
