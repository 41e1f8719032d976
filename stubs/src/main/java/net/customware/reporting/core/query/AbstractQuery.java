// Stand-in for the reporting plug-in's AbstractQuery: a query whose subclass finds the items; it may list each item once.
package net.customware.reporting.core.query;

import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbstractQuery<T> implements Query<T>
{
    private final boolean unique;

    /** A unique query lists an item found more than once only once. */
    protected AbstractQuery(boolean unique)
    {
        this.unique = unique;
    }

    @Override
    public List<T> execute(Criteria criteria) throws QueryException
    {
        List<T> items = new ArrayList<>();
        findItems(items, criteria);
        return unique ? new ArrayList<>(new LinkedHashSet<>(items)) : items;
    }

    /** Adds the items that meet the criteria. */
    protected abstract void findItems(List<T> items, Criteria criteria) throws QueryException;
}
