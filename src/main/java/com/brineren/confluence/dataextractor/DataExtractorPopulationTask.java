/*
 * Runs a long-running update of page content properties. The page ids come from a supplier that is
 * read once, after the first access-mode check. They are de-duplicated and sorted, then walked in
 * fixed-size slices. Each slice runs in one transaction from the transaction template: each page
 * is loaded through the page manager, the data extractor manager updates all its properties, and
 * the successes are added to a running total. The inherited progress object holds the running
 * count and status text. An access-mode check before the first slice, and again before each slice,
 * can end the run early without marking it completed.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Updates all the workflows content properties of its pages, in order of id, in batches of the configured data extractor
 * batch size, each batch in one transaction, as a job (not an action request). The pages are given, or gathered by a
 * supplier when the task runs. While the site is read-only the task stops before its next batch and is not successful.
 */
public class DataExtractorPopulationTask extends ConfluenceAbstractLongRunningTask {
    private final TransactionTemplate transactionTemplate;
    private final DataExtractorManager dataExtractorManager;
    private final PageManager pageManager;
    private final AccessModeService accessModeService;
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    /**
     * Defaults to an empty set, so a task built without either setter finishes at once with zero
     * pages and still reports success.
     */
    private Supplier<Set<Long>> pageIdSupplier = Collections::emptySet;

    private DataExtractorPopulationTask(TransactionTemplate transactionTemplate, DataExtractorManager dataExtractorManager,
                                        PageManager pageManager, AccessModeService accessModeService,
                                        WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager) {
        this.transactionTemplate = transactionTemplate;
        this.dataExtractorManager = dataExtractorManager;
        this.pageManager = pageManager;
        this.accessModeService = accessModeService;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
    }

    /**
     * Page ids are given afterwards through one of the two setters; both replace the same
     * supplier, so the last call wins.
     */
    public static DataExtractorPopulationTask fromDeps(TransactionTemplate transactionTemplate, DataExtractorManager dataExtractorManager,
                                                       PageManager pageManager, AccessModeService accessModeService,
                                                       WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager) {
        return new DataExtractorPopulationTask(transactionTemplate, dataExtractorManager, pageManager, accessModeService,
                workflowAdvancedConfigurationManager);
    }

    /**
     * The set is captured by reference and read only when the task runs, so changes made to it
     * before then are seen.
     */
    public DataExtractorPopulationTask setPageIds(Set<Long> pageIds) {
        this.pageIdSupplier = () -> pageIds;
        return this;
    }

    public DataExtractorPopulationTask setPageIdSupplier(Supplier<Set<Long>> pageIdSupplier) {
        this.pageIdSupplier = pageIdSupplier;
        return this;
    }

    @Override
    public String getName() {
        return "Workflows content properties population";
    }

    @Override
    protected void runInternal() {
        // Checked before the ids are gathered, so on a read-only site the supplier is never
        // called.
        if (stoppedReadOnly(0)) {
            return;
        }
        // The TreeSet drops duplicate ids and sorts them ascending, e.g. {7, 3, 7, 5} becomes [3,
        // 5, 7].
        List<Long> pageIds = new ArrayList<>(new TreeSet<>(pageIdSupplier.get()));
        // A configured size of 0 or below becomes 1, which keeps the loop step positive.
        int batchSize = Math.max(1, workflowAdvancedConfigurationManager.getDataExtractorBatchSize());
        int updated = 0;
        progress.setTotalObjects(pageIds.size());
        // With 5 pages and a batch size of 2, from takes 0, 2 and 4, giving the slices [0,2),
        // [2,4) and [4,5).
        for (int from = 0; from < pageIds.size(); from += batchSize) {
            if (stoppedReadOnly(from)) {
                return;
            }
            List<Long> batch = pageIds.subList(from, Math.min(from + batchSize, pageIds.size()));
            // Each batch is its own transaction, so pages of earlier batches keep their update
            // when a later batch or a read-only stop ends the run; the lambda returns how many
            // pages of this batch were updated.
            updated += transactionTemplate.execute(() -> {
                int done = 0;
                for (Long pageId : batch) {
                    AbstractPage page = pageManager.getAbstractPage(pageId);
                    // A page id with no page, or an update that returns false, is not counted and
                    // ends up in the failed figure of the final status.
                    if (page != null && dataExtractorManager.updateAllContentProperties(page, false)) {
                        done++;
                    }
                }
                return done;
            });
            // Progress counts pages visited, not pages updated, so it reaches the total even when
            // updates fail.
            progress.setCurrentCount(from + batch.size());
            progress.setStatus("Updated " + updated + " of " + (from + batch.size()) + " pages so far, " + pageIds.size() + " in all");
        }
        progress.setPercentage(100);
        // Failed means pages not found or not updated, e.g. 10 pages with 8 updated report 2
        // failed.
        progress.setStatus("Updated " + updated + " of " + pageIds.size() + " pages; " + (pageIds.size() - updated) + " failed");
        progress.setCompletedSuccessfully(true);
    }

    /**
     * Sets the status but leaves completedSuccessfully unset, which is why an early return is not
     * a success; done is the index of the first batch not run, equal to the pages already visited.
     */
    private boolean stoppedReadOnly(int done) {
        if (!accessModeService.isReadOnlyAccessModeEnabled()) {
            return false;
        }
        progress.setStatus("The site is read-only: stopped after " + done + " pages");
        return true;
    }
}
