// Stand-in for Atlassian Core's ProgressMeter: the progress a long-running task reports, as a percentage or a count of objects.
package com.atlassian.core.util;

public class ProgressMeter
{
    private volatile int percentage;
    private volatile int totalObjects;
    private volatile String status;
    private volatile boolean completedSuccessfully;

    public void setPercentage(int percentage)
    {
        this.percentage = percentage;
    }

    public void setPercentage(int done, int total)
    {
        this.percentage = total == 0 ? 100 : done * 100 / total;
    }

    public int getPercentageComplete()
    {
        return percentage;
    }

    public void setTotalObjects(int totalObjects)
    {
        this.totalObjects = totalObjects;
    }

    /** Moves the percentage on once the total is known. */
    public void setCurrentCount(int currentCount)
    {
        if (totalObjects > 0)
            setPercentage(currentCount, totalObjects);
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully)
    {
        this.completedSuccessfully = completedSuccessfully;
    }

    public boolean isCompletedSuccessfully()
    {
        return completedSuccessfully;
    }
}
