package com.brineren.confluence.workflow.activeobjects.accessor;

import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The jobs waiting to be run, oldest first, kept in Bandana under the app's context.
 */
public class QueuedJobEntityAccessor
{
    public enum JobType
    {
        WORKFLOW_ACTION, PDF_EXPORT_ACTION
    }

    /** A job in the queue: what kind of job and the model it runs with. */
    @Data
    @AllArgsConstructor
    public static class QueuedJob
    {
        private JobType type;
        private Object model;
    }

    private static final String QUEUE_KEY = "com.brineren.workflow.queued-jobs";

    private final BandanaManager bandanaManager;

    public QueuedJobEntityAccessor(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    public synchronized void add(JobType type, Object model)
    {
        List<QueuedJob> jobs = takeAll();
        jobs.add(new QueuedJob(type, model));
        bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, QUEUE_KEY, jobs);
    }

    /** The queued jobs, oldest first, leaving the queue empty. */
    @SuppressWarnings("unchecked")
    public synchronized List<QueuedJob> takeAll()
    {
        Object stored = bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, QUEUE_KEY);
        bandanaManager.removeValue(BrinerenBandanaContext.BRINEREN_CONTEXT, QUEUE_KEY);
        return stored == null ? new ArrayList<>() : new ArrayList<>((List<QueuedJob>) stored);
    }
}
