package com.brineren.confluence.states.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One step of a page's workflow history: the page entered the state of this name at page version {@code version}, by
 * {@code performer} at {@code date}, with a comment, and with a reason when it was not a workflow transition. The
 * content version is the page version the state stands for in reports. What happened while the page was in the state
 * is kept with it: due date changes, assignments, the state's approvals and the page tasks.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@Data
@NoArgsConstructor
public class PageState implements Activity {
    /** Not stored: the page whose history holds this state, set when the history is read. */
    @JsonIgnore
    private AbstractPage page;
    private String name;
    private int version;
    private Integer contentVersion;
    private String performer;
    private Date date;
    private String comment;
    private StateChangeReason stateChangeReason;
    private List<DueDateRecord> dueDateHistory = new ArrayList<>();
    private List<Assignment> assignments = new ArrayList<>();
    private List<ApprovalCheck> approvals = new ArrayList<>();
    private List<PageTask> tasks = new ArrayList<>();

    public PageState(String name, int version, String performer, Date date) {
        this.name = name;
        this.version = version;
        this.contentVersion = version;
        this.performer = performer;
        this.date = date;
    }

    /** The name of the state. */
    public String getState() {
        return name;
    }

    /** The latest assignment of the state, or null when it was never assigned. */
    public Assignment getLastAssignment() {
        return assignments.isEmpty() ? null : assignments.get(assignments.size() - 1);
    }

    /** The approval of that name in this state, or null. */
    public ApprovalCheck getApproval(String approvalName) {
        return approvals.stream().filter(approval -> approval.getName().equals(approvalName)).findFirst().orElse(null);
    }

    @Override
    public String getActivityKey() {
        return "state";
    }
}
