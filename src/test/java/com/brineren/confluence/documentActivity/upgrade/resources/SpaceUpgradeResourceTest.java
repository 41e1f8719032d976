/*
 * Tests SpaceUpgradeResource in a fixed order, because each test builds on what the earlier ones
 * stored. The order is: the report before any run, pre-check runs that leave DOC failed and QA
 * passed, DOC's support zip, a cancel on QA, and then repeated runs on DY. The resource is built
 * once against the booted host, and admin is signed in again before each test. The preCheck and
 * awaitEnd helpers read a space's state back through the resource's own status endpoint.
 */
package com.brineren.confluence.documentActivity.upgrade.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestPreCheck;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpacePreCheckRunResponse;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestUpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestUpgradeResponse;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import standin.Host;
import standin.TestHost;

/** The upgrade checks as the runner serves them, in order: report, pre-check runs, support zip, cancel. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpaceUpgradeResourceTest {
    private static Host host;
    private static SpaceUpgradeResource resource;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.boot();
        // createBean with AUTOWIRE_CONSTRUCTOR builds the resource with its constructor arguments
        // resolved from the host's context; false turns off the dependency check.
        resource = (SpaceUpgradeResource) host.context.getAutowireCapableBeanFactory()
                .createBean(SpaceUpgradeResource.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    @BeforeEach
    void signIn() {
        // AuthenticatedUserThreadLocal holds one user per thread, so each test sets admin before
        // calling the resource.
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName("admin"));
    }

    @Test
    @Order(1)
    void reportListsSpacesWithHistoryAndFigures() {
        RestUpgradeResponse report = (RestUpgradeResponse) resource.getUpgradesReport().getEntity();
        List<String> rows = report.getRestSpaceUpgradeList().stream()
                .map(s -> s.getKey() + " " + s.getNumPagesWithHistory() + " of " + s.getTotalPages() + " " + s.getPreCheck().getStatus())
                .collect(Collectors.toList());
        // QA has one page with history out of three pages, and its status is NOT_RUN because this
        // test runs first.
        assertTrue(rows.contains("QA 1 of 3 NOT_RUN"), rows.toString());
        // the figures follow the rows, whatever the seed holds: every seed space with history is listed once
        List<Long> counts = report.getRestSpaceUpgradeList().stream().map(s -> (long) s.getNumPagesWithHistory()).sorted()
                .collect(Collectors.toList());
        int n = counts.size();
        RestUpgradeMetadata figures = report.getRestUpgradeMetadata();
        // Expected figures in order: the sum of the counts, the number of listed spaces, every
        // space known to SpaceManager, the largest count (the last one after sorting), and zero
        // spaces checked and zero entries, since nothing has run yet.
        assertEquals(List.of(counts.stream().mapToLong(Long::longValue).sum(), (long) n,
                (long) host.context.getBean(SpaceManager.class).getAllSpaces().size(), counts.get(n - 1), 0L, 0L),
                List.of(figures.getTotalPagesWithHistory(), figures.getTotalSpacesWithHistory(), figures.getTotalSpaces(),
                figures.getHighestNumPagesWithWorkflowPerSpace(), figures.getTotalUpgradeSpacesChecked(), figures.getTotalDocActivityEntries()));
        // Median of the sorted counts: [1, 2, 5] gives counts.get(1) = 2.0, while [1, 2, 4, 5]
        // averages the middle pair to (2 + 4) / 2 = 3.0.
        assertEquals(n % 2 == 1 ? (double) counts.get(n / 2) : (counts.get(n / 2 - 1) + counts.get(n / 2)) / 2.0,
                figures.getMedianPagesWithWorkflowPerSpace());
    }

    @Test
    @Order(2)
    void preChecksRunToSuccessOrFailure() throws Exception {
        // An empty or null key list is refused with 400.
        assertEquals(400, resource.runSpacePreCheck(List.of()).getStatus());
        assertEquals(400, resource.runSpacePreCheck(null).getStatus());
        // One unknown key rejects the whole request: the entity names that key, and QA, though
        // valid, is left NOT_RUN.
        Response unknown = resource.runSpacePreCheck(List.of("QA", "NOPE"));
        assertEquals("400 The space key NOPE does not exist", unknown.getStatus() + " " + unknown.getEntity());
        assertEquals("NOT_RUN", preCheck("QA").getStatus());

        // Pre-checks come back in request order while the runs go on in the background, so
        // awaitEnd polls for each result.
        RestSpacePreCheckRunResponse run = (RestSpacePreCheckRunResponse) resource.runSpacePreCheck(List.of("DOC", "QA")).getEntity();
        assertEquals(List.of("DOC", "QA"), run.getPreChecks().stream().map(RestPreCheck::getSpaceKey).collect(Collectors.toList()));
        RestPreCheck doc = awaitEnd("DOC");
        RestPreCheck qa = awaitEnd("QA");
        // DOC fails with one error, has a support file and reaches 100; QA passes with numErrors
        // left null rather than 0 and has no support file.
        assertEquals("FAIL 1 true 100", doc.getStatus() + " " + doc.getNumErrors() + " " + doc.getSupport() + " " + doc.getProgress());
        assertEquals("SUCCESS null false 100", qa.getStatus() + " " + qa.getNumErrors() + " " + qa.getSupport() + " " + qa.getProgress());
        assertTrue(qa.getDuration() >= 0 && qa.getStartedAt() != null);

        RestUpgradeMetadata figures = ((RestUpgradeResponse) resource.getUpgradesReport().getEntity()).getRestUpgradeMetadata();
        // only QA's two state changes count: the failed DOC run was rolled back
        assertEquals(List.of(2L, 2L), List.of(figures.getTotalUpgradeSpacesChecked(), figures.getTotalDocActivityEntries()));
    }

    @Test
    @Order(3)
    void supportZipHoldsTheFailedRunsFiles() throws Exception {
        // The entity is a StreamingOutput, so it is written into memory and unzipped to list its
        // entry names in stream order.
        Response zip = resource.getSupportFile("DOC");
        assertEquals(200, zip.getStatus());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ((StreamingOutput) zip.getEntity()).write(bytes);
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        // The failed page 401 gets a folder of four files, and the run log sits at the root.
        assertEquals(List.of("401/debug.txt", "401/diff.txt", "401/doc-activity.csv", "401/page-activity.csv", "upgrade.log"), names);
        // QA passed, so it has no support file (404); an unknown key gives 400 instead.
        assertEquals(404, resource.getSupportFile("QA").getStatus());
        assertEquals(400, resource.getSupportFile("NOPE").getStatus());
    }

    @Test
    @Order(4)
    void cancelOnlyARunningPreCheck() {
        // QA's stored status is SUCCESS from test 2, and only a running pre-check can be
        // cancelled.
        assertEquals(404, resource.cancelSpacePreCheck("QA").getStatus());
        // a run in progress, as a launch stores it (the task's reaction to a cancel is SpaceUpgradeTaskTest's)
        Space qa = host.context.getBean(SpaceManager.class).getSpace("QA");
        PreCheck running = new PreCheck();
        running.setStatus(PreCheckStatus.IN_PROGRESS);
        host.context.getBean(DocumentActivityUpgradeService.class).saveSpacePreCheck(qa, running);
        // Cancel turns the stored IN_PROGRESS into CANCEL, so a second cancel finds nothing
        // running and gets 404.
        assertEquals(200, resource.cancelSpacePreCheck("QA").getStatus());
        assertEquals("CANCEL", preCheck("QA").getStatus());
        assertEquals(404, resource.cancelSpacePreCheck("QA").getStatus());
        assertEquals(404, resource.cancelSpacePreCheck("NOPE").getStatus());
    }

    @Test
    @Order(5)
    void aRunKeepsItsOutcomeWhenItEndsBeforeItsTaskIdIsStored() throws Exception {
        // The run is repeated 20 times so that a run ending before its task id is stored has many
        // chances to show up; DY has no history, so each run is short.
        for (int run = 0; run < 20; run++) {
            resource.runSpacePreCheck(List.of("DY"));
            RestPreCheck dy = preCheck("DY");
            // Polls every 10 ms, up to 300 times, until the run leaves IN_PROGRESS or reports
            // progress 100; the extra 100 ms lets any later status write land before the check.
            for (int i = 0; i < 300 && "IN_PROGRESS".equals(dy.getStatus()) && dy.getProgress() < 100; i++) {
                Thread.sleep(10);
                dy = preCheck("DY");
            }
            Thread.sleep(100);
            assertEquals("SUCCESS", preCheck("DY").getStatus(), "run " + run + " of a space without history");
        }
    }

    private static RestPreCheck preCheck(String spaceKey) {
        return (RestPreCheck) resource.getSpacePreCheckStatus(spaceKey).getEntity();
    }

    private static RestPreCheck awaitEnd(String spaceKey) throws InterruptedException {
        RestPreCheck preCheck = preCheck(spaceKey);
        // Polls every 100 ms for at most 300 tries (about 30 s) and returns the last state read,
        // which may still be IN_PROGRESS.
        for (int i = 0; i < 300 && "IN_PROGRESS".equals(preCheck.getStatus()); i++) {
            Thread.sleep(100);
            preCheck = preCheck(spaceKey);
        }
        return preCheck;
    }
}
