package com.brineren.confluence.states.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A user being assigned to a state or a task (an empty assignee unassigns it), or, in the activity report, to an
 * approval under a role.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@Data
@NoArgsConstructor
public class Assignment implements Activity {
    private String assignee;
    private String rolename;
    private String performer;
    private Date date;
    private String comment;
    /** Not stored: "approval-assignment" for the assignments of an approval, built for the report. */
    @JsonIgnore
    private String activityKey = "assignment";

    public Assignment(String assignee, String performer, Date date) {
        this.assignee = assignee;
        this.performer = performer;
        this.date = date;
    }

    /** The assignment of a user to an approval, under the role of the approval. */
    public static Assignment ofApproval(String assignee, String rolename, String performer, Date date) {
        Assignment assignment = new Assignment(assignee, performer, date);
        assignment.rolename = rolename;
        assignment.activityKey = "approval-assignment";
        return assignment;
    }
}
