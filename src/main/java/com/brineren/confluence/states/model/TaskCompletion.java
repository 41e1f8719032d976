/*
 * Jackson serialises this record from its fields only, since getter detection is off, so the
 * activity key below is never written with it.
 */
package com.brineren.confluence.states.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The completion of a page task: who completed it, when, with what comment.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskCompletion implements Activity {
    private String performer;
    private Date date;
    private String comment;

    @Override
    public String getActivityKey() {
        // Fixed key, unlike DueDateRecord, whose key depends on its expired flag.
        return "completion";
    }
}
