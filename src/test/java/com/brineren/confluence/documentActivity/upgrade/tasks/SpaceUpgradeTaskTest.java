/*
 * Runs SpaceUpgradeTask synchronously on the booted host and checks what it stores, then checks
 * the upgrade report's figures. The run helper first stores an IN_PROGRESS pre-check for the
 * space, as a launch does, then builds the task on the given page ids and reads back the saved
 * outcome. Tests pass wrappers around the real GenerateDocumentActivity to record the transaction
 * state or to cancel the run midway. The figures helper builds a fresh
 * DocumentActivityUpgradeServiceImpl over an accessor that yields made-up records, so totals and
 * medians are checked on known counts.
 */
package com.brineren.confluence.documentActivity.upgrade.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.SpacePreCheckAccessor;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeServiceImpl;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;
import com.brineren.confluence.workflow.analytics.UpgradeStatsGatherer;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import standin.Host;
import standin.TestHost;

/** The outcomes of a space's pre-check task, and the figures of the upgrade report. */
class SpaceUpgradeTaskTest {
    private static Host host;
    private static DocumentActivityUpgradeService service;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.boot();
        service = host.context.getBean(DocumentActivityUpgradeService.class);
    }

    @Test
    void passedSpaceSavesItsEntries() {
        // Page 402 of QA passes, and QA then holds two document activity entries.
        PreCheck outcome = run("QA", List.of(402L), host.context.getBean(GenerateDocumentActivity.class));
        assertEquals("SUCCESS null", outcome.getStatus() + " " + outcome.getNumErrors());
        assertEquals(2L, entries("QA"));
    }

    @Test
    void failedPageRollsTheSpaceBack() throws Exception {
        // 401 differs from its legacy report and 999 does not exist; 501 passes, yet its entries are rolled back
        PreCheck outcome = run("DOC", List.of(401L, 501L, 999L), host.context.getBean(GenerateDocumentActivity.class));
        // Two errors: page 401 differs from its legacy report, and page 999 does not exist.
        assertEquals("FAIL 2", outcome.getStatus() + " " + outcome.getNumErrors());
        assertEquals(0L, entries("DOC"));
        // Only page 401 gets a folder next to upgrade.log; sorting is needed because Files.list
        // gives no set order.
        assertEquals(List.of("401", "upgrade.log"), Files.list(SupportPackageFile.getDataBasePath("DOC", null))
                .map(path -> path.getFileName().toString()).sorted().collect(Collectors.toList()));
    }

    @Test
    void everyPageRunsInTheSpaceTransaction() {
        GenerateDocumentActivity generate = host.context.getBean(GenerateDocumentActivity.class);
        // A synchronized list keeps every record, whichever thread calls generate.
        List<Boolean> inTransaction = Collections.synchronizedList(new ArrayList<>());
        GenerateDocumentActivity recording = content -> {
            inTransaction.add(TransactionSynchronizationManager.isActualTransactionActive());
            return generate.generate(content);
        };
        // Forty copies of page 402, each generated while checking that a transaction is actually
        // active.
        assertEquals(PreCheckStatus.SUCCESS, run("QA", Collections.nCopies(40, 402L), recording).getStatus());
        assertEquals(Collections.nCopies(40, true), inTransaction);
    }

    @Test
    void cancelStopsTheRunAndClearsItsFigures() {
        Space qa = host.context.getBean(SpaceManager.class).getSpace("QA");
        GenerateDocumentActivity generate = host.context.getBean(GenerateDocumentActivity.class);
        // On its first page this wrapper marks QA's stored pre-check CANCEL, then carries on
        // generating, so the task must notice the cancel on its own.
        GenerateDocumentActivity cancelling = content -> {
            PreCheck cancelled = service.getSpacePreCheck(qa);
            cancelled.setStatus(PreCheckStatus.CANCEL);
            service.saveSpacePreCheck(qa, cancelled);
            return generate.generate(content);
        };
        PreCheck outcome = run("QA", Collections.nCopies(40, 402L), cancelling);
        // A cancelled outcome has no start time, duration or error count, and its progress is back
        // to 0.
        assertEquals("CANCEL null null null 0", outcome.getStatus() + " " + outcome.getStartedAt() + " " + outcome.getDuration()
                + " " + outcome.getNumErrors() + " " + outcome.getProgress());
    }

    @Test
    void reportFiguresCountSpacesAndTakeTheMedian() {
        // Counts 4, 1, 2 sort to 1, 2, 4: the total is 7, the highest is 4 and the middle value is
        // 2.0.
        UpgradeMetadata odd = figures(4L, 1L, 2L);
        assertEquals("7 4 2.0", odd.getTotalPagesWithHistory() + " " + odd.getHighestNumPagesWithWorkflowPerSpace() + " " + odd.getMedianPagesWithWorkflowPerSpace());
        // Counts 1, 2, 3, 4 have no single middle value, so the median is (2 + 3) / 2 = 2.5; with
        // no records it is 0.0, and 4, null, 2 drops the null and averages 2 and 4 to 3.0.
        assertEquals(2.5, figures(4L, 1L, 3L, 2L).getMedianPagesWithWorkflowPerSpace());
        assertEquals(0.0, figures().getMedianPagesWithWorkflowPerSpace());
        assertEquals(3.0, figures(4L, null, 2L).getMedianPagesWithWorkflowPerSpace(), "a space without a count is left out");
    }

    /** Runs the space's task on the given pages once its stored pre-check is IN_PROGRESS; gives what it stored. */
    private static PreCheck run(String spaceKey, List<Long> pageIds, GenerateDocumentActivity generate) {
        Space space = host.context.getBean(SpaceManager.class).getSpace(spaceKey);
        PreCheck running = new PreCheck();
        running.setStatus(PreCheckStatus.IN_PROGRESS);
        running.setStartedAt(new Date());
        service.saveSpacePreCheck(space, running);
        new SpaceUpgradeTask(space, new PreCheck(), pageIds.stream().map(PageActivityRecord::new).collect(Collectors.toList()), service,
                host.context.getBean(ValidateDocumentActivity.class), generate, host.context.getBean(PageManager.class),
                host.context.getBean(ReadWriteTransactionService.class), host.context.getBean(SupportPresenter.class),
                host.context.getBean(UpgradeStatsGatherer.class), false).run();
        return service.getSpacePreCheck(space);
    }

    private static Object entries(String spaceKey) {
        // Executes the stat field's processor for one record of the space to count its stored
        // entries.
        return host.context.getBean(UpgradeStatsGatherer.class).getTotalDocActivityEntriesAsStatField(
                List.of(new WorkflowActivityRecord(1L, spaceKey, 1L))).getProcessor().execute();
    }

    /** The report's figures over spaces of these page counts (DOC and QA by turns). */
    private static UpgradeMetadata figures(Long... numPages) {
        // Overrides findAllWorkflowActivity to give one record per count, with id i and the space
        // key alternating DOC, QA, DOC.
        WorkflowsActivityRecordAccessor records = new WorkflowsActivityRecordAccessor(null) {
            @Override
            public List<WorkflowActivityRecord> findAllWorkflowActivity() {
                return IntStream.range(0, numPages.length)
                        .mapToObj(i -> new WorkflowActivityRecord((long) i, i % 2 == 0 ? "DOC" : "QA", numPages[i])).collect(Collectors.toList());
            }
        };
        // Every dependency but the records accessor is the host's real bean.
        return new DocumentActivityUpgradeServiceImpl(records, host.context.getBean(SpacePreCheckAccessor.class),
                host.context.getBean(SpaceManager.class), host.context.getBean(PageManager.class),
                host.context.getBean(LongRunningTaskManager.class), host.context.getBean(UpgradeStatsGatherer.class))
                .getUpgradeData().getUpgradeMetadata();
    }
}
