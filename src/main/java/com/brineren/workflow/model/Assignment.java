package com.brineren.workflow.model;

import com.brineren.confluence.states.model.Activity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user unassigned from an approval, as the activity report lists it.
 */
@Getter
@AllArgsConstructor
public class Assignment implements Activity {
    private final String assignee;
    private final String performer;
    private final Date date;

    @Override
    public String getActivityKey() {
        return "approval-unassignment";
    }

    @Override
    public String getComment() {
        return null;
    }
}
