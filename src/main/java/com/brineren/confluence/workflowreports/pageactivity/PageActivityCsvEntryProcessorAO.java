/*
 * Turns one recorded page activity into one CSV row. processEntry writes the cells in a fixed
 * order: a precise timestamp, the first actor, all actors (for page actions only), then a kind and
 * description pair from the helper chosen by action type, the version as "v"-prefixed text, the
 * stored version's page ID, and the joined comment details. The row then ends. The helpers share
 * dateFormatter and the inherited getTextStatic lookup, and pass every localized description
 * through removeHtmlTags. A helper whose subtype matches none of its cases adds no cells, so that
 * row has two fewer columns before the version.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Hands the I18nResolver to the superclass; getTextStatic and isSkipOtherVersion used below are
 * inherited from it rather than declared here.
 */
public class PageActivityCsvEntryProcessorAO extends PageActivityCsvProcessor
{

    /**
     * Used only to look up the stored version of the page named by the activity's target version,
     * so that version's ID can fill the old-page-ID column.
     */
    private final PageManager pageManager;
    /**
     * Supplies three different formats: the precise server date-time for the first column, server
     * time inside descriptions, and the expiry format for due dates.
     */
    private final ReportDateFormatter dateFormatter;

    public PageActivityCsvEntryProcessorAO(final PageManager pageManager, final ReportDateFormatter dateFormatter, final I18nResolver i18nResolver)
    {
        super(i18nResolver);
        this.pageManager = pageManager;
        this.dateFormatter = dateFormatter;
    }

    /**
     * Called once per activity. The row is closed by csv.newLine() at the end, so a caller that
     * adds cells afterwards starts the next row instead.
     */
    @Override
    public <E> void processEntry(final CSVBuilder csv, final AbstractPage page, final E entry)
    {
        // The generic entry is cast without a check, so passing anything other than an Activity
        // throws ClassCastException here.
        final Activity activity = (Activity) entry;

        // add date
        final String formattedDate = dateFormatter.formatServerDateTimePrecise(new Date(activity.getMoment()));
        csv.addCell(formattedDate);

        // add user
        final List<Actor> actors = activity.getAction().getActors();
        // If any actor carries the anonymous marker name, the whole list is replaced by the single
        // localized anonymous label. For example, [alice, com.brineren.anonymous] becomes just
        // that label, and alice is dropped from both user columns.
        List<String> usernames = actors.stream().anyMatch(u -> "com.brineren.anonymous".equals(u.getName()))
                ? Collections.singletonList(getTextStatic("com.brineren.activity.report.csvexport.anonymous"))
                : actors.stream().map(Actor::getName).collect(Collectors.toList());
        // Takes the first name as the primary user; an activity with no actors throws
        // IndexOutOfBoundsException here.
        csv.addCell(usernames.get(0));

        // add users if relevant
        if (ActionType.Type.PAGE.equals(activity.getAction().getActionType().getType()))
        {
            // Only page actions list every actor, joined by commas with no spaces, so [alice, bob]
            // becomes "alice,bob". Other types get an empty cell so that the column count stays
            // the same.
            csv.addCell(String.join(",", usernames));
        }
        else
        {
            csv.addCell("");
        }

        // add file content depending on activity type
        switch (activity.getAction().getActionType().getType())
        {
            // PAGE and COMMENT share one helper, which tells them apart itself. Action types with
            // no case here add no description cells.
            case PAGE:
            case COMMENT:
                addPageFileContent(csv, activity);
                break;
            case APPROVAL:
                addApprovalFileContent(csv, activity);
                break;
            case STATE:
                addStateFileContent(csv, activity);
                break;
            case TASK:
                addTaskFileContent(csv, activity);
                break;
            case READ_CONFIRMATION:
                addReadAckFileContent(csv, activity);
                break;
        }

        // add page version & old page ID
        String versionStr = "";
        String oldPageId = "";
        // With no target, or a target version of -1, the version text stays empty and the version
        // cell becomes just "v".
        if (activity.getTarget() != null)
        {
            long version = activity.getTarget().getTargetVersion();
            if (version != -1L)
            {
                // For example, target version 7 gives the cell "v7".
                versionStr = String.valueOf(version);
                // the ID of the stored page version, unless other versions are skipped
                if (!isSkipOtherVersion()) {
                    // The long version is narrowed to int for the page manager lookup. If no
                    // stored version comes back, the old-page-ID cell stays empty.
                    ContentEntityObject oldPage = pageManager.getOtherVersion(page, (int) version);
                    if (oldPage != null) {
                        oldPageId = String.valueOf(oldPage.getId());
                    }
                }
            }
        }
        csv.addCell("v" + versionStr);

        csv.addCell(oldPageId);

        // Gathers free-text details in the order the action lists them. Only the six comment and
        // description detail types are kept; any other detail type is skipped.
        List<String> comments = new ArrayList<>();
        if (activity.getAction() != null && activity.getAction().getActionDetails() != null)
        {
            for (ActionDetail actionDetail : activity.getAction().getActionDetails()) {
                switch (actionDetail.getType()) {
                    case PAGE_COMMENT:
                    case PAGE_VERSION_COMMENT:
                    case STATE_COMMENT:
                    case APPROVAL_COMMENT:
                    case TASK_COMMENT:
                    case TASK_DESCRIPTION:
                        comments.add(actionDetail.getValue());
                        break;
                }
            }
        }
        // Joins the collected texts with plain commas, for example "looks good,see section 2". No
        // details gives an empty cell.
        csv.addCell(comments.stream().collect(Collectors.joining(",")));

        // Ends the row started by the date cell.
        csv.newLine();
    }

    /**
     * Writes the kind cell and the description cell. A COMMENT action always yields "comment". A
     * page action yields "modification" only for the created or updated subtypes, and other
     * subtypes write nothing.
     */
    private void addPageFileContent(final CSVBuilder csv, final Activity activity)
    {
        if (activity.getAction().getActionType().getType() == ActionType.Type.COMMENT)
        {
            csv.addCell("comment");
            csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.task.commented",
                    new String[]{getFormattedDate(activity)})));
        }
        else
        {
            switch (activity.getAction().getActionType().getSubtype())
            {
                case PAGE_CREATED:
                    csv.addCell("modification");
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.created",
                            new String[]{getFormattedDate(activity)})));
                    break;
                case PAGE_UPDATED:
                    csv.addCell("modification");
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.modified",
                            new String[]{getFormattedDate(activity)})));
                    break;
            }
        }
    }

    /**
     * The approval role is read once and selects the message variant. The ".role" messages take
     * the role as a fourth argument, after approval name, date and signature mode.
     */
    private void addApprovalFileContent(final CSVBuilder csv, final Activity activity)
    {
        final ActionDetails details = activity.getAction().getActionDetails();
        final String role = details.getDetail(ActionDetail.Type.APPROVAL_ROLE).getValue();

        switch (activity.getAction().getActionType().getSubtype())
        {
            case APPROVAL_APPROVED:
                csv.addCell("approval");
                // A non-null role picks the role-bearing message; otherwise the same three
                // arguments go to the plain message.
                if (role != null)
                {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.approval.approved.role",
                            new String[]{details.getDetailValue(ActionDetail.Type.APPROVAL_NAME), getFormattedDate(activity), getSignatureMode(details), role})));
                }
                else
                {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.approval.approved",
                            new String[]{details.getDetailValue(ActionDetail.Type.APPROVAL_NAME), getFormattedDate(activity), getSignatureMode(details)})));
                }
                break;

            case APPROVAL_REJECTED:
                csv.addCell("approval");
                if (role != null)
                {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.approval.rejected.role",
                            new String[]{details.getDetailValue(ActionDetail.Type.APPROVAL_NAME), getFormattedDate(activity), getSignatureMode(details), role})));
                }
                else
                {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.approval.rejected",
                            new String[]{details.getDetailValue(ActionDetail.Type.APPROVAL_NAME), getFormattedDate(activity), getSignatureMode(details)})));
                }
                break;

            case APPROVAL_ASSIGNED:
                // The assigned participants' names are joined with commas, and the anonymous
                // marker is replaced in place by the localized label. For example,
                // "alice,com.brineren.anonymous" becomes "alice," followed by that label; the
                // other names are kept.
                final List<Actor> assignees = details.getDetailParticipants(ActionDetail.Type.APPROVAL_USER_ASSIGNED);
                String assigneesNames = assignees.stream().map(Actor::getName).collect(Collectors.joining(","));
                if (assigneesNames.contains("com.brineren.anonymous")) {
                    assigneesNames = assigneesNames.replace("com.brineren.anonymous", getTextStatic("com.brineren.activity.report.csvexport.anonymous"));
                }
                csv.addCell("approval-assignment");
                if (role != null)
                {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.approval.assigned.role",
                            new String[]{details.getDetailValue(ActionDetail.Type.APPROVAL_NAME), assigneesNames, getFormattedDate(activity), role})));
                }
                else
                {
                    csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.approval.assigned",
                            new String[]{details.getDetailValue(ActionDetail.Type.APPROVAL_NAME), assigneesNames, getFormattedDate(activity)})));
                }
                break;

            // Unassignment always uses the single message without a role, with approval name,
            // names and date as arguments.
            case APPROVAL_UNASSIGNED:
                final List<Actor> unassignees = details.getDetailParticipants(ActionDetail.Type.APPROVAL_USER_UNASSIGNED);
                String unassigneesNames = unassignees.stream().map(Actor::getName).collect(Collectors.joining(","));
                if (unassigneesNames.contains("com.brineren.anonymous")) {
                    unassigneesNames = unassigneesNames.replace("com.brineren.anonymous", getTextStatic("com.brineren.activity.report.csvexport.anonymous"));
                }
                csv.addCell("approval-unassignment");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.approval.unassigned",
                        new String[]{details.getDetailValue(ActionDetail.Type.APPROVAL_NAME), unassigneesNames, getFormattedDate(activity)})));
                break;
        }
    }

    /**
     * The three state-change subtypes share the changed-state message with state name and date.
     * Override and init append the localized reason in parentheses after the message text but
     * before tag stripping.
     */
    private void addStateFileContent(final CSVBuilder csv, final Activity activity)
    {
        final ActionDetails details = activity.getAction().getActionDetails();

        switch (activity.getAction().getActionType().getSubtype())
        {
            case STATE_TRANSITION:
                csv.addCell("state");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.changed-state",
                        new String[]{details.getDetailValue(ActionDetail.Type.STATE_NAME), getFormattedDate(activity)})));
                break;
            case STATE_OVERRIDE:
                csv.addCell("state");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.changed-state",
                        new String[]{details.getDetailValue(ActionDetail.Type.STATE_NAME), getFormattedDate(activity)})
                        + " (" + getTextStatic(StateChangeReason.ADMIN_OVERRIDE.getI18nName()) + ")"));
                break;
            case STATE_INIT:
                csv.addCell("state");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.changed-state",
                        new String[]{details.getDetailValue(ActionDetail.Type.STATE_NAME), getFormattedDate(activity)})
                        + " (" + getTextStatic(StateChangeReason.SPACE_INITIALISE.getI18nName()) + ")"));
                break;
            case STATE_EXPIRED:
                csv.addCell("duedaterecordexpiry");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.state-expired",
                        new String[]{details.getDetailValue(ActionDetail.Type.STATE_NAME), getFormattedDate(activity)})));
                break;
            case STATE_EXPIRY_UPDATE:
                csv.addCell("duedaterecord");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.dueDateRecord.state",
                        new String[]{details.getDetailValue(ActionDetail.Type.STATE_NAME),
                        getFormattedDueDate(new Date(Long.parseLong(details.getDetailValue(ActionDetail.Type.NEW_EXPIRY_DATE)))),
                        getFormattedDate(activity)})));
                break;
            case STATE_EXPIRY_REMOVED:
                csv.addCell("duedaterecord");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.dueDateRecord.state.remove",
                        new String[]{details.getDetailValue(ActionDetail.Type.STATE_NAME), getFormattedDate(activity)})));
                break;
        }
    }

    private void addTaskFileContent(final CSVBuilder csv, final Activity activity)
    {
        final ActionDetails details = activity.getAction().getActionDetails();
        // Wraps the task name in single quotes for every task message. A missing name turns into
        // the text 'null' through string concatenation.
        final String taskName = "'" + details.getDetailValue(ActionDetail.Type.TASK_NAME) + "'";

        switch (activity.getAction().getActionType().getSubtype())
        {
            case TASK_ASSIGNMENT:
                final List<Actor> assignees = details.getDetailParticipants(ActionDetail.Type.TASK_USER_ASSIGNED);
                // The assignee names are joined as stored, with no anonymous-label substitution as
                // the approval assignment branch does.
                String assigneesNames = assignees.stream().map(Actor::getName).collect(Collectors.joining(","));
                csv.addCell("assignment");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.task.assigned",
                        new String[]{taskName, assigneesNames, getFormattedDate(activity)})));
                break;

            case TASK_UNASSIGNMENT:
                csv.addCell("assignment");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.task.unassigned",
                        new String[]{taskName, getFormattedDate(activity)})));
                break;

            case TASK_COMPLETION:
                csv.addCell("completion");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.task.completed",
                        new String[]{taskName, getFormattedDate(activity)})));
                break;

            case TASK_CREATION:
                csv.addCell("task");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.task.created",
                        new String[]{taskName, getFormattedDate(activity)})));
                break;

            case TASK_UPDATE:
                csv.addCell("taskupdate");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.task.updated",
                        new String[]{taskName, getFormattedDate(activity)})));
                break;

            case TASK_DELETION:
                csv.addCell("deletion");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.task.deleted",
                        new String[]{taskName, getFormattedDate(activity)})));
                break;

            case TASK_DUE_DATE:
                csv.addCell("duedaterecord");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.dueDateRecord.task",
                        new String[]{taskName,
                        getFormattedDueDate(new Date(Long.parseLong(details.getDetailValue(ActionDetail.Type.TASK_DUE_DATE)))),
                        getFormattedDate(activity)})));
                break;

            case TASK_DUE_DATE_DELETED:
                csv.addCell("duedaterecord");
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.dueDateRecord.task.remove",
                        new String[]{taskName, getFormattedDate(activity)})));
                break;

            case TASK_DUE_DATE_EXPIRED:
                csv.addCell("duedaterecordexpiry");
                // The expired message receives only the task name and no date argument.
                csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("com.brineren.activity.report.dueDateRecord.task.expired",
                        new String[]{taskName})));
                break;
        }
    }

    private void addReadAckFileContent(final CSVBuilder csv, final Activity activity)
    {
        // Only the completed read-confirmation subtype writes cells; any other read-confirmation
        // subtype leaves the two columns out.
        if (activity.getAction().getActionType().getSubtype() == ActionType.Subtype.READACK_COMPLETED)
        {
            csv.addCell("read-ack");
            csv.addCell(PageActivityEntryProcessor.removeHtmlTags(getTextStatic("readack.activity.report.confirmed.description",
                    new String[]{getFormattedDate(activity)})));
        }
    }

    /**
     * Uses server time rather than the precise date-time of the first column, so descriptions and
     * the date column can show the same moment at different precision.
     */
    private String getFormattedDate(final Activity activity)
    {
        return dateFormatter.formatServerTime(new Date(activity.getMoment()));
    }

    private String getFormattedDueDate(final Date duedate)
    {
        return dateFormatter.formatExpiryDateTime(duedate);
    }

    /**
     * Builds the signature-mode text used in approval messages. The type falls back to NONE when
     * its detail is missing, empty or not an enum constant name, because valueOf throws
     * IllegalArgumentException, which is swallowed. The mode then picks a label table: CONFLUENCE
     * or OTP; any other mode gives "". For example, type "PASSWORD" with mode CONFLUENCE returns
     * the esig.password text.
     */
    private String getSignatureMode(final ActionDetails details)
    {
        SignatureType signatureType = SignatureType.NONE;
        String signatureTypeStr = details.getDetailValue(ActionDetail.Type.APPROVAL_SIGNATURE_TYPE);
        if (signatureTypeStr != null && !signatureTypeStr.isEmpty())
        {
            try
            {
                signatureType = SignatureType.valueOf(signatureTypeStr);
            }
            catch (Exception e)
            {
                // Suppress exception.
            }
        }

        ESignatureCredentials.Credentials signatureMode = ESignatureCredentials.Credentials.fromString(
                details.getDetailValue(ActionDetail.Type.APPROVAL_SIGNATURE_MODE));
        if (signatureMode == ESignatureCredentials.Credentials.CONFLUENCE)
        {
            return getConfluenceSignatureMode(signatureType);
        }
        else if (signatureMode == ESignatureCredentials.Credentials.OTP)
        {
            return getOTPSignatureMode(signatureType);
        }

        return "";
    }

    /**
     * PASSWORD and USERID_AND_PASSWORD map to their labels; NONE and any other type return an
     * empty string.
     */
    private String getConfluenceSignatureMode(final SignatureType signatureType)
    {
        switch (signatureType)
        {
            case PASSWORD:
                return getTextStatic("com.brineren.activity.report.approval.esig.password");

            case USERID_AND_PASSWORD:
                return getTextStatic("com.brineren.activity.report.approval.esig.user");
            default:
                return "";
        }
    }

    /**
     * Same mapping as for Confluence credentials but with the OTP label keys; unmatched types,
     * including NONE, return an empty string.
     */
    private String getOTPSignatureMode(final SignatureType signatureType)
    {
        switch (signatureType)
        {
            case PASSWORD:
                return getTextStatic("com.brineren.activity.report.approval.esig.otp.password");
            case USERID_AND_PASSWORD:
                return getTextStatic("com.brineren.activity.report.approval.esig.otp.user");
            default:
                return "";
        }
    }

}
