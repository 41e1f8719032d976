/*
 * Boots a test Confluence host and drives the attach-activity pages for space RPT: alice sees the
 * status, starts the long-running task and waits for it to finish. The test then checks the status
 * view, which pages received a CSV attachment, the file's name and content, and that starting
 * again while the stored status is IN_PROGRESS returns the same task. The second test runs
 * AttachActivityTask directly on DOC and QA and checks the end status, end time, progress and
 * success of each.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.cloud.migration.tasks.AttachActivityTask;
import com.brineren.confluence.util.ReadWriteTransactionService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AttachActivityActionTest
{
    private static final String VIEW = "/spaces/workflows/attachactivity";
    private static final String START = "/spaces/workflows/createattachactivity";

    @Test
    void attachesTheActivityCsvToEveryPageWithALiveWorkflow(@TempDir Path attachments) throws Exception
    {
        // Attachments are stored in this temporary directory, in one folder per page id, which the
        // listing below reads.
        System.setProperty("attachments.dir", attachments.toString());
        Host host = TestHost.boot();
        assertTrue(TestHost.action(host, "alice", VIEW, "key", "RPT").body().contains("Status: NOT_RUN"));
        assertEquals(403, TestHost.action(host, "bob", VIEW, "key", "RPT").status(), "bob administers no space");

        AttachActivityAction started = (AttachActivityAction) TestHost.action(host, "alice", START, "key", "RPT").action();
        LongRunningTask task = host.context.getBean(LongRunningTaskManager.class).getLongRunningTask(LongRunningTaskId.valueOf(started.getTaskId()));
        // The task runs in the background, so the test polls every 20 ms and checks results only
        // once the task reports complete.
        while (!task.isComplete())
            Thread.sleep(20);
        // The job link must point at the long-running task page for this task id and carry a
        // 40-character token.
        assertTrue(task.isSuccessful() && started.getJobLink().matches(".*/longrunningtask.action\\?taskId=" + started.getTaskId() + "&atl_token=\\w{40}"));
        String view = TestHost.action(host, "alice", VIEW, "key", "RPT").body();
        assertTrue(view.matches("(?s).*Status: COMPLETED.*Started: .*Duration \\(seconds\\): \\d+.*"), view);
        // Space workflow "Simple Approval" is active in RPT: its pages in a state get the CSV; 904 has no state.
        assertEquals(List.of("901", "902", "903", "905"), List.of(attachments.toFile().list()).stream().sorted().toList());
        File csv = attachments.resolve("902").toFile().listFiles()[0];
        // The expected name is page_activity_, the page id, two groups of digits and dashes, eight
        // letters, then .csv.
        assertTrue(csv.getName().matches("page_activity_902_[\\d-]+_[\\d-]+_[a-zA-Z]{8}\\.csv"), csv.getName());
        assertTrue(Files.readString(csv.toPath()).contains("Page changed state to Review"));

        // a start while the task is in progress starts nothing
        DefaultCloudMigrationContentService service = host.context.getBean(DefaultCloudMigrationContentService.class);
        AttachActivityTaskRecord running = service.getStatus("RPT");
        // Forcing the stored status to IN_PROGRESS must make the next start return the earlier
        // task id instead of launching a new task.
        running.setStatus(AttachActivityTaskStatus.IN_PROGRESS);
        service.setStatus("RPT", running);
        assertEquals(started.getTaskId(), ((AttachActivityAction) TestHost.action(host, "alice", START, "key", "RPT").action()).getTaskId());
    }

    @Test
    void theTaskEndsCompletedOrFailed() throws Exception
    {
        Host host = TestHost.boot();
        DefaultCloudMigrationContentService service = host.context.getBean(DefaultCloudMigrationContentService.class);
        SpaceManager spaces = host.context.getBean(SpaceManager.class);
        // DOC: no page of its history has a live workflow (no space workflow, no ad hoc one); QA: page 499 is gone
        List<Long> docPages = service.getPagesWithWorkflow(spaces.getSpace("DOC").getId());
        // DOC has no page with a live workflow, so its task gets an empty page list.
        assertEquals(List.of(), docPages);
        for (String space : new String[]{"DOC", "QA"})
        {
            // QA is given page 499, which no longer exists, so its run is expected to fail.
            AttachActivityTask task = new AttachActivityTask(spaces.getSpace(space), service.getStatus(space), service,
                    host.context.getBean(ReadWriteTransactionService.class), space.equals("DOC") ? docPages : List.of(499L));
            task.run();
            AttachActivityTaskRecord record = service.getStatus(space);
            // Four facts are compared as one string: the status, whether an end time was set,
            // percent complete and success. DOC must give "COMPLETED true 100 true" and QA "FAIL
            // true 100 false".
            assertEquals((space.equals("DOC") ? "COMPLETED" : "FAIL") + " true 100 " + space.equals("DOC"),
                    record.getStatus() + " " + (record.getEndedTimestamp() != null) + " " + task.getPercentageComplete() + " " + task.isSuccessful());
        }
    }
}
