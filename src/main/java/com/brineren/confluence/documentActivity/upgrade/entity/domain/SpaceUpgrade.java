package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import com.atlassian.confluence.spaces.Space;

import lombok.Data;

/**
 * A space with workflow history: how many of its pages and blog posts have history, how many it has, and its
 * pre-check.
 */
@Data
public class SpaceUpgrade {
    private Space space;
    private long totalPagesWithActivity;
    private long totalPages;
    private PreCheck preCheck;
}
