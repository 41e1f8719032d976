// Stand-in for Confluence's long-running task manager: runs each task on a background thread as the user who started it.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.task.longrunning.LongRunningTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LongRunningTaskManager
{
    private final Map<LongRunningTaskId, LongRunningTask> tasks = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "long-running-task");
        thread.setDaemon(true);
        return thread;
    });

    public LongRunningTaskId startLongRunningTask(ConfluenceUser user, LongRunningTask task)
    {
        LongRunningTaskId id = LongRunningTaskId.newId();
        tasks.put(id, task);
        executor.execute(() -> {
            AuthenticatedUserThreadLocal.set(user);
            try
            {
                task.run();
            }
            finally
            {
                AuthenticatedUserThreadLocal.set(null);
            }
        });
        return id;
    }

    /** The task of that id, or null when none was started under it. */
    public LongRunningTask getLongRunningTask(LongRunningTaskId id)
    {
        return tasks.get(id);
    }
}
