package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;

/**
 * Checks a page's document activity against its legacy activity report.
 */
public interface ValidatePageActivity {
    /** Whether both give the same CSV; with onlyCurrentActivity the report's newest entry alone is compared. */
    boolean validateActivity(AbstractPage page, List<Activity> activities, boolean onlyCurrentActivity);
}
