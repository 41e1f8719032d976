// Stand-in for Confluence's SpaceAware: an action that works on the space its request names.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

public interface SpaceAware
{
    void setSpace(Space space);

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
