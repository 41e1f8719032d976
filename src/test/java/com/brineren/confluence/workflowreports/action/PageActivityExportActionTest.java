/*
 * Runs the page activity export action inside the test host as named users and checks what it
 * renders: CSV text in the body when type is csvtext, otherwise a report file, or an error page.
 * Each test boots its own host. One test keeps validating page 401's activities on a second thread
 * while exporting, and checks each export still matches one made alone. Another test stores a
 * state with a due date history on page 101 and checks which kinds of activity rows appear.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PageActivityExportActionTest
{
    /**
     * The action path. TestHost.action runs it in the same JVM, not over HTTP, with the signed-in
     * user held in a thread local for the call.
     */
    private static final String EXPORT = "/plugins/workflows/pageactivityexport";

    @BeforeAll
    static void serverInUtcAndEnglish()
    {
        // The expected rows hold UTC wall-clock times and English month abbreviations such as Mar.
        // These defaults are JVM-wide, so they also hold for any test that runs later in the same
        // JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    void exportsThePageWorkflowActivity() throws Exception
    {
        Host host = TestHost.boot();
        // Splitting on \R accepts any line break. Every non-empty cell starts with a single quote,
        // while empty cells stay empty.
        String[] rows = TestHost.action(host, "bob", EXPORT, "pageId", "401", "type", "csvtext").body().split("\\R");
        assertEquals("'Date,'User,'Contributors,'Activity,'Description,'Page version,'Page id of the version,'Comment", rows[0]);
        // This is the header plus 21 data rows.
        assertEquals(22, rows.length, "a row per activity of the history and per page version");
        // Row 1 is the newest activity, the 13 Mar state change. Version v3 is the current one, so
        // its page id is the page's own id, 401.
        assertEquals("'2026-03-13 16:00:00,'admin,,'state,'Page changed state to Approved at 13 Mar 2026 16:00,'v3,'401,", rows[1]);
        // Version v2 is stored under id 40102. The contributors cell contains a comma, so the
        // whole cell is wrapped in double quotes, with the leading single quote inside them.
        assertEquals("'2026-03-11 13:30:00,'bob,\"'alice,bob\",'modification,'Page modified at 11 Mar 2026 13:30,'v2,'40102,", rows[13]);

        // With no type parameter the output is not read from the body. The test reads it from the
        // file at getReportFilePath.
        PageActivityExportAction action = (PageActivityExportAction) TestHost.action(host, "admin", EXPORT, "pageId", "402").action();
        String file = Files.readString(Path.of(action.getReportFilePath()));
        assertTrue(file.contains("Page changed state to Done at 06 Apr 2026 10:00 (set by an administrator)"), file);

        // Failures render as an element with class error rather than as an HTTP status.
        assertTrue(TestHost.action(host, "bob", EXPORT, "pageId", "402", "type", "csvtext").body().contains("class=\"error\""), "bob may not edit QA pages");
        // Admin also gets the error page here, so the error is not only a matter of permission.
        assertTrue(TestHost.action(host, "admin", EXPORT, "pageId", "499").body().contains("class=\"error\""));
        // The body is fully empty, without even the header line, when the page has no activity.
        assertEquals("", TestHost.action(host, "admin", EXPORT, "pageId", "101", "type", "csvtext").body(), "no history, no rows");
    }

    @Test
    void anExportDuringAPreCheckKeepsItsOwnSettings() throws Exception
    {
        Host host = TestHost.boot();
        // This is the reference output, taken before any validation runs concurrently.
        String alone = TestHost.action(host, "bob", EXPORT, "pageId", "401", "type", "csvtext").body();
        AbstractPage page = host.context.getBean(PageManager.class).getAbstractPage(401);
        // The activities are generated once and handed to every validate call.
        List<Activity> activities = host.context.getBean(GenerateDocumentActivity.class).generate(page);
        AtomicBoolean done = new AtomicBoolean();
        ExecutorService preCheck = Executors.newSingleThreadExecutor();
        Future<?> checking = preCheck.submit(() -> {
            while (!done.get())
                host.context.getBean(ValidateDocumentActivity.class).validate(page, activities, false, null);
            return null;
        });
        try
        {
            // Any setting that validate changes on shared objects and leaves behind would show up
            // as a difference in one of these 30 exports.
            for (int i = 0; i < 30; i++)
                assertEquals(alone, TestHost.action(host, "bob", EXPORT, "pageId", "401", "type", "csvtext").body());
        }
        finally
        {
            // This stops the loop even when an assertion fails. Without it the single worker
            // thread would spin forever.
            done.set(true);
            preCheck.shutdown();
        }
        // get rethrows anything the background validation threw, wrapped in ExecutionException, so
        // a failure there fails the test.
        checking.get();
    }

    @Test
    void anExpiredDueDateOfAStateIsNotListed() throws Exception
    {
        Host host = TestHost.boot();
        PageState review = new PageState("Review", 1, "alice", new Date(1000));
        // The first record should give a duedaterecord row. The second has no user and a true
        // flag, and must give no duedaterecordexpiry row.
        review.getDueDateHistory().addAll(List.of(new DueDateRecord(new Date(5000), "alice", new Date(1000), false),
                new DueDateRecord(new Date(5000), null, new Date(5000), true)));
        // Page 101 has no history of its own, as the first test shows, so these are the only
        // states it holds.
        host.context.getBean(StateAccessor.class).saveStates(host.context.getBean(PageManager.class).getAbstractPage(101), List.of(review));
        String csv = TestHost.action(host, "admin", EXPORT, "pageId", "101", "type", "csvtext").body();
        // Once there is a row, the output starts with the header.
        assertTrue(csv.startsWith("'Date,") && csv.contains("'duedaterecord,") && !csv.contains("duedaterecordexpiry"), csv);
    }
}
