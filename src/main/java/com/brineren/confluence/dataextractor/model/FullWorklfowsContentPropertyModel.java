package com.brineren.confluence.dataextractor.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the data extractor writes about a page's workflow, one JSON content property per field: the current state,
 * every approval of the history and those approved, pending (in the current state) and rejected, the approvers still
 * to decide and those who decided in the current state, and who approved the page version of the latest final state.
 */
public class FullWorklfowsContentPropertyModel {
    public WorkflowsContentPropertyModel workflowsContentPropertyModel;
    public Approvals approvals = new Approvals();
    public Approvals approvedApprovals = new Approvals();
    public Approvals pendingApprovals = new Approvals();
    public Approvals rejectedApprovals = new Approvals();
    public Approvers pendingApprovers = new Approvers();
    public Approvers finishedApprovers = new Approvers();
    public Approvers lastFinalVersionApprovers = new Approvers();

    /** The page's current state; workflow is null when no active workflow of the space has the state. */
    public static class WorkflowsContentPropertyModel {
        public String workflow;
        public String state;
        public boolean finalState;
        public int version;
        public String performer;
        public Date date;
        public String assignee;
        public Date dueDate;
        /** Written by a user's action (a transition, an approval...) rather than by an event or a job. */
        public boolean actionRequest;
    }

    /** An approval of a state: approved, rejected, pending (in the current state) or incomplete (left undecided). */
    public static class Approval {
        public String name;
        public String state;
        public int version;
        public String status;
        public List<String> approvedBy = new ArrayList<>();
        public List<String> rejectedBy = new ArrayList<>();
    }

    public static class Approvals {
        public List<Approval> approvals = new ArrayList<>();
    }

    public static class Approvers {
        public List<String> approvers = new ArrayList<>();
    }
}
