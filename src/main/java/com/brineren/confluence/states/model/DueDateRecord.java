package com.brineren.confluence.states.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One change of the due date of a state, an approval or a task: the new due date (null when it was removed), who set it
 * and when. An expired record notes that the due date passed.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DueDateRecord implements Activity {
    private Date dueDate;
    private String performer;
    private Date date;
    private boolean expired;

    @Override
    public String getActivityKey() {
        return expired ? "duedaterecordexpiry" : "duedaterecord";
    }

    @Override
    public String getComment() {
        return null;
    }
}
