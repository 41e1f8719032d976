/*
 * Represents a read confirmation as a row of the activity report; Lombok's constructor takes
 * performer, date and version in that order, and its getters satisfy Activity.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.Activity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user confirming they read a version of the page.
 */
@Getter
@AllArgsConstructor
public class ReadAckActivity implements Activity {
    private final String performer;
    private final Date date;
    private final Integer version;

    @Override
    public String getComment() {
        // A read confirmation carries no text, so getComment always returns null.
        return null;
    }

    @Override
    public String getActivityKey() {
        return "read-ack";
    }
}
