// Stand-in for Confluence's base class of long-running tasks: runInternal() reports through progress.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

/**
 * The task counts as complete after runInternal, even if it throws; success is read from the
 * progress meter.
 */
public abstract class ConfluenceAbstractLongRunningTask implements LongRunningTask
{
    protected final ProgressMeter progress = new ProgressMeter();
    private volatile boolean complete;

    protected abstract void runInternal();

    @Override
    public void run()
    {
        try
        {
            runInternal();
        }
        finally
        {
            complete = true;
        }
    }

    @Override
    public int getPercentageComplete()
    {
        return progress.getPercentageComplete();
    }

    @Override
    public String getCurrentStatus()
    {
        return progress.getStatus();
    }

    @Override
    public boolean isComplete()
    {
        return complete;
    }

    @Override
    public boolean isSuccessful()
    {
        return progress.isCompletedSuccessfully();
    }
}
