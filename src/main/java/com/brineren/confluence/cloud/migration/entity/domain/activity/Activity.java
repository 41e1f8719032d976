package com.brineren.confluence.cloud.migration.entity.domain.activity;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Actor;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An activity as it is sent to Cloud: the content (its id, a cloud id once mapped) and version it happened on, its
 * moment (epoch milliseconds), what was done, by whom (the first actor is the performer; ids are cloud ids once
 * mapped) and its details.
 */
@Data
@AllArgsConstructor
public class Activity {
    private String contentId;
    private long targetVersion;
    private long moment;
    private ActionType actionType;
    private List<Actor> actors;
    private ActionDetails actionDetails;
}
