/*
 * Base for the CSV processors: holds the per-export config and the resolver, and gives subclasses
 * localized text lookups, the skip-other-versions flag and the header row. Every lookup reads the
 * config, so setPageActivityCsvConfig has to be called before any header or entry is written.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.util.CSVBuilder;

public abstract class PageActivityCsvProcessor implements PageActivityEntryProcessor {
    protected static final String COMMA = ",";
    /**
     * Not final, because the caller replaces it before each export; every lookup reads it until
     * the next replacement.
     */
    private PageActivityCsvConfig pageActivityCsvConfig;
    private final I18nResolver i18nResolver;

    public PageActivityCsvProcessor(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    protected void setPageActivityCsvConfig(PageActivityCsvConfig pageActivityCsvConfig) {
        this.pageActivityCsvConfig = pageActivityCsvConfig;
    }

    protected String getTextStatic(String key) {
        // A null locale uses the resolver's default lookup; otherwise the text is resolved for the
        // configured locale.
        if (pageActivityCsvConfig.getLocale() == null) {
            return (i18nResolver.getText(key));
        } else {
            return (i18nResolver.getText(pageActivityCsvConfig.getLocale(), key));
        }
    }

    protected String getTextStatic(String key, String[] args) {
        if (pageActivityCsvConfig.getLocale() == null) {
            return (i18nResolver.getText(key, args));
        } else {
            return (i18nResolver.getText(pageActivityCsvConfig.getLocale(), key, args));
        }
    }

    protected boolean isSkipOtherVersion() {
        return pageActivityCsvConfig.isSkipOtherVersion();
    }

    /**
     * Writes eight localized header cells and ends the line; their order must match the cells that
     * a subclass writes per row.
     */
    protected void generateHeaders(CSVBuilder csv) {
        csv.addCell(getTextStatic("com.brineren.activity.report.csvexport.date.header"));
        csv.addCell(getTextStatic("com.brineren.activity.report.csvexport.username.header"));
        csv.addCell(getTextStatic("com.brineren.activity.report.csvexport.contributors.header"));
        csv.addCell(getTextStatic("com.brineren.activity.report.csvexport.activity.header"));
        csv.addCell(getTextStatic("com.brineren.activity.report.csvexport.description.header"));
        csv.addCell(getTextStatic("com.brineren.activity.report.csvexport.pageversion.header"));
        csv.addCell(getTextStatic("com.brineren.activity.report.csvexport.pageId.header"));
        csv.addCell(getTextStatic("com.brineren.activity.report.csvexport.usercomment.header"));
        csv.newLine();
    }
}
