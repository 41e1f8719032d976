// Stand-in for Confluence's ContentPermissionManager: the View/Edit restrictions of content in the stand-in store.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ContentPermissionManager
{
    /** The restrictions of that type on the content itself. */
    public List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String type)
    {
        ContentPermissionSet set = content.getLatestVersion().getContentPermissionSet(type);
        return set == null ? new ArrayList<>() : new ArrayList<>(List.of(set));
    }

    /** The View restrictions the content inherits from its ancestors. */
    public List<ContentPermissionSet> getInheritedContentPermissionSets(ContentEntityObject content)
    {
        List<ContentPermissionSet> sets = new ArrayList<>();
        content.getLatestVersion().getAncestors().stream().map(ancestor -> ancestor.getContentPermissionSet("View"))
                .filter(Objects::nonNull).forEach(sets::add);
        return sets;
    }
}
