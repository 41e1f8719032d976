package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.Activity;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A version of the page: its creation (version 1) or a modification, with the users who had written the page up to it.
 */
@Getter
@AllArgsConstructor
public class ModificationActivity implements Activity {
    private final Integer version;
    private final boolean creation;
    private final String performer;
    private final Date date;
    private final List<String> contributorsUsernames;

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public String getActivityKey() {
        return "modification";
    }
}
