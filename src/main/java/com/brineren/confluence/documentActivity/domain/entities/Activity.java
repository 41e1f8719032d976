package com.brineren.confluence.documentActivity.domain.entities;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Something that happened to a page or blog post: its target (the content at a version), its moment (epoch
 * milliseconds) and the action done.
 */
@Data
@AllArgsConstructor
public class Activity {
    private Target target;
    private long moment;
    private Action action;

    /**
     * The content an activity happened on: the id of the current page or blog post and the version it was at, -1 when
     * no version is known.
     */
    @Data
    @AllArgsConstructor
    public static class Target {
        private long contentId;
        private long targetVersion;
    }
}
