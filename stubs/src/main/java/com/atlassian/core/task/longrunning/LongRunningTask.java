// Stand-in for Atlassian Core's long-running task: a job that runs in the background and tells its progress.
package com.atlassian.core.task.longrunning;

public interface LongRunningTask extends Runnable
{
    String getName();

    int getPercentageComplete();

    String getCurrentStatus();

    boolean isComplete();

    boolean isSuccessful();
}
