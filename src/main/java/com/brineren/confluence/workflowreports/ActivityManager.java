/*
 * Builds activity reports for a page. Both public methods go through buildReport, which walks the
 * page's states oldest first and gives each state a time window that runs from its date to the
 * next state's date. Page versions from getModifications and read confirmations are placed into
 * these windows. Each state yields an entry for itself, one for each approval and one for each
 * task. All entries pass through entry(), which sorts the activities and drops blank and repeated
 * users. Each finished state is put at the front of the report, so the newest comes first, and the
 * report is then cut to the limit the options set.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.model.ApprovalActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the activity report of a page from its workflow history and its versions.
 */
public class ActivityManager {
    private final StateAccessor stateAccessor;
    private final PageManager pageManager;
    private final I18nResolver i18nResolver;

    public ActivityManager(StateAccessor stateAccessor, PageManager pageManager, I18nResolver i18nResolver) {
        this.stateAccessor = stateAccessor;
        this.pageManager = pageManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * One entry per state of the page's history, newest first, as the options allow. Each entry lists the state (with
     * its due dates, not those that expired, and the page versions made and read confirmations given while the page was
     * in it; those older than the first state go with the first state), then each approval of the state and each page
     * task, their activities oldest first. A page without history gives no entries.
     */
    public List<ActivityReportEntry> getActivityReport(AbstractPage page, ActivityReportOptions options) {
        return buildReport(page, options, options.isHideModifications(), options.isHideTasks());
    }

    /**
     * The report a migration compares with the page's document activity, which comes from the history and the read
     * confirmations alone: page versions and page tasks are always left out.
     */
    public List<ActivityReportEntry> getActivityReportForMigration(AbstractPage page, ActivityReportOptions options) {
        return buildReport(page, options, true, true);
    }

    private List<ActivityReportEntry> buildReport(AbstractPage page, ActivityReportOptions options, boolean hideModifications, boolean hideTasks) {
        List<PageState> states = stateAccessor.getStates(page);
        // When versions are hidden, an empty list is used so the concat below needs no special
        // case; only getModifications loads every version of the page.
        List<ModificationActivity> modifications = hideModifications ? new ArrayList<>() : getModifications(page);
        List<ReadAckActivity> readAcks = stateAccessor.getReadAcks(page);
        List<ActivityReportEntry> report = new ArrayList<>();
        for (int i = 0; i < states.size(); i++) {
            PageState state = states.get(i);
            // For states dated d0, d1 and d2, the windows are [d0, d1), [d1, d2) and [d2, open
            // end). The last state has no end.
            Date end = i + 1 < states.size() ? states.get(i + 1).getDate() : null;
            boolean first = i == 0;
            List<Activity> stateActivities = new ArrayList<>();
            // An activity dated exactly at the next state's date fails before(end), so it goes to
            // the next state. Only the first state has no lower bound.
            Stream.<Activity>concat(modifications.stream(), readAcks.stream())
                    .filter(activity -> (first || !activity.getDate().before(state.getDate())) && (end == null || activity.getDate().before(end)))
                    .forEach(stateActivities::add);
            // The state itself is added as an activity, so the sort in entry() places it among the
            // versions and confirmations by its date.
            stateActivities.add(state);
            if (!options.isHideDueDates()) {
                state.getDueDateHistory().stream().filter(record -> !record.isExpired()).forEach(stateActivities::add);
            }
            List<ActivityEntry> entries = new ArrayList<>();
            // The state's entry has no approval and no task, and its users are the state's
            // assignees.
            entries.add(entry(state, null, null, stateActivities, state.getAssignments().stream().map(Assignment::getAssignee)));
            if (!options.isHideApprovals()) {
                for (ApprovalCheck approval : state.getApprovals()) {
                    entries.add(entry(state, approval, null, getApprovalActivities(approval, options),
                            Stream.of(approval.getApprovers()).map(Approver::getUsername)));
                }
            }
            if (!hideTasks) {
                for (PageTask task : state.getTasks()) {
                    entries.add(entry(state, null, task, getTaskActivities(task, options), task.getAssignees().stream().map(Assignment::getAssignee)));
                }
            }
            // Inserting each state at index 0 reverses the oldest-first walk, which puts the
            // newest state at the head.
            report.add(0, new ActivityReportEntry(state, entries));
        }
        // With currentStateOnly, the limit is 1, or lower when maxEntries is below 1. Because the
        // report is newest first, the head that is kept is the current state.
        int limit = options.isCurrentStateOnly() ? Math.min(1, options.getMaxEntries()) : options.getMaxEntries();
        // A negative limit, such as maxEntries -3, is raised to 0 and gives an empty list. The
        // copy keeps the returned list from being a view of the full report.
        return report.size() > limit ? new ArrayList<>(report.subList(0, Math.max(limit, 0))) : report;
    }

    private List<Activity> getApprovalActivities(ApprovalCheck approval, ActivityReportOptions options) {
        List<Activity> activities = new ArrayList<>();
        for (Approver approver : approval.getApprovers()) {
            // Each listed approver gives one activity that carries the text for how they signed.
            activities.add(new ApprovalActivity(approval, approver, getSignatureModeText(approver)));
        }
        if (!options.isHideAssignments()) {
            for (ApprovalCheck.AssigneeHistory assignment : approval.getAssigneeHistory()) {
                // An unassignment becomes the role-less Assignment of the
                // com.brineren.workflow.model package, and every other type goes through
                // Assignment.ofApproval with its role.
                if (ApprovalCheck.AssigneeHistoryType.UNASSIGNMENT.equals(assignment.getType())) {
                    activities.add(new com.brineren.workflow.model.Assignment(assignment.getAssignee(), assignment.getPerformer(), assignment.getDate()));
                } else {
                    activities.add(Assignment.ofApproval(assignment.getAssignee(), assignment.getRole(), assignment.getPerformer(), assignment.getDate()));
                }
            }
        }
        if (!options.isHideDueDates()) {
            activities.addAll(approval.getDueDateHistory());
        }
        return activities;
    }

    private List<Activity> getTaskActivities(PageTask task, ActivityReportOptions options) {
        List<Activity> activities = new ArrayList<>();
        // The task comes first here, but entry() later reorders it among the rest by date.
        activities.add(task);
        if (!options.isHideAssignments()) {
            activities.addAll(task.getAssignees());
        }
        if (!options.isHideDueDates()) {
            activities.addAll(task.getDueDateHistory());
        }
        // A completion is added only once the task has one.
        if (task.getCompletion() != null) {
            activities.add(task.getCompletion());
        }
        return activities;
    }

    /** The entry with its activities in date order (those of the same date in the order given). */
    private static ActivityEntry entry(PageState state, ApprovalCheck approval, PageTask task, List<Activity> activities, Stream<String> users) {
        // Activities with no date sort before all the dated ones.
        activities.sort(Comparator.comparing(Activity::getDate, Comparator.nullsFirst(Comparator.naturalOrder())));
        // Null and empty names are dropped and repeats are removed, keeping the first: ann, null,
        // "", ann, bob gives ann, bob.
        List<String> activityUsers = users.filter(user -> user != null && !user.isEmpty()).distinct().collect(Collectors.toList());
        return new ActivityEntry(state, approval, task, activities, activityUsers);
    }

    /** Every stored version of the page with its date, oldest first: version 1 is its creation. */
    private List<ModificationActivity> getModifications(AbstractPage page) {
        List<ModificationActivity> modifications = new ArrayList<>();
        Set<String> contributors = new LinkedHashSet<>();
        // Every version number from 1 to the latest is fetched. A version the page manager cannot
        // return gives no date and is skipped below.
        for (int version = 1; version <= page.getLatestVersion().getVersion(); version++) {
            ContentEntityObject content = pageManager.getOtherVersion(page, version);
            boolean creation = version == 1;
            // Version 1 is dated by its creation and credited to its creator; later versions use
            // the last modification date and the last modifier.
            Date date = content == null ? null : creation ? content.getCreationDate() : content.getLastModificationDate();
            if (date == null) {
                continue;
            }
            ConfluenceUser author = creation ? content.getCreator() : content.getLastModifier();
            String performer = author == null ? null : author.getName();
            // The contributors set collects each distinct author in order of first appearance.
            // With v1 by ann, v2 by bob and v3 by ann, the three versions carry [ann], [ann, bob]
            // and [ann, bob].
            if (performer != null) {
                contributors.add(performer);
            }
            // Each version gets its own copy of the set, so authors added later do not change the
            // lists of earlier versions.
            modifications.add(new ModificationActivity(version, creation, performer, date, new ArrayList<>(contributors)));
        }
        return modifications;
    }

    /** The text telling how an approval was signed: by credentials mode (confluence or otp) and signature type. */
    private String getSignatureModeText(Approver approver) {
        // An approver with no mode or no type gets an empty text.
        if (approver.getSignatureMode() == null || approver.getSignatureType() == null) {
            return "";
        }
        // The mode matches otp in any case. For example, mode OTP with type PASSWORD looks up the
        // key ending esig.otp.password.
        String mode = approver.getSignatureMode().equalsIgnoreCase("otp") ? "otp." : "";
        switch (approver.getSignatureType()) {
            case "PASSWORD":
                return i18nResolver.getText("com.brineren.activity.report.approval.esig." + mode + "password");
            case "USERID_AND_PASSWORD":
                return i18nResolver.getText("com.brineren.activity.report.approval.esig." + mode + "user");
            // Any other signature type gives an empty text, not a lookup.
            default:
                return "";
        }
    }
}
