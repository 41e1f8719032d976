package com.brineren.confluence.workflow.model;

import com.brineren.confluence.states.model.DueDateRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * An approval of a state, as held in the page's history: its name, the page version it was asked on, the decisions of
 * its approvers, who was assigned or unassigned to it, and its due date history.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@Data
@NoArgsConstructor
public class ApprovalCheck {
    private String name;
    private int version;
    private Approver[] approvers = new Approver[0];
    private List<AssigneeHistory> assigneeHistory = new ArrayList<>();
    private List<DueDateRecord> dueDateHistory = new ArrayList<>();

    public ApprovalCheck(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public enum AssigneeHistoryType {
        ASSIGNMENT, UNASSIGNMENT
    }

    /** A user assigned to (or unassigned from) the approval, under a role, by the performer at the date. */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AssigneeHistory {
        private AssigneeHistoryType type;
        private String assignee;
        private String role;
        private String performer;
        private Date date;
    }
}
