package com.brineren.confluence.documentActivity.upgrade.manager;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.SpacePreCheckAccessor;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.upgrade.tasks.SpaceUpgradeTask;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.analytics.UpgradeStatsGatherer;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

import java.util.Date;

/**
 * Starts and cancels the pre-checks of spaces, each a long-running {@link SpaceUpgradeTask} over the space's pages
 * with workflow history.
 */
public class SpaceUpgradeManager {

    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor;
    private final ValidateDocumentActivity validateDocumentActivity;
    private final GenerateDocumentActivity generateDocumentActivity;
    private final PageManager pageManager;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final SupportPresenter supportPresenter;
    private final UpgradeStatsGatherer upgradeStatsGatherer;
    private final LongRunningTaskManager longRunningTaskManager;
    private final SpacePreCheckAccessor spacePreCheckAccessor;

    public SpaceUpgradeManager(DocumentActivityUpgradeService documentActivityUpgradeService,
                               WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor,
                               ValidateDocumentActivity validateDocumentActivity,
                               GenerateDocumentActivity generateDocumentActivity,
                               PageManager pageManager,
                               ReadWriteTransactionService readWriteTransactionService,
                               SupportPresenter supportPresenter,
                               UpgradeStatsGatherer upgradeStatsGatherer,
                               LongRunningTaskManager longRunningTaskManager,
                               SpacePreCheckAccessor spacePreCheckAccessor) {
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.workflowsActivityRecordAccessor = workflowsActivityRecordAccessor;
        this.validateDocumentActivity = validateDocumentActivity;
        this.generateDocumentActivity = generateDocumentActivity;
        this.pageManager = pageManager;
        this.readWriteTransactionService = readWriteTransactionService;
        this.supportPresenter = supportPresenter;
        this.upgradeStatsGatherer = upgradeStatsGatherer;
        this.longRunningTaskManager = longRunningTaskManager;
        this.spacePreCheckAccessor = spacePreCheckAccessor;
    }

    /**
     * Marks the space's pre-check IN_PROGRESS from now, which lets its task begin at once, and starts the task as the
     * current user. The task's id is then stored with the mark (for its progress) unless the run already left
     * IN_PROGRESS: the check and the store are one step, which the task's own save of its outcome never comes between.
     */
    public PreCheck launchSpacePreCheckTask(Space space) {
        PreCheck preCheck = new PreCheck();
        preCheck.setStatus(PreCheckStatus.IN_PROGRESS);
        preCheck.setStartedAt(new Date());
        documentActivityUpgradeService.saveSpacePreCheck(space, preCheck);

        SpaceUpgradeTask task = new SpaceUpgradeTask(space, new PreCheck(),
                workflowsActivityRecordAccessor.findAllWorkflowActivityBySpace(space.getId()),
                documentActivityUpgradeService, validateDocumentActivity, generateDocumentActivity, pageManager,
                readWriteTransactionService, supportPresenter, upgradeStatsGatherer, false);
        LongRunningTaskId taskId = longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);

        // The task saves its outcome through the accessor, which it cannot do while this holds the accessor's lock
        synchronized (spacePreCheckAccessor) {
            PreCheck stored = documentActivityUpgradeService.getSpacePreCheck(space);
            if (PreCheckStatus.IN_PROGRESS.equals(stored.getStatus()) && stored.getTaskId() == null) {
                stored.setTaskId(taskId.toString());
                documentActivityUpgradeService.saveSpacePreCheck(space, stored);
            }
        }
        return documentActivityUpgradeService.getSpacePreCheck(space);
    }

    /** Marks the space's pre-check as cancelled; its task stops at the next page it reaches. */
    public void cancelSpacePreCheckTask(Space space) {
        PreCheck preCheck = documentActivityUpgradeService.getSpacePreCheck(space);
        preCheck.setStatus(PreCheckStatus.CANCEL);
        documentActivityUpgradeService.saveSpacePreCheck(space, preCheck);
    }
}
