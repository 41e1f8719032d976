package com.brineren.confluence.documentActivity.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.nio.file.Path;
import java.util.List;

/**
 * Tells whether a page's document activity gives the same report as its legacy activity report; with debug, a
 * mismatch leaves support files in the base folder.
 */
public interface ValidateDocumentActivity {
    boolean validate(AbstractPage content, List<Activity> activityList, boolean isDebugEnabled, Path baseFolder) throws Exception;
}
