package com.brineren.confluence.util;

/**
 * Names of dark features checked by the workflows app. A feature takes effect only when a key
 * enabled on the instance matches one of these strings exactly. Changing a value therefore drops
 * any feature already enabled under the old key. The constants are only keys, and nothing here
 * reads or enables them. Read each value together with its comment: several describe features used
 * only for automated end-to-end testing.
 */
public class DarkFeatureKeys {

    /***
     * Used for E2E usage when we want to test switching between more than 2 groups in one 
     * administrator step that also uses the max group members parameter.
     */
    public static final String MAX_GROUP_MEMBERS_TEST = "brineren.workflows.max.group.members.test";

    /***
     * Dashboard report. Lists all pending approvals report. User is required to have specific permission for any workflows.
     */
    public static final String DASHBOARD_REPORT_QUERY_PENDING_APPROVALS = "brineren.workflows.dashboard.report.pending.approvals";

    /**
     * Allows  E2E automation onboarding
     */
    public static final String ONBOARDING_ITEMS_FORCE_SHOW = "brineren.workflows.onboarding.force.show.items";

    /**
     * Enables new read and acknwoledge options
     */
    public static final String READ_ACK_REPORT_SHOW = "brineren.workflows.readack.report.show";

    /***
     * When creating a new workflow set openedEditor (when not on team calendar) default to markup
     */
    public static final String BUILDER_DEFAULTMARKUP = "brineren.workflows.builder.defaultMarkup";

    /**
     * slack macro enabled only when dark feature is enabled
     */
    public static final String SLACK_NOTIFICATIONS_MACRO = "brineren.workflows.slack.macro.enabled";

    /**
     * close the state action dialog without refresh
     */
    public static final String CLOSE_STATE_DIALOG = "brineren.workflows.stateDialog.close";

    /**
     * "last workflow activities" which will be hidden from the workflow activity report
     * This will hide the last activity report by default
     */
    public static final String NEW_ACTIVITIES_LISTENER_GATHERING = "brineren.workflows.newactivity.listener.enabled";

    /**
     * "last workflow activities" which will be hidden from the workflow activity report
     * This will only use the last activity report
     */
    public static final String NEW_ACTIVITIES_REPORT_GENERATION = "brineren.workflows.newactivity.entries.only";

    /**
     * Update triggers to use page.storage events check
     */
    public static final String PAGE_UPDATE_TRIGGERS_STATE_STORAGE = "brineren.workflows.page.update.triggers.state.storage";
    /**
     * On clear workflows - remove page user messages
     */
    public static final String REMOVE_PAGE_USER_MESSAGES_ON_CLEAR_WORKFLOWS = "brineren.workflows.clear.page.user.messages";
    /**
     * Will show both page and inline comments
     */
    public static final String SHOW_PAGE_AND_INLINE_COMMENTS = "brineren.workflows.show.page.inline-comments";


    /**
     * This flag will cause the long running expiration job not to be wrapped in a single tranaction
     */
    public static final String EXPIRATION_JOB_SINGLE_TRANSACTION_PER_PAGE = "brineren.workflows.expiration.job.transaction.page.enabled";



}
