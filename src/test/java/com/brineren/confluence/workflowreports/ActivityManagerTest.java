/*
 * Builds the activity report of page 401 with different option flags. It counts the activities of
 * each kind to see which kinds each flag leaves out and checks that a migration report matches one
 * of those results. It also checks that the current-only flag and the entry limit cut the number
 * of entries, and that a page without history yields no entries.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ActivityManagerTest
{
    /** How many activities of each kind the report lists. */
    private static Map<String, Long> kinds(List<ActivityReportEntry> report)
    {
        // Flattens every entry's activity lists and counts the activities by key into a TreeMap.
        // The TreeMap makes toString list keys alphabetically, so a whole count compares as one
        // string.
        return report.stream().flatMap(entry -> entry.getActivityEntries().stream()).map(ActivityEntry::getActivities)
                .flatMap(List::stream).collect(Collectors.groupingBy(activity -> activity.getActivityKey(), TreeMap::new, Collectors.counting()));
    }

    private static ActivityReportOptions options(boolean current, boolean modifications, boolean tasks, boolean approvals,
                                                 boolean dueDates, boolean assignments, int max)
    {
        return new ActivityReportOptions(current, modifications, tasks, approvals, dueDates, assignments, max);
    }

    @Test
    void optionsLeaveOutWhatTheyName() throws Exception
    {
        Host host = TestHost.boot();
        ActivityManager manager = host.context.getBean(ActivityManager.class);
        AbstractPage page = host.context.getBean(PageManager.class).getAbstractPage(401);

        List<ActivityReportEntry> all = manager.getActivityReport(page, options(false, false, false, false, false, false, Integer.MAX_VALUE));
        // With every flag off and no limit, the report has five entries, matching the five "state"
        // activities counted below.
        assertEquals(List.of("Approved", "Review", "Draft", "Review", "Draft"), all.stream().map(entry -> entry.getPageState().getName()).collect(Collectors.toList()));
        assertEquals("{approval=2, approval-assignment=3, approval-unassignment=1, assignment=1, completion=1, duedaterecord=4, modification=3, state=5, task=1}",
                kinds(all).toString());
        // Turning on the second and third flags drops the assignment, completion, modification and
        // task activities, and two of the four due-date records.
        assertEquals("{approval=2, approval-assignment=3, approval-unassignment=1, duedaterecord=2, state=5}",
                kinds(manager.getActivityReport(page, options(false, true, true, false, false, false, Integer.MAX_VALUE))).toString());
        // A migration report with every flag off gives the same counts as the normal report with
        // the second and third flags on.
        assertEquals(kinds(manager.getActivityReport(page, options(false, true, true, false, false, false, Integer.MAX_VALUE))),
                kinds(manager.getActivityReportForMigration(page, options(false, false, false, false, false, false, Integer.MAX_VALUE))),
                "a migration compares the history alone");
        // The last three flags drop every approval kind and every due-date record, leaving only
        // state, modification, task and completion.
        assertEquals("{completion=1, modification=3, state=5, task=1}",
                kinds(manager.getActivityReport(page, options(false, false, false, true, true, true, Integer.MAX_VALUE))).toString());

        // current=true keeps only the entry of the page's latest state, "Approved".
        List<ActivityReportEntry> current = manager.getActivityReport(page, options(true, false, false, false, false, false, Integer.MAX_VALUE));
        assertEquals(1, current.size());
        assertEquals("Approved", current.get(0).getPageState().getName());
        // max caps the number of entries, here 2 of the 5.
        assertEquals(2, manager.getActivityReport(page, options(false, false, false, false, false, false, 2)).size());
        assertEquals(0, manager.getActivityReport(host.context.getBean(PageManager.class).getAbstractPage(101),
                options(false, false, false, false, false, false, Integer.MAX_VALUE)).size(), "no history, no entries");
    }
}
