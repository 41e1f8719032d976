package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import java.util.Date;

import lombok.Data;

/**
 * The pre-check of a space: its status, when the run started and how long it took (milliseconds), how many pages
 * failed, whether support files are there, the run's progress (percent) and the id of its long-running task.
 */
@Data
public class PreCheck {
    private PreCheckStatus status = PreCheckStatus.NOT_RUN;
    private Date startedAt;
    private Long duration;
    private Integer numErrors;
    private Boolean support;
    private int progress;
    private String taskId;
}
