package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalsMapper;
import com.brineren.confluence.documentActivity.mapper.state.StatesMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a page's document activity from its stored history, in the order of its activity report: the newest state
 * first; for each state, its own activities (the state change and its due dates), then those of each of its approvals
 * (decisions and assignments), each group newest first.
 */
public class GenerateDocumentActivityUseCase implements GenerateDocumentActivity {

    private final StateAccessor stateAccessor;
    private final StatesMapper statesMapper;
    private final ApprovalsMapper approvalsMapper;

    public GenerateDocumentActivityUseCase(StateAccessor stateAccessor, PageManager pageManager, ActorUtils actorUtils) {
        this.stateAccessor = stateAccessor;
        this.statesMapper = new StatesMapper(pageManager, actorUtils);
        this.approvalsMapper = new ApprovalsMapper(pageManager, actorUtils);
    }

    @Override
    public List<Activity> generate(AbstractPage content) throws Exception {
        List<PageState> states = stateAccessor.getStates(content);
        List<Activity> activities = new ArrayList<>();
        for (int i = states.size() - 1; i >= 0; i--) {
            PageState state = states.get(i);
            activities.addAll(newestFirst(statesMapper.buildStateTransitionActivities(state, i > 0 ? states.get(i - 1) : null)));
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
