/*
 * Represents a user's comment as a row of the activity report; Lombok generates the constructor,
 * in field order, and the getters that the Activity interface reads.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.Activity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A comment added by a user.
 */
@Getter
@AllArgsConstructor
public class CommentActivity implements Activity {
    private final String performer;
    private final Date date;
    private final String comment;

    @Override
    public String getActivityKey() {
        return "comment";
    }
}
