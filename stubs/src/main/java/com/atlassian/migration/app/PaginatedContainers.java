// Stand-in for the Cloud Migration Assistant's app API: a transfer's containers, a page at a time.
package com.atlassian.migration.app;

import java.util.List;

public class PaginatedContainers
{
    private final List<ConfluenceSpaceContainerV1> all;
    private final int pageSize;
    private int start = -1;

    public PaginatedContainers(List<ConfluenceSpaceContainerV1> all, int pageSize)
    {
        this.all = all;
        this.pageSize = pageSize;
    }

    /** Moves to the next page; false when there is none. */
    public boolean next()
    {
        start = start < 0 ? 0 : start + pageSize;
        return start < all.size();
    }

    public List<ConfluenceSpaceContainerV1> getContainers()
    {
        return all.subList(start, Math.min(start + pageSize, all.size()));
    }
}
