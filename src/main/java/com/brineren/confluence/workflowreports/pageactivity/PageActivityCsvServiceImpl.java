/*
 * Builds the CSV text for a page's activity report. It sets the config on its single processor,
 * writes the header row, makes one processEntry call per report entry and returns the built
 * string.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageActivityCsvServiceImpl implements PageActivityCsvService<ActivityReportEntry> {
    private static final Logger log = LoggerFactory.getLogger(PageActivityCsvServiceImpl.class);
    /**
     * One processor serves every call, one call at a time: each call replaces its config before writing.
     */
    private final PageActivityCsvProcessor legacyProcessor;

    /**
     * Initializes the service with the needed services
     */
    public PageActivityCsvServiceImpl(LocaleManager localeManager, PageManager pageManager, I18nResolver i18nResolver) {
        // The formatter is built once from the locale manager and passed to the processor.
        ReportDateFormatter dateFormatter = new ReportDateFormatter(localeManager);
        legacyProcessor = new PageActivityCsvEntryProcessorLegacy(pageManager, dateFormatter, i18nResolver);
    }

    /**
     * Synchronized so the config set at the start of a call stays in place until that call's rows
     * are built.
     */
    @Override
    public synchronized String getPageActivityFileContent(List<ActivityReportEntry> entries, AbstractPage page, PageActivityCsvConfig pageActivityCsvConfig) {
        legacyProcessor.setPageActivityCsvConfig(pageActivityCsvConfig);
        // The config is set even when the list is empty; an empty list returns an empty string
        // with no header row.
        if (entries.size() == 0) {
            return "";
        }
        CSVBuilder csv = new CSVBuilder();
        legacyProcessor.generateHeaders(csv);

        for (ActivityReportEntry entry : entries) {
            legacyProcessor.processEntry(csv, page, entry);
        }
        return csv.get();
    }
}
