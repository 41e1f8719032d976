package com.brineren.confluence.documentActivity.upgrade.accessor.entity;

import lombok.Data;

/**
 * A space's pre-check as it is stored: status name, start (epoch milliseconds), duration (milliseconds), number of
 * failed pages and the id of the run's long-running task.
 */
@Data
public class PreCheckRecord {
    private String status;
    private Long startedAt;
    private Long duration;
    private Integer numErrors;
    private String taskId;
}
