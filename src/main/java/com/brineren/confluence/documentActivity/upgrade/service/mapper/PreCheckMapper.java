/*
 * Converts between the PreCheckRecord kept in Bandana and the PreCheck model. Going in, it parses
 * the status name, turns epoch milliseconds into a Date, derives progress from the status and the
 * live long-running task, and checks the support folder on disk. Going out, it drops progress and
 * support. The stored task id is what links a record to its running task.
 */
package com.brineren.confluence.documentActivity.upgrade.service.mapper;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.PreCheckRecord;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;

import java.nio.file.Files;
import java.util.Date;

/**
 * Maps stored pre-checks to the model and back. The progress and the support files are not stored: a running check
 * reads its task's progress, a finished one (passed or failed) is at 100, others at 0; support tells whether the
 * space's support folder is there.
 */
public class PreCheckMapper {

    /**
     * Used only to look up a running check's task for its progress.
     */
    private final LongRunningTaskManager longRunningTaskManager;

    public PreCheckMapper(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    /** No record gives a pre-check that was never run. */
    public PreCheck fromRecordToModel(PreCheckRecord record, Space space) {
        PreCheck preCheck = new PreCheck();
        if (record != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // PreCheckStatus constant, and NullPointerException for a null one.
            preCheck.setStatus(PreCheckStatus.valueOf(record.getStatus()));
            preCheck.setStartedAt(record.getStartedAt() == null ? null : new Date(record.getStartedAt()));
            preCheck.setDuration(record.getDuration());
            preCheck.setNumErrors(record.getNumErrors());
            preCheck.setTaskId(record.getTaskId());
        }
        // Must run after the fields are copied, since progress depends on the status and the task
        // id; with no record the status is NOT_RUN and progress is 0.
        preCheck.setProgress(getProgress(preCheck));
        // Checked on disk at every mapping, so it reflects files created or removed after the
        // record was saved.
        preCheck.setSupport(Files.exists(SupportPackageFile.getDataBasePath(space.getKey(), null)));
        return preCheck;
    }

    public PreCheckRecord fromModelToRecord(PreCheck preCheck) {
        PreCheckRecord record = new PreCheckRecord();
        // Fails on a null status; the model defaults to NOT_RUN.
        record.setStatus(preCheck.getStatus().name());
        record.setStartedAt(preCheck.getStartedAt() == null ? null : preCheck.getStartedAt().getTime());
        record.setDuration(preCheck.getDuration());
        record.setNumErrors(preCheck.getNumErrors());
        record.setTaskId(preCheck.getTaskId());
        return record;
    }

    private int getProgress(PreCheck preCheck) {
        switch (preCheck.getStatus()) {
            case SUCCESS:
            case FAIL:
                return 100;
            case IN_PROGRESS:
                // A check marked IN_PROGRESS before its task id is stored has no id yet, and a
                // task the manager no longer knows also returns null; both show 0.
                LongRunningTask task = preCheck.getTaskId() == null ? null
                        : longRunningTaskManager.getLongRunningTask(LongRunningTaskId.valueOf(preCheck.getTaskId()));
                return task == null ? 0 : task.getPercentageComplete();
            // NOT_RUN and CANCEL both show 0, so a cancelled run does not report the progress it
            // had reached.
            default:
                return 0;
        }
    }
}
