package com.brineren.confluence.workflow;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Catches workflow actions that set each other off without end: counts the actions run for each user on each page in
 * the last minute. More than the configured threshold is taken for a loop.
 */
public class InfiniteLoopWatchdog
{
    static final long WINDOW_MILLIS = 60_000L;

    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final Map<String, Deque<Long>> runs = new HashMap<>();

    public InfiniteLoopWatchdog(WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    /** Counts one more action of the user on the page; true when that makes more than the threshold within the minute. */
    public synchronized boolean hasExceededThreshold(String userName, String pageId)
    {
        long now = System.currentTimeMillis();
        Deque<Long> times = runs.computeIfAbsent(userName + "/" + pageId, key -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - WINDOW_MILLIS)
            times.pollFirst();
        times.addLast(now);
        return times.size() > workflowConfigurationManager.getConfiguration().getInfiniteLoopThreshold();
    }
}
