/*
 * Runs a space's pre-check or upgrade as a Confluence long-running task and stores its outcome on
 * the space's pre-check. It clears the space's earlier data folder, then waits for the stored
 * pre-check to become IN_PROGRESS before doing any work. Inside one read-write transaction it
 * generates and validates document activity for each listed page, writing validation output under
 * the space's data path. Before each page it polls storage for a user cancel. Page errors fail the
 * whole space and force a rollback. The final status picks the completion flag, duration and
 * support log before the pre-check is saved through the upgrade service.
 */
package com.brineren.confluence.documentActivity.upgrade.tasks;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.upgrade.support.commands.UpgradeLog;
import com.brineren.confluence.documentActivity.upgrade.support.model.UpgradeLogData;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.analytics.UpgradeStatsGatherer;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The preCheck field is the model this task fills in; its stored copy is only read for readiness
 * and cancellation.
 */
public class SpaceUpgradeTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeTask.class);


    private final Space space;
    private final PreCheck preCheck;
    private final List<PageActivityRecord> pageActivityRecords;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final ValidateDocumentActivity validateDocumentActivity;
    private final GenerateDocumentActivity generateDocumentActivity;
    private final PageManager pageManager;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final UpgradeStatsGatherer upgradeStatsGatherer;
    /**
     * When false, validated pages add their activity counts to the saved entry total; when true,
     * the saved total stays 0.
     */
    private final boolean upgrade;
    private final UpgradeLog upgradeLog;

    /**
     * Resolved from the i18n key once, when the class loads.
     */
    public static final String NAME = ConfluenceActionSupport.getTextStatic("brineren.awp.global.workflows.upgrade.checks.checkup.task");

    public SpaceUpgradeTask(Space space,
                            PreCheck preCheck,
                            List<PageActivityRecord> pageActivityRecords,
                            DocumentActivityUpgradeService documentActivityUpgradeService,
                            ValidateDocumentActivity validateDocumentActivity,
                            GenerateDocumentActivity generateDocumentActivity,
                            PageManager pageManager,
                            ReadWriteTransactionService readWriteTransactionService,
                            SupportPresenter templateFileLayoutHelper,
                            UpgradeStatsGatherer upgradeStatsGatherer,
                            boolean upgrade) {
        this.space = space;
        this.preCheck = preCheck;
        this.upgrade = upgrade;
        this.pageActivityRecords = pageActivityRecords;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.validateDocumentActivity = validateDocumentActivity;
        this.generateDocumentActivity = generateDocumentActivity;
        this.pageManager = pageManager;
        this.readWriteTransactionService = readWriteTransactionService;
        this.upgradeStatsGatherer = upgradeStatsGatherer;
        this.upgradeLog = new UpgradeLog(templateFileLayoutHelper);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void runInternal() {

        // Used for the duration recorded on FAIL and SUCCESS; CANCEL clears the duration instead.
        Instant startedAt = Instant.now();
        // Filled page by page inside the transaction and read after it
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        // Page ids whose validation did not return true, including missing pages and pages that
        // threw; its size becomes the error count when the task fails without a cancel.
        List<Long> pagesWithErrors = Collections.synchronizedList(new ArrayList<>());
        // Set inside the page lambda and read in the catch block, so that a user cancel ends
        // as CANCEL rather than FAIL.
        AtomicBoolean cancelledByUser = new AtomicBoolean(false);

        // The folder is deleted before the readiness wait, so even a run that times out leaves no
        // earlier data behind.
        try {
            // Removes previous data folder to start upgrade again
            SupportPackageFile.deleteSpaceBaseFolder(space.getKey());

            // A timeout or any exception while waiting, including an interrupt during the 2-second
            // sleeps, ends the task as FAIL.
            if (isPreCheckTaskReadyToStart()) {
                // A null or empty page list succeeds at once without opening a transaction.
                if (pageActivityRecords != null && !pageActivityRecords.isEmpty()) {
                    log.debug("Upgrade task started for space " + space.getKey() + ", containing " + pageActivityRecords.size() + " pages with activity");

                    // All pages run in one read-write transaction, and any exception thrown inside
                    // rolls back the whole space. The pages run one after another on this thread,
                    // the one the transaction is bound to.
                    readWriteTransactionService.executeInReadWriteTransaction(() -> {
                        // Counters are created per transaction call, so a retried callback starts
                        // from zero.
                        AtomicLong totalDocActEntries = new AtomicLong(0);
                        AtomicLong recordsProcessed = new AtomicLong(0);

                        pageActivityRecords.stream().forEach(pageActivityRecord -> {

                            // Checked before each page, so a cancel is seen within one page's
                            // work; the exception leaves the loop and the transaction and reaches
                            // the outer catch.
                            if (this.hasBeenCancelledByUser(space)) {
                                cancelledByUser.set(true);
                                throw new RuntimeException("The pre-check task for the space " + space.getKey() + " has been cancelled by the user");
                            }

                            Long pageId = pageActivityRecord.getPageId();
                            boolean successfulValidation = false;
                            // A page id with no content counts as an error rather than stopping
                            // the loop.
                            AbstractPage content = pageManager.getAbstractPage(pageId);

                            if (content != null) {
                                log.debug(MessageFormat.format("Page {0} ({1}) processing...", content.getTitle(), content.getId()));
                                try {
                                    List<Activity> activities = generateDocumentActivity.generate(content);
                                    successfulValidation = validateDocumentActivity.validate(content, activities, true, SupportPackageFile.getDataBasePath(space.getKey(), content.getId()));

                                    // Activities are counted only when validation succeeded, so a
                                    // failed page adds nothing to the entry total.
                                    if(successfulValidation && !upgrade) {
                                        totalDocActEntries.addAndGet(activities.size());
                                    }
                                } catch (Exception e) {
                                    handleError(messages, MessageFormat.format("Content of id {0} failed during the validation", pageId), e);
                                }
                            } else {
                                handleError(messages, MessageFormat.format("Content of id {0} does not exist", pageId), null);
                            }

                            recordsProcessed.addAndGet(1);
                            // Reports processed records against the total, for example 3 of 12
                            // after the third page.
                            progress.setPercentage(recordsProcessed.intValue(), pageActivityRecords.size());
                            if (!successfulValidation) {
                                pagesWithErrors.add(pageId);
                            }

                            log.debug(MessageFormat.format("Page {0} process finished successfully: {1}.", pageId, successfulValidation));


                        });
                        // Saved before the outcome is decided, so it runs on failing spaces too.
                        upgradeStatsGatherer.saveTotalDocActivityEntriesAsStatField(space.getKey(), totalDocActEntries.get());
                        // Success requires every page to pass; one error throws, rolling back the
                        // whole space's work, and the outer catch then records FAIL with the error
                        // count.
                        if (pagesWithErrors.isEmpty()) {
                            preCheck.setStatus(PreCheckStatus.SUCCESS);
                            return null;
                        } else {
                            handleError(messages, MessageFormat.format("Space {0} Upgrade task failed for these pages: {1} ..., forcing rollback.", space.getKey(), pagesWithErrors), null);
                            throw new RuntimeException();
                        }
                    });

                } else {
                    log.debug("There is no page with activity for the space:" + space.getKey());
                    preCheck.setStatus(PreCheckStatus.SUCCESS);
                }
            } else {
                // No stored IN_PROGRESS status was seen within the wait, so no page is processed.
                preCheck.setStatus(PreCheckStatus.FAIL);
                handleError(messages, MessageFormat.format("Error starting the long running task for the space {0}", space.getKey()), null);
            }

        } catch (Exception e) {
            handleError(messages, "Error during the activities upgrade.", e);
            // The flag set in the page loop separates a user cancel from a real failure, since
            // both arrive here as exceptions.
            if (cancelledByUser.get()) {
                preCheck.setStatus(PreCheckStatus.CANCEL);
            } else {
                preCheck.setNumErrors(pagesWithErrors.size());
                preCheck.setStatus(PreCheckStatus.FAIL);
            }
        }

        // A status outside these three skips this block and still gets the final progress update
        // and save.
        switch (preCheck.getStatus()) {
            case FAIL:
                try {
                    if (!messages.isEmpty()) {
                        // A support log is written only when there are messages; an IOException is
                        // only logged and the status stays FAIL.
                        upgradeLog.generateSupportFile(
                                UpgradeLogData.builder().messages(messages).build(),
                                SupportPackageFile.generateSpaceBaseFolder(
                                        space.getKey()
                                ));
                    }
                } catch (IOException e) {
                    log.error("Error generating the space support zip.");
                }
                progress.setCompletedSuccessfully(false);
                preCheck.setDuration(TimerUtils.getDuration(startedAt));
                break;
            case SUCCESS:
                progress.setCompletedSuccessfully(true);
                preCheck.setDuration(TimerUtils.getDuration(startedAt));
                break;
            case CANCEL:
                progress.setCompletedSuccessfully(false);
                // A cancel records no duration and resets the pre-check fields instead.
                cancelPreCheckTaskProperties(preCheck);
                break;
        }

        // Runs on every outcome, so progress always ends at 100 and the pre-check is always
        // persisted.
        progress.setPercentage(100);
        documentActivityUpgradeService.saveSpacePreCheck(space, preCheck);
        log.debug("Upgrade task finished for space " + space.getKey());
    }


    /**
     * Each message, plus the stack trace when an exception is given, goes into the list that
     * becomes the support log on FAIL, and is also logged as an error.
     */
    private void handleError(List<String> messages, String message, Exception ex) {
        messages.add(message);
        if (ex != null) {
            messages.add(ExceptionUtils.getStackTrace(ex));
        }

        if (ex != null) {
            log.error(message, ex);
        } else {
            log.error(message);
        }
    }

    private boolean hasBeenCancelledByUser(Space space) {
        // Re-reads storage on each call so a cancel saved by another request is seen; a null
        // stored pre-check counts as not cancelled.
        PreCheck preCheck = documentActivityUpgradeService.getSpacePreCheck(space);
        return preCheck != null && PreCheckStatus.CANCEL.equals(preCheck.getStatus());
    }

    private void cancelPreCheckTaskProperties(PreCheck preCheck) {
        // Clears the timing, support and error fields and sets progress to 0, so the saved record
        // shows no partial run.
        preCheck.setStatus(PreCheckStatus.CANCEL);
        preCheck.setStartedAt(null);
        preCheck.setDuration(null);
        preCheck.setSupport(null);
        preCheck.setNumErrors(null);
        preCheck.setProgress(0);

    }

    // Waits up to 180 seconds for the stored pre-check to be marked as in progress
    private boolean isPreCheckTaskReadyToStart() throws InterruptedException {

        // The first read comes before any sleep, so a pre-check already IN_PROGRESS returns at
        // once; otherwise storage is re-read about every 2 seconds.
        PreCheck preCheckStored = documentActivityUpgradeService.getSpacePreCheck(space);
        DateTime timeLimit = DateTime.now().plusSeconds(180);

        while (!PreCheckStatus.IN_PROGRESS.equals(preCheckStored.getStatus()) && DateTime.now().getMillis() <= timeLimit.getMillis()) {
            preCheckStored = documentActivityUpgradeService.getSpacePreCheck(space);
            Thread.sleep(2000);
        }

        if (!PreCheckStatus.IN_PROGRESS.equals(preCheckStored.getStatus())) {
            return false;
        } else {
            // Copies the start time set by whoever marked the check IN_PROGRESS, so the saved
            // pre-check keeps that time rather than this task's own start.
            preCheck.setStartedAt(preCheckStored.getStartedAt());
            return true;
        }
    }

}
