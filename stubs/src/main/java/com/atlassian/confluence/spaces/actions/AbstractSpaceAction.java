// Stand-in for Confluence's AbstractSpaceAction: an action on the space named by the request's key parameter.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public abstract class AbstractSpaceAction extends ConfluenceActionSupport
{
    protected Space space;
    protected SpaceManager spaceManager;
    protected SpacePermissionManager spacePermissionManager;
    private String key;

    public String execute() throws Exception
    {
        return SUCCESS;
    }

    /** The request's space key; the space is looked up once it is asked for. */
    public void setKey(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return getSpaceKey();
    }

    public Space getSpace()
    {
        if (space == null && key != null && spaceManager != null)
            space = spaceManager.getSpace(key);
        return space;
    }

    public void setSpace(Space space)
    {
        this.space = space;
    }

    public String getSpaceKey()
    {
        return getSpace() == null ? key : getSpace().getKey();
    }

    public boolean isSpaceRequired()
    {
        return false;
    }

    public boolean isViewPermissionRequired()
    {
        return false;
    }

    /** A required space must exist, and the user must be able to view it when that is required. */
    @Override
    public boolean isPermitted()
    {
        if (isSpaceRequired() && getSpace() == null)
            return false;
        if (isViewPermissionRequired() && getSpace() != null
                && !permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, getSpace()))
            return false;
        return super.isPermitted();
    }

    public void setSpaceManager(SpaceManager spaceManager)
    {
        this.spaceManager = spaceManager;
    }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager)
    {
        this.spacePermissionManager = spacePermissionManager;
    }
}
