// Stand-in for the reporting plug-in's Query: finds the items of a report that meet the given criteria.
package net.customware.reporting.core.query;

import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;

import java.util.List;

public interface Query<T>
{
    Class<T> getValueType();

    List<T> execute(Criteria criteria) throws QueryException;
}
