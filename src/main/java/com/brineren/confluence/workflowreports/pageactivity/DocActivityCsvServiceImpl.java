/*
 * Turns a list of Activity entities for one page into CSV text: a header row, then one row per
 * activity. The rows are written by a processor built in the constructor from the locale-aware
 * date formatter, the page manager and the i18n resolver.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflowreports.ReportDateFormatter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds page activity CSV from Activity entities using one processor created at construction and
 * reused for every call, one call at a time.
 */
public class DocActivityCsvServiceImpl implements PageActivityCsvService<Activity> {
    private static final Logger log = LoggerFactory.getLogger(DocActivityCsvServiceImpl.class);

    private final PageActivityCsvProcessor aoProcessor;

    public DocActivityCsvServiceImpl(LocaleManager localeManager, PageManager pageManager, I18nResolver i18nResolver) {

        ReportDateFormatter dateFormatter = new ReportDateFormatter(localeManager);

        this.aoProcessor = new PageActivityCsvEntryProcessorAO(pageManager, dateFormatter, i18nResolver);
    }

    /**
     * Synchronized because the config is stored on the shared processor, and a parallel call could
     * replace it between this call's setter and its rows.
     */
    @Override
    public synchronized String getPageActivityFileContent(List<Activity> activities, AbstractPage page,
                                             PageActivityCsvConfig pageActivityCsvConfig) {

        // Set before the empty check, so even an empty list leaves this config on the processor.
        aoProcessor.setPageActivityCsvConfig(pageActivityCsvConfig);

        // An empty list gives an empty string, not a header-only CSV.
        if (activities.size() == 0) return "";

        CSVBuilder csv = new CSVBuilder();

        aoProcessor.generateHeaders(csv);

        // Rows follow the list order, and every row is written against the same page.
        activities.forEach(activity -> aoProcessor.processEntry(csv, page, activity));

        return csv.get();
    }
}
