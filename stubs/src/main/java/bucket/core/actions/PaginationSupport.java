// Stand-in for Confluence's PaginationSupport: a list of items shown a page at a time from a start index.
package bucket.core.actions;

import java.util.Collections;
import java.util.List;

public class PaginationSupport
{
    private final int pageSize;
    private List<?> items = Collections.emptyList();
    private int startIndex;

    public PaginationSupport(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public void setItems(List<?> items)
    {
        this.items = items;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = Math.max(0, startIndex);
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getTotal()
    {
        return items.size();
    }

    /** The items from the start index, at most one page of them. */
    public List<?> getPage()
    {
        return items.subList(Math.min(startIndex, items.size()), Math.min(startIndex + pageSize, items.size()));
    }

    /** The start index of the next page, or null on the last page. */
    public Integer getNextStartIndex()
    {
        return startIndex + pageSize < items.size() ? startIndex + pageSize : null;
    }

    /** The start index of the previous page, or null on the first page. */
    public Integer getPreviousStartIndex()
    {
        return startIndex > 0 ? Math.max(0, startIndex - pageSize) : null;
    }
}
