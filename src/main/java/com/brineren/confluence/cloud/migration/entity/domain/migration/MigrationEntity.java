package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;

import java.util.List;

import lombok.Data;

/**
 * A page or blog post of a migration: its cloud id, space, whether it is restricted, and its activities.
 */
@Data
public class MigrationEntity {
    private String contentId;
    private String spaceKey;
    private boolean restricted;
    private List<Activity> activities;
}
