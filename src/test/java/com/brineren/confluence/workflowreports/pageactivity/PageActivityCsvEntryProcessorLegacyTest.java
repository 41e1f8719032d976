/*
 * Calls PageActivityCsvServiceImpl.getPageActivityFileContent directly with hand-built activity
 * entries for page 401, checking how each column of a row is derived. The host and page are booted
 * once and shared by both tests, because neither test stores anything. csv wraps all entries in a
 * single ActivityReportEntry, toggles skipOtherVersion, and returns the lines with the header at
 * index 0. entry builds an ActivityEntry from a state, check, task, user list and activities.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ApprovalActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PageActivityCsvEntryProcessorLegacyTest
{
    /**
     * With UTC and English defaults this instant renders as "2026-03-11 14:00:00" in the Date
     * column and as "11 Mar 2026 14:00" in descriptions.
     */
    private static final Date AT = Date.from(Instant.parse("2026-03-11T14:00:00Z"));
    private static final String HEADER = "'Date,'User,'Contributors,'Activity,'Description,'Page version,'Page id of the version,'Comment";

    private static Host host;
    private static AbstractPage page;

    @BeforeAll
    static void boot() throws Exception
    {
        // The defaults are set before the host boots.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.ENGLISH);
        host = TestHost.boot();
        page = host.context.getBean(PageManager.class).getAbstractPage(401);
    }

    private static String[] csv(boolean skipOtherVersion, ActivityEntry... entries)
    {
        return host.context.getBean(PageActivityCsvServiceImpl.class).getPageActivityFileContent(
                List.of(new ActivityReportEntry(null, List.of(entries))), page,
                PageActivityCsvConfig.builder().skipOtherVersion(skipOtherVersion).build()).split("\\R");
    }

    private static ActivityEntry entry(PageState state, ApprovalCheck check, PageTask task, List<String> users, Activity... activities)
    {
        // The activities are copied into an ArrayList because List.of gives an immutable list.
        return new ActivityEntry(state, check, task, new ArrayList<>(List.of(activities)), users);
    }

    @Test
    void descriptionsComeFromTheActivityAndItsEntry()
    {
        // A null performer shows as 'Anonymous'. A whitespace-only comment leaves the comment
        // column empty. State version 2 gives 'v2 and the stored id 40102.
        PageState override = new PageState("Review", 2, null, AT);
        override.setStateChangeReason(StateChangeReason.ADMIN_OVERRIDE);
        override.setComment("   ");
        PageTask question = new PageTask("Sign", PageTask.TaskType.QUESTION, "alice", AT);
        ApprovalCheck legal = new ApprovalCheck("Legal", 2);
        // The approver's false flag gives "rejected" and the comment column "not yet". The empty
        // role adds no "as" part. The empty first argument of Assignment gives "unassigned". The
        // users bob and carol are joined with a space. In the third entry the assignment row comes
        // before the task row, although the list has them the other way round.
        assertArrayEquals(new String[]{HEADER,
                "'2026-03-11 14:00:00,'Anonymous,,'state,'Page changed state to Review at 11 Mar 2026 14:00 (set by an administrator),'v2,'40102,",
                "'2026-03-11 14:00:00,'bob,,'approval,'Approval Legal rejected at 11 Mar 2026 14:00,'v2,'40102,'not yet",
                "'2026-03-11 14:00:00,'alice,,'assignment,'Task 'Sign' unassigned at 11 Mar 2026 14:00,'v2,'40102,",
                "'2026-03-11 14:00:00,'alice,,'task,'Question 'Sign' asked to bob carol at 11 Mar 2026 14:00,'v2,'40102,"},
                csv(false, entry(override, null, null, List.of(), override),
                        entry(override, legal, null, List.of(), new ApprovalActivity(legal, new Approver("bob", false, AT, "not yet", "", null, null), "")),
                        entry(override, null, question, List.of("bob", "carol"), question, new Assignment("", "alice", AT))),
                "anonymous performer, reason in parentheses, blank comment and role left out, rows of an entry newest first");
        // Assignment.ofApproval takes its user from the first argument, "to bob". The role gives
        // "as Reviewer", and the third argument gives the performer, admin.
        assertEquals("'2026-03-11 14:00:00,'admin,,'approval-assignment,'Approval Legal assigned to bob at 11 Mar 2026 14:00 as Reviewer,'v2,'40102,",
                csv(false, entry(override, legal, null, List.of(), Assignment.ofApproval("bob", "Reviewer", "admin", AT)))[1]);
    }

    @Test
    void versionColumnsNameTheVersionAndItsStoredPage()
    {
        // Version 3 is the page's current version, so its page id column is 401.
        ModificationActivity v3 = new ModificationActivity(3, false, "alice", AT, List.of("alice", "bob"));
        // Version 9 has no stored page, so row 2 shows 'v9 with an empty id column.
        ApprovalCheck unstored = new ApprovalCheck("Legal", 9);
        // The true flag gives "approved". The " signed" text of the ApprovalActivity follows the
        // time, then "as Lawyer" is added. The last two approver arguments do not appear in the
        // row.
        Approver approver = new Approver("bob", true, AT, null, "Lawyer", "PASSWORD", "confluence");
        PageState unversioned = new PageState("Draft", 1, "alice", AT);
        // With no content version, both version columns are empty.
        unversioned.setContentVersion(null);
        String[] rows = csv(false, entry(null, null, null, List.of(), v3),
                entry(unversioned, unstored, null, List.of(), new ApprovalActivity(unstored, approver, " signed")),
                entry(unversioned, null, null, List.of(), unversioned));
        assertEquals("'2026-03-11 14:00:00,'alice,\"'alice,bob\",'modification,'Page modified at 11 Mar 2026 14:00,'v3,'401,", rows[1], "the current version is the page itself");
        assertEquals("'2026-03-11 14:00:00,'bob,,'approval,'Approval Legal approved at 11 Mar 2026 14:00 signed as Lawyer,'v9,,", rows[2], "no stored version 9");
        assertEquals("'2026-03-11 14:00:00,'alice,,'state,'Page changed state to Draft at 11 Mar 2026 14:00,,,", rows[3], "no content version");
        // With skipOtherVersion set, even the current version loses its page id, while 'v3 stays.
        assertEquals("'2026-03-11 14:00:00,'alice,\"'alice,bob\",'modification,'Page modified at 11 Mar 2026 14:00,'v3,,",
                csv(true, entry(null, null, null, List.of(), v3))[1], "other versions skipped: no page id");
    }
}
