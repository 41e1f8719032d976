package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.List;

/**
 * Builds the CSV text of a page's activity from report entries of type E.
 */
public interface PageActivityCsvService<E> {
    String getPageActivityFileContent(List<E> entries, AbstractPage page, PageActivityCsvConfig pageActivityCsvConfig);
}
