package com.brineren.confluence.workflow.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * The user signed in on the current thread, as the workflows app reads it.
 */
public final class WorkflowAuthenticatedUserThreadLocal {
    private WorkflowAuthenticatedUserThreadLocal() {
    }

    /** The signed-in user, or null when nobody is. */
    public static ConfluenceUser get() {
        return AuthenticatedUserThreadLocal.get();
    }
}
