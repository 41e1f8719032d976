package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.util.CSVBuilder;

import org.jsoup.Jsoup;

/**
 * Writes the rows of one report entry of a page into a CSV.
 */
public interface PageActivityEntryProcessor {
    <E> void processEntry(CSVBuilder csv, AbstractPage page, E entry);

    /** The text of an HTML fragment: tags dropped, entities decoded, white space collapsed. */
    static String removeHtmlTags(String html) {
        return html == null ? "" : Jsoup.parse(html).text();
    }
}
