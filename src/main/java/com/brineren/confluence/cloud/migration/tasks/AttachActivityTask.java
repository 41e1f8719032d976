/*
 * Runs as a long-running task that attaches an activity CSV to each listed page of a space,
 * keeping a shared task record's status and timestamps up to date as it goes. runInternal does all
 * the work inside one read-write transaction. It stamps the start time, persists IN_PROGRESS
 * through the content service, and then has generateFiles attach the CSVs one page at a time while
 * updating progress. Finally it persists COMPLETED. An exception escaping the transaction marks
 * the record FAIL instead. The finally block then forces the progress meter to 100 percent
 * whatever the outcome.
 */
package com.brineren.confluence.cloud.migration.tasks;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.util.ReadWriteTransactionService;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok builds one constructor from the non-static fields in declaration order: space, record,
 * content service, transaction service, then page ids.
 */
@AllArgsConstructor
public class AttachActivityTask extends ConfluenceAbstractLongRunningTask {
    private static final Logger log = LoggerFactory.getLogger(AttachActivityTask.class);
    private final Space space;

    /**
     * Mutated in place at each state change and re-persisted through the content service's
     * setStatus, so the stored status follows the task's progress.
     */
    private final AttachActivityTaskRecord attachActivityTaskRecord;

    private final DefaultCloudMigrationContentService defaultCloudMigrationContentService;
    private final ReadWriteTransactionService readWriteTransactionService;
    /**
     * May be null or empty; runInternal and finishProcess both treat that as zero pages.
     */
    private final List<Long> pageIds;

    /**
     * Resolved once, when the class loads, from the i18n key.
     */
    public static final String NAME = ConfluenceActionSupport.getTextStatic("awp.space.attachActivity.task.name");

    @Override
    protected void runInternal() {

        try {
            // Every page is attached inside this single transaction, so one failing page stops the
            // pages after it and sends control to the catch block below.
            readWriteTransactionService.executeInReadWriteTransaction(() -> {
                if (log.isDebugEnabled()) {
                    log.debug("Starting long running task to attach activity csv to pages in space: {}", space.getKey());
                }
                attachActivityTaskRecord.setStartedTimestamp(new Date().getTime());
                // With nothing to process, the record goes straight from the start stamp to
                // COMPLETED without ever being stored as IN_PROGRESS.
                if (pageIds == null || pageIds.isEmpty()) {
                    if (log.isDebugEnabled()) {
                        log.debug("No pages to process, setting long running task to COMPLETED for space: {}", space.getKey());
                    }
                    saveActivityTaskStatus(AttachActivityTaskStatus.COMPLETED, new Date().getTime());
                    progress.setCompletedSuccessfully(true);
                } else {
                    attachActivityTaskRecord.setStatus(AttachActivityTaskStatus.IN_PROGRESS);
                    // Persisted before any page is touched, so an observer sees IN_PROGRESS while
                    // the pages are being processed.
                    defaultCloudMigrationContentService.setStatus(space.getKey(), attachActivityTaskRecord);

                    if (log.isDebugEnabled()) {
                        log.debug("Long running task set to IN PROGRESS for space: {}", space.getKey());
                    }

                    // Counts pages attached so far and feeds the percentage calculation in
                    // generateFiles.
                    AtomicLong pagesProcessed = new AtomicLong(0);
                    progress.setCurrentCount(0);
                    progress.setTotalObjects(pageIds.size());

                    generateFiles(pageIds, pagesProcessed);
                    saveActivityTaskStatus(AttachActivityTaskStatus.COMPLETED, new Date().getTime());
                    progress.setCompletedSuccessfully(true);
                    if (log.isDebugEnabled()) {
                        log.debug("Long running task set to COMPLETED for space: {}", space.getKey());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            // Reached when attachCsvToPage or any earlier step throws; the record gets an end
            // timestamp and FAIL, and the error is logged instead of being rethrown.
            saveActivityTaskStatus(AttachActivityTaskStatus.FAIL, new Date().getTime());
            progress.setCompletedSuccessfully(false);
            log.error("Error processing pages to attach activity as csv", e);
        } finally {
            // Runs on success and on failure alike, so the meter always ends at 100 percent even
            // when pages were skipped by an error.
            finishProcess(pageIds);
        }
    }

    private void finishProcess(List<Long> pageIds) {
        progress.setPercentage(100);
        // A null list reports a count of 0, not an exception.
        progress.setCurrentCount(pageIds == null ? 0 : pageIds.size());
    }

    /**
     * Shared by the COMPLETED and FAIL paths: it sets the end time and status, then persists the
     * whole record for the space key.
     */
    private void saveActivityTaskStatus(AttachActivityTaskStatus attachActivityTaskStatus, long time) {
        attachActivityTaskRecord.setEndedTimestamp(time);
        attachActivityTaskRecord.setStatus(attachActivityTaskStatus);
        defaultCloudMigrationContentService.setStatus(space.getKey(), attachActivityTaskRecord);
    }

    private void generateFiles(List<Long> pageIds, AtomicLong pagesProcessed) {

        // Pages are handled in list order; the first exception stops the loop.
        pageIds.forEach(pageId -> {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Attaching activity to page: {}", pageId);
                }
                progress.setStatus(ConfluenceActionSupport.getTextStatic("awp.space.attachActivity.progress.status",
                        new Object[]{String.valueOf(pageId)}));
                defaultCloudMigrationContentService.attachCsvToPage(pageId);
            } catch (Exception e) {
                log.error("Error attaching the csv to the page: {}", pageId);
                // The rethrow compiles only because the try body throws unchecked exceptions; it
                // carries the failure out to runInternal's catch, which marks the task FAIL.
                throw e;
            }
            pagesProcessed.addAndGet(1);
            // Progress is processed out of total; for example, after 3 of 4 pages the meter reads
            // 75 percent.
            progress.setPercentage(pagesProcessed.intValue(), pageIds.size());
        });
    }

    @Override
    public String getName() {
        return NAME;
    }
}
