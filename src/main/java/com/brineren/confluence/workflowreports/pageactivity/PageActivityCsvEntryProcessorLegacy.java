/*
 * Turns activity report entries into CSV rows, one row per activity, each with eight cells: date,
 * performer, contributors, activity key, localized description, page version, old page id and user
 * comment. processEntry walks each entry's activities in reversed order and picks the version from
 * the activity type or from the entry that owns it. It calls getDescription, which dispatches on
 * the activity key to a helper that builds localized text through the inherited getTextStatic.
 * Text lookups and the skip-other-versions flag read the config held by the base class, so that
 * config must be set before processEntry runs.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ApprovalActivity;
import com.brineren.confluence.workflowreports.model.CommentActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Old CSV exporter, that has description in one column and has date, user etc. in separate columns
 *
 */
public class PageActivityCsvEntryProcessorLegacy extends PageActivityCsvProcessor {
    /**
     * Resolves the historical page version whose id fills the old page id column.
     */
    protected final PageManager pageManager;
    /**
     * Formats the precise date cell and the shorter times and due dates embedded in descriptions.
     */
    protected final ReportDateFormatter dateFormatter;

    public PageActivityCsvEntryProcessorLegacy(PageManager pageManager, ReportDateFormatter dateFormatter, I18nResolver i18nResolver) {
        super(i18nResolver);
        this.pageManager = pageManager;
        this.dateFormatter = dateFormatter;
    }

    @Override
    public <E> void processEntry(CSVBuilder csv, AbstractPage page, E entry) {
        // The cast assumes each entry passed in is an ActivityReportEntry; any other type throws
        // ClassCastException here.
        ActivityReportEntry activityReportEntry = (ActivityReportEntry) entry;
        List<ActivityEntry> activityEntries = activityReportEntry.getActivityEntries();
        for (ActivityEntry activityEntry : activityEntries) // each 'entry' is a page task, a check or a state (anything that can have assignments and activities)
        {
            List<Activity> activities = activityEntry.getActivities();
            // Collections.reverse works in place on the list that getActivities returns, so rows
            // come out in the opposite order of that list.
            Collections.reverse(activities); // reverse the order of activities inside this entry
            for (Activity activity : activities) {
                // The first cell uses the precise server date-time, while descriptions use
                // formatServerTime.
                String formattedDate = dateFormatter.formatServerDateTimePrecise(activity.getDate());
                csv.addCell(formattedDate);
                String username = activity.getPerformer();
                // A null performer gets the localized anonymous label; an empty string is written
                // as it is.
                csv.addCell(username == null ? getTextStatic("com.brineren.activity.report.csvexport.anonymous") : username);
                String contributorsCommaSeparated = "";
                if (activity instanceof ModificationActivity) {
                    List<String> contributors = ((ModificationActivity) activity).getContributorsUsernames();
                    if (contributors != null && !contributors.isEmpty()) {
                        // Joined with a bare comma, so contributors ["u1","u2"] give the cell
                        // "u1,u2"; a null or empty list, or a non-modification activity, still
                        // writes an empty cell so the columns stay aligned.
                        contributorsCommaSeparated = StringUtils.join(contributors, ",");
                    }
                }
                csv.addCell(contributorsCommaSeparated);
                // The raw key written here also selects the description helper in getDescription.
                csv.addCell(activity.getActivityKey()); // type of activity
                csv.addCell(getDescription(activity, activityEntry)); // description of activity
                // Version source by priority: the activity's own version for modifications and
                // read acknowledgements, the approval check's version for approvals, then the
                // entry's page state, then the entry's approval check. If none of these applies,
                // the version stays null.
                Integer version = null;
                if (activity instanceof ModificationActivity) {
                    version = ((ModificationActivity) activity).getVersion();
                } else if (activity instanceof ApprovalActivity) {
                    // Assumes the entry of an approval activity carries an approval check.
                    version = activityEntry.getApprovalCheck().getVersion();
                } else if (activity instanceof ReadAckActivity) {
                    version = ((ReadAckActivity) activity).getVersion();
                } else if (activityEntry.getPageState() != null) {
                    version = activityEntry.getPageState().getContentVersion();
                } else if (activityEntry.getApprovalCheck() != null) {
                    version = activityEntry.getApprovalCheck().getVersion();
                }
                String versionStr = "";
                String oldPageId = "";
                if (version != null) {
                    // For example, version 7 gives the cell "v7" and asks the page manager for
                    // version 7 of this page; a null version leaves both the version and id cells
                    // empty.
                    versionStr = "v" + version;
                    // When the config says to skip other versions, no lookup is made and the id
                    // cell stays empty even though the version is known.
                    if (!isSkipOtherVersion()) {
                        ContentEntityObject oldPage = pageManager.getOtherVersion(page, version);
                        // When the lookup returns null, the id cell stays empty.
                        if (oldPage != null) {
                            oldPageId = String.valueOf(oldPage.getId());
                        }
                    }
                }
                csv.addCell(versionStr); // page version at the time of activity
                csv.addCell(oldPageId); // id of the old page corresponding to the version of page at time of this activity if not 'skip other versions'
                // A comment that is null or only whitespace yields an empty cell; any other
                // comment is written untrimmed.
                if (activity.getComment() != null && activity.getComment().trim().length() > 0) // if activity has comment - add it as a new column
                {
                    csv.addCell(activity.getComment());
                } else {
                    csv.addCell("");  // empty
                }
                // Ends the row after eight cells, matching the eight headers written by
                // generateHeaders.
                csv.newLine();
            }
        }
    }

    /**
     * Maps the activity key to a description helper. Each helper casts the activity to the type
     * its key implies, so a key paired with another class fails with ClassCastException. Unknown
     * keys fall through the empty default and yield an empty description.
     */
    private String getDescription(Activity activity, ActivityEntry activityEntry) {
        String description = "";
        switch (activity.getActivityKey()) {
            case "modification":
                description = getModificationDescription(activity);
                break;
            case "completion":
                description = getCompletionDescription(activity, activityEntry);
                break;
            case "approval":
                description = getApprovalDescription(activity);
                break;
            case "assignment":
                description = getAssignmentDescription(activity, activityEntry);
                break;
            case "deletion":
                description = getDeletionDescription(activity, activityEntry);
                break;
            case "duedaterecord":
                description = getDueDateRecordDescription(activity, activityEntry);
                break;
            case "duedaterecordexpiry":
                description = getDueDateRecordExpiryDescription(activityEntry);
                break;
            case "state":
                description = getStateDescription(activity);
                break;
            case "task":
                description = getTaskDescription(activity, activityEntry);
                break;
            case "approval-assignment":
                description = getApprovalAssignmentDescription(activity, activityEntry);
                break;
            case "approval-unassignment":
                description = getApprovalUnassignmentDescription(activity, activityEntry);
                break;
            case "comment":
                description = getCommentDescription(activity);
                break;
            case "read-ack":
                description = getReadAckDescription(activity);
                break;
            default:
        }
        // Tags are stripped from every result, including text that comes from localized messages
        // and names.
        return PageActivityEntryProcessor.removeHtmlTags(description);
    }

    /**
     * Chooses one of four messages by whether the approver approved and whether a non-empty role
     * is set. All four take the check name, the time and the signature mode, and the role variants
     * add the role as a fourth argument.
     */
    private String getApprovalDescription(Activity activity) {
        String roleName;
        ApprovalActivity approvalActivity = (ApprovalActivity) activity;
        // A null role and an empty role are both treated as no role.
        roleName = approvalActivity.getApprover().getRole();
        if (!approvalActivity.getApprover().isApproved()) {
            if (roleName != null && roleName.length() > 0) {
                return getTextStatic("com.brineren.activity.report.approval.rejected.role", new String[]{
                    approvalActivity.getApprovalCheck().getName(),
                    dateFormatter.formatServerTime(approvalActivity.getDate()),
                    approvalActivity.getSignatureMode(),
                    roleName
                });
            } else {
                return getTextStatic("com.brineren.activity.report.approval.rejected", new String[]{
                    approvalActivity.getApprovalCheck().getName(),
                    dateFormatter.formatServerTime(approvalActivity.getDate()),
                    approvalActivity.getSignatureMode()
                });
            }
        } else {
            if (roleName != null && roleName.length() > 0) {
                return getTextStatic("com.brineren.activity.report.approval.approved.role", new String[]{
                    approvalActivity.getApprovalCheck().getName(),
                    dateFormatter.formatServerTime(approvalActivity.getDate()),
                    approvalActivity.getSignatureMode(),
                    roleName
                });
            } else {
                return getTextStatic("com.brineren.activity.report.approval.approved", new String[]{
                    approvalActivity.getApprovalCheck().getName(),
                    dateFormatter.formatServerTime(approvalActivity.getDate()),
                    approvalActivity.getSignatureMode()
                });
            }
        }
    }

    /**
     * Arguments are the check name, the assignee and the time, with the role name appended as a
     * fourth argument when it is non-empty.
     */
    private String getApprovalAssignmentDescription(Activity activity, ActivityEntry activityEntry) {
        Assignment approvalAssignment = (Assignment) activity;
        if (approvalAssignment.getRolename() != null && approvalAssignment.getRolename().length() > 0) {
            return getTextStatic("com.brineren.activity.report.approval.assigned.role", new String[]{
                activityEntry.getApprovalCheck().getName(),
                approvalAssignment.getAssignee(),
                dateFormatter.formatServerTime(approvalAssignment.getDate()),
                approvalAssignment.getRolename()
            });
        } else {
            return getTextStatic("com.brineren.activity.report.approval.assigned", new String[]{
                activityEntry.getApprovalCheck().getName(),
                approvalAssignment.getAssignee(),
                dateFormatter.formatServerTime(approvalAssignment.getDate())
            });
        }
    }

    private String getApprovalUnassignmentDescription(Activity activity, ActivityEntry activityEntry) {
        // Casts to the workflow-model Assignment, not to the states-model Assignment used by the
        // other assignment helpers.
        com.brineren.workflow.model.Assignment assignment = (com.brineren.workflow.model.Assignment) activity;
        return getTextStatic("com.brineren.activity.report.approval.unassigned", new String[]{
            activityEntry.getApprovalCheck().getName(),
            assignment.getAssignee(),
            dateFormatter.formatServerTime(assignment.getDate())
        });
    }

    private String getAssignmentDescription(Activity activity, ActivityEntry activityEntry) {
        // The task name is wrapped in single quotes, so a task named Review appears as 'Review'.
        String name = "'" + activityEntry.getPageTask().getName() + "'";
        Assignment assignment = (Assignment) activity;
        // A null or empty assignee means the task was unassigned, which gives the message without
        // an assignee argument.
        if (assignment.getAssignee() != null && !assignment.getAssignee().isEmpty()) {
            return getTextStatic("com.brineren.activity.report.task.assigned", new String[]{
                name, assignment.getAssignee(), dateFormatter.formatServerTime(assignment.getDate())
            });
        } else {
            return getTextStatic("com.brineren.activity.report.task.unassigned", new String[]{
                name, dateFormatter.formatServerTime(assignment.getDate())
            });
        }
    }

    /**
     * Picks the subject from the entry: a page task first, then an approval check, otherwise the
     * page state. A null due date means the due date was removed and gets the matching remove
     * message. Set messages pass the due date through formatExpiryDateTime and the record time
     * through formatServerTime.
     */
    private String getDueDateRecordDescription(Activity activity, ActivityEntry activityEntry) {
        DueDateRecord dueDateRecord = (DueDateRecord) activity;
        if (activityEntry.getPageTask() != null) {
            // due date for a specific task
            String pageTaskName = "'" + activityEntry.getPageTask().getName() + "'";
            if (dueDateRecord.getDueDate() != null) {
                return getTextStatic("com.brineren.activity.report.dueDateRecord.task", new String[]{
                    pageTaskName,
                    dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
                    dateFormatter.formatServerTime(dueDateRecord.getDate())
                });
            } else {
                return getTextStatic("com.brineren.activity.report.dueDateRecord.task.remove", new String[]{
                    pageTaskName,
                    dateFormatter.formatServerTime(dueDateRecord.getDate())
                });
            }
        } else if (activityEntry.getApprovalCheck() != null) {
            // due date for approval
            if (dueDateRecord.getDueDate() != null) {
                return getTextStatic("com.brineren.activity.report.dueDateRecord.approval", new String[]{
                    activityEntry.getApprovalCheck().getName(),
                    dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
                    dateFormatter.formatServerTime(activity.getDate())
                });
            } else {
                return getTextStatic("com.brineren.activity.report.dueDateRecord.approval.remove", new String[]{
                    activityEntry.getApprovalCheck().getName(),
                    dateFormatter.formatServerTime(dueDateRecord.getDate())
                });
            }
        } else {
            // due date for page state
            if (dueDateRecord.getDueDate() != null) {
                // Reaching this branch assumes the entry has a page state.
                return getTextStatic("com.brineren.activity.report.dueDateRecord.state", new String[]{
                    activityEntry.getPageState().getName(),
                    dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
                    dateFormatter.formatServerTime(activity.getDate())
                });
            } else {
                return getTextStatic("com.brineren.activity.report.dueDateRecord.state.remove", new String[]{
                    activityEntry.getPageState().getName(),
                    dateFormatter.formatServerTime(dueDateRecord.getDate())
                });
            }
        }
    }

    /**
     * Uses the assigned variant when the state has a last assignment, which puts that assignee
     * between the state name and the time.
     */
    private String getStateDescription(Activity activity) {
        PageState pageState = (PageState) activity;
        StringBuilder description = new StringBuilder();
        if (pageState.getLastAssignment() != null) {
            description.append(getTextStatic("com.brineren.activity.report.changed-state.assigned", new String[]{
                pageState.getState(), pageState.getLastAssignment().getAssignee(), dateFormatter.formatServerTime(activity.getDate())
            }));
        } else {
            description.append(getTextStatic("com.brineren.activity.report.changed-state", new String[]{
                pageState.getState(), dateFormatter.formatServerTime(activity.getDate())
            }));
        }
        if (pageState.getStateChangeReason() != null) {
            // A change reason is localized from its i18n name and appended in parentheses, giving
            // "<message> (<reason text>)".
            description.append(" (").append(getTextStatic(pageState.getStateChangeReason().getI18nName())).append(")");
        }
        return description.toString();
    }

    private String getModificationDescription(Activity activity) {
        ModificationActivity modification = (ModificationActivity) activity;
        // Creation and later edits take the same time argument; only the message key differs.
        if (modification.isCreation()) {
            return getTextStatic("com.brineren.activity.report.created", new String[]{dateFormatter.formatServerTime(activity.getDate())});
        } else {
            return getTextStatic("com.brineren.activity.report.modified", new String[]{dateFormatter.formatServerTime(activity.getDate())});
        }
    }

    private String getTaskDescription(Activity activity, ActivityEntry activityEntry) {
        PageTask pageTask = (PageTask) activity;
        String taskName = "'" + pageTask.getName() + "'";
        // Question tasks also list the entry's activity users separated by spaces, so ["u1","u2"]
        // gives "u1 u2"; a null or empty list gives an empty argument.
        if (pageTask.getType().isQuestion()) {
            String activityUsers = "";
            List<String> users = activityEntry.getActivityUsers();
            if (users != null && !users.isEmpty()) {
                activityUsers = String.join(" ", users);
            }
            return getTextStatic("com.brineren.activity.report.task.question-asked",
                    new String[]{taskName, activityUsers, dateFormatter.formatServerTime(pageTask.getDate())});
        } else {
            return getTextStatic("com.brineren.activity.report.task.created",
                    new String[]{taskName, dateFormatter.formatServerTime(pageTask.getDate())});
        }
    }

    /**
     * Has no page state branch, so an entry without a page task is treated as an approval check
     * expiry. The message takes no time argument.
     */
    private String getDueDateRecordExpiryDescription(ActivityEntry activityEntry) {
        if (activityEntry.getPageTask() != null) {
            String pageTaskName = "'" + activityEntry.getPageTask().getName() + "'";
            return getTextStatic("com.brineren.activity.report.dueDateRecord.task.expired", new String[]{pageTaskName});
        } else {
            return getTextStatic("com.brineren.activity.report.dueDateRecord.approval.expired", new String[]{
                activityEntry.getApprovalCheck().getName()});
        }
    }

    private String getCompletionDescription(Activity activity, ActivityEntry activityEntry) {
        TaskCompletion taskCompletion = (TaskCompletion) activity;
        // The task name comes from the entry, not from the completion activity.
        PageTask pageTask = activityEntry.getPageTask();
        return getTextStatic("com.brineren.activity.report.task.completed", new String[]{
            "'" + pageTask.getName() + "'",
            dateFormatter.formatServerTime(taskCompletion.getDate())
        });
    }

    private String getCommentDescription(Activity activity) {
        CommentActivity commentActivity = (CommentActivity) activity;
        return getTextStatic("com.brineren.activity.report.task.commented",
                new String[]{dateFormatter.formatServerTime(commentActivity.getDate())});
    }

    /**
     * Uses a message key outside the com.brineren prefix that the other descriptions share.
     */
    private String getReadAckDescription(Activity activity) {
        return getTextStatic("readack.activity.report.confirmed.description",
                new String[]{dateFormatter.formatServerTime(activity.getDate())});
    }

    /**
     * Deletion is described only for page tasks, and the task name is taken from the entry.
     */
    private String getDeletionDescription(Activity activity, ActivityEntry activityEntry) {
        return getTextStatic("com.brineren.activity.report.task.deleted", new String[]{
            "'" + activityEntry.getPageTask().getName() + "'",
            dateFormatter.formatServerTime(activity.getDate())
        });
    }

}
