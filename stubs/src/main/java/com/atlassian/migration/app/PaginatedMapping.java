// Stand-in for the Cloud Migration Assistant's app API: the id mappings of one namespace, a page at a time.
package com.atlassian.migration.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaginatedMapping
{
    private final List<Map.Entry<String, String>> all;
    private final int pageSize;
    private int start = -1;

    public PaginatedMapping(Map<String, String> mapping, int pageSize)
    {
        this.all = new ArrayList<>(mapping.entrySet());
        this.pageSize = pageSize;
    }

    /** Moves to the next page; false when there is none. */
    public boolean next()
    {
        start = start < 0 ? 0 : start + pageSize;
        return start < all.size();
    }

    /** Server id to cloud id, of the current page. */
    public Map<String, String> getMapping()
    {
        Map<String, String> page = new LinkedHashMap<>();
        all.subList(Math.min(start, all.size()), Math.min(start + pageSize, all.size())).forEach(e -> page.put(e.getKey(), e.getValue()));
        return page;
    }
}
