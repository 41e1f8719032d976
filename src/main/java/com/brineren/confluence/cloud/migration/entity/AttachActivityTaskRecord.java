package com.brineren.confluence.cloud.migration.entity;

import lombok.Data;

/**
 * A space's task that attaches the workflow activity CSVs: its status, the long-running task's id and when it started
 * and ended (epoch milliseconds).
 */
@Data
public class AttachActivityTaskRecord {
    private AttachActivityTaskStatus status;
    private String longRunningTaskId;
    private Long startedTimestamp;
    private Long endedTimestamp;
}
