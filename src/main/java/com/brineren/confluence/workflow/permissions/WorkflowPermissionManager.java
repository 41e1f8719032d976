package com.brineren.confluence.workflow.permissions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Who may see what a workflow keeps of a page.
 */
public class WorkflowPermissionManager {
    private final PermissionManager permissionManager;

    public WorkflowPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Drafts (versions not yet approved) and the workflow activity of a page are for those who may edit it.
     */
    public boolean canViewDrafts(AbstractPage page, ConfluenceUser user) {
        return permissionManager.hasPermission(user, Permission.EDIT, page);
    }
}
