/*
 * Tests the mappers that turn page states, due date records, approval checks, and state or task
 * events into Activity objects. It also compares the CSV built from generated document activity
 * with the CSV of the legacy activity report. One host is booted once and shared by all tests, and
 * every PageState built here is attached to page 401. describe() flattens activities to "SUBTYPE
 * actor vVersion @moment [details]", so each mapping can be checked with a single string
 * comparison.
 */
package com.brineren.confluence.documentActivity.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalsMapper;
import com.brineren.confluence.documentActivity.mapper.state.StateTransitionMapper;
import com.brineren.confluence.documentActivity.mapper.state.StatesMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateDeletionMapper;
import com.brineren.confluence.documentActivity.upgrade.utils.CSVComparator;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.event.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.PageStateTransitionEvent;
import com.brineren.confluence.states.event.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.ApprovalCheck.AssigneeHistory;
import com.brineren.confluence.workflow.model.ApprovalCheck.AssigneeHistoryType;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

/**
 * Kinds, details, actors, targets and moments of the activities mapped from page 401 (version 3, versions 1 and 2 stored),
 * and the CSV of generated activity (the AO processor) against the legacy report's CSV.
 */
class DocumentActivityTest {
    /**
     * Shared by both CSV services, so the two outputs differ only in their content.
     */
    private static final PageActivityCsvConfig UK = PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build();
    private static Host host;
    private static PageManager pages;
    private static Page page;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.boot();
        pages = host.context.getBean(PageManager.class);
        page = pages.getPage(401);
    }

    @Test
    void statesGiveOneChangeThenTheirDueDates() throws Exception {
        // Each call gives the transition first, then one activity per due date record in list
        // order.
        StatesMapper mapper = new StatesMapper(pages, host.context.getBean(ActorUtils.class));
        PageState draft = state("Draft", 1, "alice", 1000);
        // The three records show three cases. A new date set by bob gives EXPIRY_UPDATE. A null
        // date with no user gives EXPIRY_REMOVED by the anonymous actor. The true flag gives
        // EXPIRED, whose date is not added as a detail.
        draft.getDueDateHistory().addAll(List.of(new DueDateRecord(new Date(9000), "bob", new Date(2000), false),
                new DueDateRecord(null, null, new Date(3000), false), new DueDateRecord(new Date(9000), null, new Date(4000), true)));
        // Without a previous state, no STATE_SOURCE detail is added.
        List<Activity> first = mapper.buildStateTransitionActivities(draft, null);
        assertEquals("STATE_TRANSITION alice v1 @1000 [STATE_NAME=Draft]|STATE_EXPIRY_UPDATE bob v1 @2000 [STATE_NAME=Draft, NEW_EXPIRY_DATE=9000]|"
                + "STATE_EXPIRY_REMOVED com.brineren.anonymous v1 @3000 [STATE_NAME=Draft]|STATE_EXPIRED com.brineren.anonymous v1 @4000 [STATE_NAME=Draft]",
                describe(first));
        assertEquals(401, first.get(0).getTarget().getContentId(), "an old version's activity targets the current page");

        // A null performer is mapped to the anonymous actor.
        PageState review = state("Review", 2, null, 5000);
        review.setComment("Ready");
        // The comment and the previous state's name are added as details after STATE_NAME.
        assertEquals("STATE_TRANSITION com.brineren.anonymous v2 @5000 [STATE_NAME=Review, STATE_COMMENT=Ready, STATE_SOURCE=Draft]",
                describe(mapper.buildStateTransitionActivities(review, draft)));
        // The change reason picks the subtype: ADMIN_OVERRIDE gives STATE_OVERRIDE, and
        // SPACE_INITIALISE gives STATE_INIT.
        review.setStateChangeReason(StateChangeReason.ADMIN_OVERRIDE);
        assertEquals("STATE_OVERRIDE", subtype(mapper.buildStateTransitionActivities(review, draft)));
        review.setStateChangeReason(StateChangeReason.SPACE_INITIALISE);
        assertEquals("STATE_INIT", subtype(mapper.buildStateTransitionActivities(review, null)));

        // Page 401 has no version 7, so the mapper throws instead of returning activities.
        assertThrows(Exception.class, () -> mapper.buildStateTransitionActivities(state("Gone", 7, "alice", 1), null));
    }

    @Test
    void approvalsGiveDecisionsThenAssignments() throws Exception {
        ApprovalsMapper mapper = new ApprovalsMapper(pages, host.context.getBean(ActorUtils.class));
        ApprovalCheck check = new ApprovalCheck("Sign-off", 1);
        // alice's comment is blank and her role is empty, so no APPROVAL_COMMENT is added and her
        // role shows as null. bob has a role and a comment but no signature values.
        check.setApprovers(new Approver[]{new Approver("alice", true, new Date(200), " ", "", "PASSWORD", "otp"),
                new Approver("bob", false, new Date(100), "No", "QM", null, null)});
        // The performer of an assignment is its fourth argument. The entry at 60 has no assigned
        // user and produces no activity.
        check.getAssigneeHistory().addAll(List.of(new AssigneeHistory(AssigneeHistoryType.ASSIGNMENT, "carol", "QM", "alice", new Date(50)),
                new AssigneeHistory(AssigneeHistoryType.ASSIGNMENT, null, null, "alice", new Date(60)),
                new AssigneeHistory(AssigneeHistoryType.UNASSIGNMENT, "carol", null, "bob", new Date(70))));
        // Decisions come first in approver order, targeting the check's version 1. Assignment
        // changes follow, targeting the state's version 2.
        List<Activity> activities = mapper.buildApprovalActivities(state("Review", 2, "alice", 10), check);
        assertEquals("APPROVAL_APPROVED alice v1 @200 [STATE_NAME=Review, APPROVAL_NAME=Sign-off, APPROVAL_ROLE=null, APPROVAL_SIGNATURE_TYPE=PASSWORD, APPROVAL_SIGNATURE_MODE=otp]|"
                + "APPROVAL_REJECTED bob v1 @100 [STATE_NAME=Review, APPROVAL_NAME=Sign-off, APPROVAL_ROLE=QM, APPROVAL_COMMENT=No, APPROVAL_SIGNATURE_TYPE=null, APPROVAL_SIGNATURE_MODE=null]|"
                + "APPROVAL_ASSIGNED alice v2 @50 [STATE_NAME=Review, APPROVAL_NAME=Sign-off, APPROVAL_ROLE=QM, APPROVAL_USER_ASSIGNED=[carol]]|"
                + "APPROVAL_UNASSIGNED bob v2 @70 [STATE_NAME=Review, APPROVAL_NAME=Sign-off, APPROVAL_ROLE=null, APPROVAL_USER_UNASSIGNED=[carol]]",
                describe(activities));
        // a known user is identified by the user's key, an unknown one by the name
        assertEquals("alice carol", activities.get(0).getAction().getActors().get(0).getId() + " "
                + activities.get(2).getAction().getActionDetails().getDetailParticipants(ActionDetail.Type.APPROVAL_USER_ASSIGNED).get(0).getId());
    }

    @Test
    void eventMappersMapTheirEventsOnly() throws Exception {
        StateTransitionMapper transitions = host.context.getBean(StateTransitionMapper.class);
        TaskDueDateDeletionMapper dueDates = host.context.getBean(TaskDueDateDeletionMapper.class);
        PageState draft = state("Draft", 1, "alice", 1000);
        PageState review = state("Review", 3, "bob", 2000);
        PageTask task = new PageTask("Check list", PageTask.TaskType.TASK, "alice", new Date(1500));
        task.getDueDateHistory().addAll(List.of(new DueDateRecord(new Date(9000), "alice", new Date(1600), false),
                new DueDateRecord(null, "bob", new Date(1700), false)));

        // The event's new state gives the performer, version and moment, and the old state gives
        // STATE_SOURCE.
        assertEquals("STATE_TRANSITION bob v3 @2000 [STATE_NAME=Review, STATE_SOURCE=Draft]",
                describe(List.of(transitions.map(new PageStateTransitionEvent(this, page, review, draft)))));
        // For a blog post event, the activity targets blog post 202.
        assertEquals(202, transitions.map(new BlogPostStateTransitionEvent(this, (BlogPost) pages.getAbstractPage(202), draft, null)).getTarget().getContentId());
        PageTaskDueDateDeletedEvent deleted = new PageTaskDueDateDeletedEvent(this, page, draft, task);
        // The activity is taken from the task's last due date record (bob at 1700) and targets
        // version 3 of the page, even though the state is version 1.
        assertEquals("TASK_DUE_DATE_DELETED bob v3 @1700 [TASK_NAME=Check list, STATE_NAME=Draft]", describe(List.of(dueDates.map(deleted))));
        // The transition mapper returns null for an event type it does not map.
        assertNull(transitions.map(deleted));
    }

    @Test
    @SuppressWarnings("unchecked")
    void csvOfGeneratedActivityMatchesTheLegacyReport() throws Exception {
        PageActivityCsvService<Activity> docCsv = (PageActivityCsvService<Activity>) host.context.getBean("docActivityCsvService");
        PageActivityCsvService<Object> legacyCsv = (PageActivityCsvService<Object>) host.context.getBean("pageActivityCsvService");
        List<String> differences = new ArrayList<>();
        String legacy = null;
        String doc = null;
        for (long id : new long[]{401, 402, 501, 1001}) {
            AbstractPage page = pages.getAbstractPage(id);
            // The cast through List<?> lets the legacy report's list be passed to a service typed
            // on Object.
            legacy = legacyCsv.getPageActivityFileContent((List<Object>) (List<?>) host.context.getBean(ActivityManager.class)
                    .getActivityReport(page, new ActivityReportOptions(false, true, true, false, false, false, Integer.MAX_VALUE)), page, UK);
            doc = docCsv.getPageActivityFileContent(host.context.getBean(GenerateDocumentActivity.class).generate(page), page, UK);
            // An empty string means the two CSVs match, and anything else is a message describing
            // the difference.
            differences.add(CSVComparator.compare(legacy, doc));
        }
        // document activity has no approval due dates: page 401's approval has one
        assertEquals(List.of("The number of lines in the CSV files does not match", "", "", ""), differences);
        // legacy and doc still hold the CSVs of the last page in the loop, 1001.
        assertTrue(legacy.contains("'bob,,'read-ack,'Reading confirmed at 07 May 2026 08:00,'v1") && doc.contains("'read-ack,"),
                "page 1001's read confirmation on both sides");
    }

    private static String subtype(List<Activity> activities) {
        return activities.get(0).getAction().getActionType().getSubtype().name();
    }

    private static PageState state(String name, int version, String performer, long date) {
        PageState state = new PageState(name, version, performer, new Date(date));
        state.setPage(page);
        return state;
    }

    /** Subtype, performer, target version, moment and details of each activity. */
    private static String describe(List<Activity> activities) {
        return activities.stream().map(a -> a.getAction().getActionType().getSubtype() + " " + a.getAction().getActors().get(0).getName()
                + " v" + a.getTarget().getTargetVersion() + " @" + a.getMoment() + " " + a.getAction().getActionDetails().stream()
                .map(d -> d.getType() + "=" + (d.getParticipants().isEmpty() ? d.getValue()
                        : d.getParticipants().stream().map(p -> p.getName()).collect(Collectors.toList())))
                .collect(Collectors.toList())).collect(Collectors.joining("|"));
    }
}
