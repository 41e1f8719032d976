package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalsMapper;
import com.brineren.confluence.documentActivity.mapper.readack.ReadAckCompletedMapper;
import com.brineren.confluence.documentActivity.mapper.state.StatesMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Builds a page's document activity from its stored history, in the order of its activity report: the newest state
 * first; for each state, its own activities (the state change, its due dates and the read confirmations given while
 * the page was in it, those older than the first state with the first), then those of each of its approvals
 * (decisions and assignments), each group newest first.
 */
public class GenerateDocumentActivityUseCase implements GenerateDocumentActivity {

    private final StateAccessor stateAccessor;
    private final StatesMapper statesMapper;
    private final ApprovalsMapper approvalsMapper;
    private final ReadAckCompletedMapper readAckCompletedMapper;

    public GenerateDocumentActivityUseCase(StateAccessor stateAccessor, PageManager pageManager, ActorUtils actorUtils) {
        this.stateAccessor = stateAccessor;
        this.statesMapper = new StatesMapper(pageManager, actorUtils);
        this.approvalsMapper = new ApprovalsMapper(pageManager, actorUtils);
        this.readAckCompletedMapper = new ReadAckCompletedMapper(actorUtils);
    }

    @Override
    public List<Activity> generate(AbstractPage content) throws Exception {
        List<PageState> states = stateAccessor.getStates(content);
        List<ReadAckActivity> readAcks = stateAccessor.getReadAcks(content);
        List<Activity> activities = new ArrayList<>();
        for (int i = states.size() - 1; i >= 0; i--) {
            PageState state = states.get(i);
            Date end = i + 1 < states.size() ? states.get(i + 1).getDate() : null;
            List<Activity> stateActivities = new ArrayList<>();
            for (ReadAckActivity readAck : readAcks) {
                if ((i == 0 || !readAck.getDate().before(state.getDate())) && (end == null || readAck.getDate().before(end))) {
                    stateActivities.add(readAckCompletedMapper.buildActivity(content, state, readAck));
                }
            }
            stateActivities.addAll(statesMapper.buildStateTransitionActivities(state, i > 0 ? states.get(i - 1) : null));
            activities.addAll(newestFirst(stateActivities));
            for (ApprovalCheck approvalCheck : state.getApprovals()) {
                activities.addAll(newestFirst(approvalsMapper.buildApprovalActivities(state, approvalCheck)));
            }
        }
        return activities;
    }

    /** Activities of the same moment keep the reverse of the order they were built in. */
    private static List<Activity> newestFirst(List<Activity> activities) {
        activities.sort(Comparator.comparingLong(Activity::getMoment));
        Collections.reverse(activities);
        return activities;
    }
}
