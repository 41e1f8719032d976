package com.brineren.confluence.states.model;

import java.util.Date;

/**
 * Something that happened to a page in its workflow history, as the activity report lists it: when, by whom (a
 * username, null when unknown), what kind (the key the report's CSV writes, e.g. "state" or "approval") and the
 * comment given with it.
 */
public interface Activity {
    Date getDate();

    String getPerformer();

    String getActivityKey();

    String getComment();
}
